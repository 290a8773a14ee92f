/*
 * Describes the columns behind SQL queries over work orders, materials, materieel, hours and
 * objects. Each row pairs a table prefix and a column or SQL expression with a label, taken either
 * from string resources or from configured custom field names. Static builders assemble the column
 * lists, adding free-field rows only when Helper supplies a label for them. generateLikeClause
 * turns search text into a WHERE fragment over every getTableList column through getDatabaseName.
 * The instance getters derive the qualified column, a SELECT alias and an ORDER BY expression from
 * the same prefix and column, so a change to either field changes all three.
 */
package com.cyrebex.objects;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyrebex.R;
import com.cyrebex.data.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * The static builders create new rows on every call, so changing checked, a prefix or a label on
 * one row does not affect lists returned by later calls.
 */
public class TableListRow {

    //The table prefix for the database name
    private String tablePrefixName;
    //The name of the column in the database
    private String databaseName;
    // The name which appears to the user
    private String prettyName;
    //The sql part for the order by
    private String orderClauseName;
    /**
     * Selection flag, false after construction; equals ignores it.
     */
    private boolean checked;

    /**
     * Leaves orderClauseName null, so getOrderClauseName falls back to the case-insensitive column
     * until setOrderClauseName is called.
     */
    public TableListRow(String tablePrefixName, String databaseName, String prettyName) {
        this.tablePrefixName = tablePrefixName;
        this.databaseName = databaseName;
        this.prettyName = prettyName;
    }

    /**
     * Builds an SQL fragment meant to be appended to an existing WHERE clause. Every
     * space-separated word must match at least one column of getTableList, and all words must
     * match. For "jan smit" with columns work.a and work.b, the result is " AND ( (work.a LIKE
     * '%jan%' OR work.b LIKE '%jan%' ) AND (work.b ... '%smit%' ) ) ". The returned text always
     * starts with " AND (", except for text of spaces only, which gives an empty text.
     */
    public static String generateLikeClause(Context ctx, String status) {
        // The list is rebuilt on each search, so the free-field columns follow the current
        // WORKORDER field configuration.
        List<TableListRow> tableList = getTableList(ctx);
        // Escape quotes so the search text stays inside the SQL string literal
        status = status.replace("'", "''");
        String result;
        // Text with a space is split into words that must all match; text without one is matched
        // as a single term, and the empty text also takes this path, giving LIKE '%%' on every
        // column, which any non-null value matches. Only quotes are escaped, so a % or _ in the
        // search keeps its LIKE meaning.
        if (status.contains(" ")) {

            // Repeated or leading spaces leave empty pieces, for example "jan  smit" gives "jan",
            // "", "smit", while trailing empty pieces are dropped by split.
            String[] statusList = status.split(" ");
            // Text of spaces only splits into no pieces and gives no clause, as an empty search does.
            if (statusList.length == 0) {
                return "";
            }

            // Empty pieces are marked null so the loop below skips them instead of adding a group
            // that compares each column with '%%'.
            for (int i = 0; i < statusList.length; i++) {
                if (statusList[i].equals("")) {
                    statusList[i] = null;
                }
            }

            // A non-empty split always ends with a non-empty word, so at least one group is
            // written and the trailing cut below always removes an "AND ".
            String tmpStatusList = " AND ( ";
            for (int i = 0; i < statusList.length; i++) {
                if (statusList[i] == null) {
                    continue;
                }
                // Each word opens its own parenthesised OR group across all columns, so the word
                // may match any one column.
                tmpStatusList = tmpStatusList + "(";
                for (int j = 0; j < tableList.size(); j++) {
                    // In SQLite || binds tighter than LIKE, so the date-and-time expression column
                    // is concatenated first and then compared as a whole.
                    tmpStatusList = tmpStatusList + tableList.get(j).getDatabaseName() + " LIKE '%" + statusList[i] + "%' OR ";
                }
                // Cutting 3 characters removes the final "OR " but keeps the space before it,
                // giving "... LIKE '%jan%' ) AND " before the next word is appended.
                tmpStatusList = tmpStatusList.substring(0, tmpStatusList.length() - 3) + ") AND ";
            }
            result = tmpStatusList.substring(0, tmpStatusList.length() - 4);

        } else {
            // The single term is written as one group, so the opening here already holds both
            // parentheses that the multi-word branch writes separately.
            String tmpStatusList = " AND ( (";
            for (int j = 0; j < tableList.size(); j++) {
                tmpStatusList = tmpStatusList + tableList.get(j).getDatabaseName() + " LIKE '%" + status + "%' OR ";
            }
            result = tmpStatusList.substring(0, tmpStatusList.length() - 3) + " ) ";
        }
        // Closes the outer parenthesis opened with " AND ( " in both branches, so the fragment can
        // be appended after an existing condition.
        result = result + " ) ";
        return result;
    }

    /**
     * Return the material columns
     */
    public static List<TableListRow> getMaterialTableList(Context ctx) {
        // Every row here has an empty prefix, so getDatabaseName gives ".code" and getCombinedName
        // gives "_code"; getRawDatabaseName returns the bare column.
        List<TableListRow> result = new ArrayList<>();
        result.add(new TableListRow("", "code", ctx.getString(R.string.materiaalcode)));
        result.add(new TableListRow("", "warehousecode", ctx.getString(R.string.tableWarehouse)));
        result.add(new TableListRow("", "type", ctx.getString(R.string.tableType)));
        result.add(new TableListRow("", "aantal", ctx.getString(R.string.aantal)));
        result.add(new TableListRow("", "prijsstuk", ctx.getString(R.string.prijsstuk)));
        result.add(new TableListRow("", "unit", ctx.getString(R.string.eenheid)));
        result.add(new TableListRow("", "visibilityIndication", ctx.getString(R.string.material_visible)));
        result.add(new TableListRow("", "isBillable", ctx.getString(R.string.material_billable)));
        // The custom label becomes the row's label; free fields 1 and 2 are added only when the
        // label is neither null nor empty.
        if (Helper.getCustomField(ctx, "MaterialFreeField1") != null && !Helper.getCustomField(ctx, "MaterialFreeField1").equals("")) {
            result.add(new TableListRow("", "freefield1", Helper.getCustomField(ctx, "MaterialFreeField1")));
        }
        if (Helper.getCustomField(ctx, "MaterialFreeField2") != null && !Helper.getCustomField(ctx, "MaterialFreeField2").equals("")) {
            result.add(new TableListRow("", "freefield2", Helper.getCustomField(ctx, "MaterialFreeField2")));
        }
        // For free fields 3 to 5 both operands test for null, so these rows are added whenever a
        // label exists, even an empty one.
        if (Helper.getCustomField(ctx, "MaterialFreeField3") != null && Helper.getCustomField(ctx, "MaterialFreeField3") != null) {
            result.add(new TableListRow("", "freefield3", Helper.getCustomField(ctx, "MaterialFreeField3")));
        }
        if (Helper.getCustomField(ctx, "MaterialFreeField4") != null && Helper.getCustomField(ctx, "MaterialFreeField4") != null) {
            result.add(new TableListRow("", "freefield4", Helper.getCustomField(ctx, "MaterialFreeField4")));
        }
        if (Helper.getCustomField(ctx, "MaterialFreeField5") != null && Helper.getCustomField(ctx, "MaterialFreeField5") != null) {
            result.add(new TableListRow("", "freefield5", Helper.getCustomField(ctx, "MaterialFreeField5")));
        }
        return result;
    }

    /**
     * Return the materieel columns
     */
    public static List<TableListRow> getMaterieelTableList(Context ctx) {
        // Builds the obj_ columns also used by getObjectTableList, but with obj_resource_category
        // instead of the three date columns.
        List<TableListRow> result = new ArrayList<>();
        result.add(new TableListRow("", "obj_brand", ctx.getString(R.string.obj_brand)));
        result.add(new TableListRow("", "obj_type", ctx.getString(R.string.obj_type)));
        result.add(new TableListRow("", "obj_model", ctx.getString(R.string.obj_model)));
        result.add(new TableListRow("", "obj_location", ctx.getString(R.string.obj_location)));
        result.add(new TableListRow("", "obj_floor_level", ctx.getString(R.string.obj_floor_level)));
        result.add(new TableListRow("", "obj_serialnumber", ctx.getString(R.string.obj_serialnumber)));
        // The label comes from the materieel_type resource, not from a resource named after the
        // column.
        result.add(new TableListRow("", "obj_resource_category", ctx.getString(R.string.materieel_type)));

        // Free fields 1, 2, 11 and 12 need a non-null, non-empty label; the other free fields up
        // to 20 need only a non-null one.
        if (Helper.getCustomField(ctx, "obj_freefield_1") != null && !Helper.getCustomField(ctx, "obj_freefield_1").equals("")) {
            result.add(new TableListRow("", "obj_freefield_1", Helper.getCustomField(ctx, "obj_freefield_1")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_2") != null && !Helper.getCustomField(ctx, "obj_freefield_2").equals("")) {
            result.add(new TableListRow("", "obj_freefield_2", Helper.getCustomField(ctx, "obj_freefield_2")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_3") != null && Helper.getCustomField(ctx, "obj_freefield_3") != null) {
            result.add(new TableListRow("", "obj_freefield_3", Helper.getCustomField(ctx, "obj_freefield_3")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_4") != null && Helper.getCustomField(ctx, "obj_freefield_4") != null) {
            result.add(new TableListRow("", "obj_freefield_4", Helper.getCustomField(ctx, "obj_freefield_4")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_5") != null && Helper.getCustomField(ctx, "obj_freefield_5") != null) {
            result.add(new TableListRow("", "obj_freefield_5", Helper.getCustomField(ctx, "obj_freefield_5")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_6") != null && Helper.getCustomField(ctx, "obj_freefield_6") != null) {
            result.add(new TableListRow("", "obj_freefield_6", Helper.getCustomField(ctx, "obj_freefield_6")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_7") != null && Helper.getCustomField(ctx, "obj_freefield_7") != null) {
            result.add(new TableListRow("", "obj_freefield_7", Helper.getCustomField(ctx, "obj_freefield_7")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_8") != null && Helper.getCustomField(ctx, "obj_freefield_8") != null) {
            result.add(new TableListRow("", "obj_freefield_8", Helper.getCustomField(ctx, "obj_freefield_8")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_9") != null && Helper.getCustomField(ctx, "obj_freefield_9") != null) {
            result.add(new TableListRow("", "obj_freefield_9", Helper.getCustomField(ctx, "obj_freefield_9")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_10") != null && Helper.getCustomField(ctx, "obj_freefield_10") != null) {
            result.add(new TableListRow("", "obj_freefield_10", Helper.getCustomField(ctx, "obj_freefield_10")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_11") != null && !Helper.getCustomField(ctx, "obj_freefield_11").equals("")) {
            result.add(new TableListRow("", "obj_freefield_11", Helper.getCustomField(ctx, "obj_freefield_11")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_12") != null && !Helper.getCustomField(ctx, "obj_freefield_12").equals("")) {
            result.add(new TableListRow("", "obj_freefield_12", Helper.getCustomField(ctx, "obj_freefield_12")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_13") != null && Helper.getCustomField(ctx, "obj_freefield_13") != null) {
            result.add(new TableListRow("", "obj_freefield_13", Helper.getCustomField(ctx, "obj_freefield_13")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_14") != null && Helper.getCustomField(ctx, "obj_freefield_14") != null) {
            result.add(new TableListRow("", "obj_freefield_14", Helper.getCustomField(ctx, "obj_freefield_14")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_15") != null && Helper.getCustomField(ctx, "obj_freefield_15") != null) {
            result.add(new TableListRow("", "obj_freefield_15", Helper.getCustomField(ctx, "obj_freefield_15")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_16") != null && Helper.getCustomField(ctx, "obj_freefield_16") != null) {
            result.add(new TableListRow("", "obj_freefield_16", Helper.getCustomField(ctx, "obj_freefield_16")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_17") != null && Helper.getCustomField(ctx, "obj_freefield_17") != null) {
            result.add(new TableListRow("", "obj_freefield_17", Helper.getCustomField(ctx, "obj_freefield_17")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_18") != null && Helper.getCustomField(ctx, "obj_freefield_18") != null) {
            result.add(new TableListRow("", "obj_freefield_18", Helper.getCustomField(ctx, "obj_freefield_18")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_19") != null && Helper.getCustomField(ctx, "obj_freefield_19") != null) {
            result.add(new TableListRow("", "obj_freefield_19", Helper.getCustomField(ctx, "obj_freefield_19")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_20") != null && Helper.getCustomField(ctx, "obj_freefield_20") != null) {
            result.add(new TableListRow("", "obj_freefield_20", Helper.getCustomField(ctx, "obj_freefield_20")));
        }
        return result;
    }

    /**
     * Return the hour columns
     */
    public static List<TableListRow> getHourTableList(Context ctx) {
        // Fixed list with no custom fields; each row has an empty prefix, so the qualified names
        // start with a dot, as in the material list.
        List<TableListRow> result = new ArrayList<>();
        result.add(new TableListRow("", "WorkRemark", ctx.getString(R.string.notes)));
        result.add(new TableListRow("", "ReisTijd", ctx.getString(R.string.distance)));
        result.add(new TableListRow("", "hourtype", ctx.getString(R.string.hourtype)));
        result.add(new TableListRow("", "employeenr", ctx.getString(R.string.employee)));
        result.add(new TableListRow("", "pauze", ctx.getString(R.string.pauze)));
        result.add(new TableListRow("", "objectCode", ctx.getString(R.string.object_code)));
        return result;
    }

    /**
     * Return the object columns
     */
    public static List<TableListRow> getObjectTableList(Context ctx) {
        // Shares its first six columns and the obj_freefield rules with getMaterieelTableList and
        // adds three date columns.
        List<TableListRow> result = new ArrayList<>();
        result.add(new TableListRow("", "obj_brand", ctx.getString(R.string.obj_brand)));
        result.add(new TableListRow("", "obj_type", ctx.getString(R.string.obj_type)));
        result.add(new TableListRow("", "obj_model", ctx.getString(R.string.obj_model)));
        result.add(new TableListRow("", "obj_location", ctx.getString(R.string.obj_location)));
        result.add(new TableListRow("", "obj_floor_level", ctx.getString(R.string.obj_floor_level)));
        result.add(new TableListRow("", "obj_serialnumber", ctx.getString(R.string.obj_serialnumber)));
        // obj_date_last_inspection is shown with the maintenance label.
        result.add(new TableListRow("", "obj_date_last_inspection", ctx.getString(R.string.maintenance)));
        result.add(new TableListRow("", "obj_date_installation", ctx.getString(R.string.obj_date_installation)));
        result.add(new TableListRow("", "obj_date_warranty_expires", ctx.getString(R.string.obj_date_warranty_expires)));

        // Free fields 1, 2, 11 and 12 need a non-empty label, the rest only a non-null one,
        // matching the rules in getMaterieelTableList.
        if (Helper.getCustomField(ctx, "obj_freefield_1") != null && !Helper.getCustomField(ctx, "obj_freefield_1").equals("")) {
            result.add(new TableListRow("", "obj_freefield_1", Helper.getCustomField(ctx, "obj_freefield_1")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_2") != null && !Helper.getCustomField(ctx, "obj_freefield_2").equals("")) {
            result.add(new TableListRow("", "obj_freefield_2", Helper.getCustomField(ctx, "obj_freefield_2")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_3") != null && Helper.getCustomField(ctx, "obj_freefield_3") != null) {
            result.add(new TableListRow("", "obj_freefield_3", Helper.getCustomField(ctx, "obj_freefield_3")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_4") != null && Helper.getCustomField(ctx, "obj_freefield_4") != null) {
            result.add(new TableListRow("", "obj_freefield_4", Helper.getCustomField(ctx, "obj_freefield_4")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_5") != null && Helper.getCustomField(ctx, "obj_freefield_5") != null) {
            result.add(new TableListRow("", "obj_freefield_5", Helper.getCustomField(ctx, "obj_freefield_5")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_6") != null && Helper.getCustomField(ctx, "obj_freefield_6") != null) {
            result.add(new TableListRow("", "obj_freefield_6", Helper.getCustomField(ctx, "obj_freefield_6")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_7") != null && Helper.getCustomField(ctx, "obj_freefield_7") != null) {
            result.add(new TableListRow("", "obj_freefield_7", Helper.getCustomField(ctx, "obj_freefield_7")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_8") != null && Helper.getCustomField(ctx, "obj_freefield_8") != null) {
            result.add(new TableListRow("", "obj_freefield_8", Helper.getCustomField(ctx, "obj_freefield_8")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_9") != null && Helper.getCustomField(ctx, "obj_freefield_9") != null) {
            result.add(new TableListRow("", "obj_freefield_9", Helper.getCustomField(ctx, "obj_freefield_9")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_10") != null && Helper.getCustomField(ctx, "obj_freefield_10") != null) {
            result.add(new TableListRow("", "obj_freefield_10", Helper.getCustomField(ctx, "obj_freefield_10")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_11") != null && !Helper.getCustomField(ctx, "obj_freefield_11").equals("")) {
            result.add(new TableListRow("", "obj_freefield_11", Helper.getCustomField(ctx, "obj_freefield_11")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_12") != null && !Helper.getCustomField(ctx, "obj_freefield_12").equals("")) {
            result.add(new TableListRow("", "obj_freefield_12", Helper.getCustomField(ctx, "obj_freefield_12")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_13") != null && Helper.getCustomField(ctx, "obj_freefield_13") != null) {
            result.add(new TableListRow("", "obj_freefield_13", Helper.getCustomField(ctx, "obj_freefield_13")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_14") != null && Helper.getCustomField(ctx, "obj_freefield_14") != null) {
            result.add(new TableListRow("", "obj_freefield_14", Helper.getCustomField(ctx, "obj_freefield_14")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_15") != null && Helper.getCustomField(ctx, "obj_freefield_15") != null) {
            result.add(new TableListRow("", "obj_freefield_15", Helper.getCustomField(ctx, "obj_freefield_15")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_16") != null && Helper.getCustomField(ctx, "obj_freefield_16") != null) {
            result.add(new TableListRow("", "obj_freefield_16", Helper.getCustomField(ctx, "obj_freefield_16")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_17") != null && Helper.getCustomField(ctx, "obj_freefield_17") != null) {
            result.add(new TableListRow("", "obj_freefield_17", Helper.getCustomField(ctx, "obj_freefield_17")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_18") != null && Helper.getCustomField(ctx, "obj_freefield_18") != null) {
            result.add(new TableListRow("", "obj_freefield_18", Helper.getCustomField(ctx, "obj_freefield_18")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_19") != null && Helper.getCustomField(ctx, "obj_freefield_19") != null) {
            result.add(new TableListRow("", "obj_freefield_19", Helper.getCustomField(ctx, "obj_freefield_19")));
        }
        if (Helper.getCustomField(ctx, "obj_freefield_20") != null && Helper.getCustomField(ctx, "obj_freefield_20") != null) {
            result.add(new TableListRow("", "obj_freefield_20", Helper.getCustomField(ctx, "obj_freefield_20")));
        }
        return result;
    }


    public static List<TableListRow> getTableList(Context ctx) {
        // The order of this list is the order of the columns in the OR groups of
        // generateLikeClause.
        List<TableListRow> result = new ArrayList<>();

        // The column is an SQL expression, so getDatabaseName gives "work.`workDate` || ' ' ||
        // work.`workTime`" and getCombinedName strips it to the alias "work_workDateworkworkTime".
        TableListRow workdatetime = new TableListRow("work", "`workDate` || ' ' || work.`workTime`", ctx.getString(R.string.tableWorkdatetime));
        // SQLite substr is 1-based: a date laid out as DD-MM-YYYY with a time HH:MM becomes
        // YYYYMMDDHHMM, so text order matches time order and the separators at positions 3 and 6
        // are skipped.
        String orderBy = "substr( work.workDate, 7, 4)|| substr( work.workDate, 4, 2)||substr( work.workDate, 1, 2)  ||  substr( work.workTime , 1, 2) || substr( work.workTime, 4, 2)  ";
        workdatetime.setOrderClauseName(orderBy);
        result.add(workdatetime);
        result.add(new TableListRow("work", "externProjectNr", ctx.getString(R.string.tableExternProject)));
        result.add(new TableListRow("work", "projectNr", ctx.getString(R.string.tableProject)));

        // The same date rewrite as above without the time part gives YYYYMMDD, so dates sort by
        // year, then month, then day.
        TableListRow workdate = new TableListRow("work", "workDate", ctx.getString(R.string.tableWorkdate));
        String orderByDate = "substr( work.workDate, 7, 4)|| substr( work.workDate, 4, 2)||substr( work.workDate, 1, 2)";
        workdate.setOrderClauseName(orderByDate);
        result.add(workdate);

        TableListRow workTime = new TableListRow("work", "workTime", ctx.getString(R.string.tableWorktime));
        // Takes the hour and minute digits around the separator, so HH:MM sorts as HHMM.
        String orderByTime = " substr( work.workTime , 1, 2) || substr( work.workTime, 4, 2)  ";
        workTime.setOrderClauseName(orderByTime);
        result.add(workTime);

        // The end date and end time get the same rewrites as workDate and workTime, so they sort
        // by time and not as plain text.
        TableListRow workEndDate = new TableListRow("work", "workEndDate", ctx.getString(R.string.tableWorkEnddate));
        String orderByWorkEndDate = "substr( work.workEndDate, 7, 4)|| substr( work.workEndDate, 4, 2)||substr( work.workEndDate, 1, 2)";
        workEndDate.setOrderClauseName(orderByWorkEndDate);
        result.add(workEndDate);

        TableListRow workEndTime = new TableListRow("work", "workEndTime", ctx.getString(R.string.tableWorkEndtime));
        String orderByWorkEndTime = " substr( work.workEndTime , 1, 2) || substr( work.workEndTime, 4, 2)  ";
        workEndTime.setOrderClauseName(orderByWorkEndTime);
        result.add(workEndTime);

        // Rows without an order expression sort by the qualified column with COLLATE NOCASE, as
        // getOrderClauseName shows.
        result.add(new TableListRow("work", "status", ctx.getString(R.string.tableStatus)));
        result.add(new TableListRow("work", "typeOfWork", ctx.getString(R.string.tableType)));
        result.add(new TableListRow("work", "workDescription", ctx.getString(R.string.tableWorkDescription)));
        result.add(new TableListRow("work", "shortWorkDescription", ctx.getString(R.string.ShortWorkDescription)));
        result.add(new TableListRow("work", "InternalWorkDescription", ctx.getString(R.string.tableInternalWorkDescription)));
        result.add(new TableListRow("work", "WorkStatus", ctx.getString(R.string.workstatus)));
        result.add(new TableListRow("work", "comment", ctx.getString(R.string.Comment)));
        result.add(new TableListRow("work", "workorderno", ctx.getString(R.string.tableWorkorderNo)));
        result.add(new TableListRow("work", "orderNr", ctx.getString(R.string.tableOrderNr)));
        result.add(new TableListRow("work", "workcompleted", ctx.getString(R.string.tableCompleted)));
        result.add(new TableListRow("work", "administration", ctx.getString(R.string.administration_name)));

        // The klant and opdrachtgever rows use the same eleven column names; they differ only in
        // prefix and label, and aliases such as "klant_naam" and "opdrachtgever_naam" keep them
        // apart in a SELECT.
        result.add(new TableListRow("klant", "contactpersoon", ctx.getString(R.string.tableContactpersoon)));
        result.add(new TableListRow("klant", "debtorno", ctx.getString(R.string.tableDebtorNr)));
        result.add(new TableListRow("klant", "email", ctx.getString(R.string.tableEmail)));
        result.add(new TableListRow("klant", "mailto", ctx.getString(R.string.tableWerkbonemail)));
        result.add(new TableListRow("klant", "naam", ctx.getString(R.string.tableNaam)));
        result.add(new TableListRow("klant", "opmerking", ctx.getString(R.string.tableOpmerking)));
        result.add(new TableListRow("klant", "plaats", ctx.getString(R.string.tablePlaats)));
        result.add(new TableListRow("klant", "postcode", ctx.getString(R.string.tablePostcode)));
        result.add(new TableListRow("klant", "staat", ctx.getString(R.string.tableStraat)));
        result.add(new TableListRow("klant", "straatnr", ctx.getString(R.string.tableHuisnummer)));
        result.add(new TableListRow("klant", "telefoon", ctx.getString(R.string.tableTelefoon)));
        // The Factuur labels separate these rows from the klant rows for equals, which compares
        // only labels.
        result.add(new TableListRow("opdrachtgever", "contactpersoon", ctx.getString(R.string.tableContactpersoonFactuur)));
        result.add(new TableListRow("opdrachtgever", "debtorno", ctx.getString(R.string.tableDebtorNrFactuur)));
        result.add(new TableListRow("opdrachtgever", "email", ctx.getString(R.string.tableEmailFactuur)));
        result.add(new TableListRow("opdrachtgever", "mailto", ctx.getString(R.string.tableWerkbonemailFactuur)));
        result.add(new TableListRow("opdrachtgever", "naam", ctx.getString(R.string.tableNaamFactuur)));
        result.add(new TableListRow("opdrachtgever", "opmerking", ctx.getString(R.string.tableOpmerkingFactuur)));
        result.add(new TableListRow("opdrachtgever", "plaats", ctx.getString(R.string.tablePlaatsFactuur)));
        result.add(new TableListRow("opdrachtgever", "postcode", ctx.getString(R.string.tablePostcodeFactuur)));
        result.add(new TableListRow("opdrachtgever", "staat", ctx.getString(R.string.tableStraatFactuur)));
        result.add(new TableListRow("opdrachtgever", "straatnr", ctx.getString(R.string.tableHuisnummerFactuur)));
        result.add(new TableListRow("opdrachtgever", "telefoon", ctx.getString(R.string.tableTelefoonFactuur)));
        // These work rows come after the klant and opdrachtgever rows, so they come later in the
        // search groups as well.
        result.add(new TableListRow("work", "WorkResources", ctx.getString(R.string.secondary_menu_materieel)));
        result.add(new TableListRow("work", "WorkObject", ctx.getString(R.string.secondary_menu_objects)));
        result.add(new TableListRow("work", "jobNr", ctx.getString(R.string.jobNr)));
        result.add(new TableListRow("work", "shadowplanned", ctx.getString(R.string.shadow_planned)));
        result.add(new TableListRow("work", "priorityCode", ctx.getString(R.string.PriorityCode)));
        result.add(new TableListRow("work", "priorityMessage", ctx.getString(R.string.PriorityMessage)));

        // A null result makes the loop below throw a NullPointerException, which the catch
        // handles, so only the free-field rows are missing.
        ArrayList<Field> customFields = Helper.getFieldsForType(ctx, "WORKORDER");
        try {
            // If this class cannot be loaded, the exception skips the whole loop and the method
            // returns the fixed columns only.
            Class.forName("com.cyrebex.objects.WorksheetFreeField");
            for (Field field : customFields) {
                // The field's order number k selects column freefieldk under prefix "freefield";
                // orders outside 1 to 50 match no case and are skipped. Rows follow the order of
                // customFields, not the order numbers.
                switch (field.getOrder()) {
                    case 1:
                        // Under prefix "freefield" this row is qualified as "freefield.freefield1"
                        // with alias "freefield_freefield1".
                        result.add(new TableListRow("freefield", "freefield1", field.getName()));
                        break;
                    case 2:
                        result.add(new TableListRow("freefield", "freefield2", field.getName()));
                        break;
                    case 3:
                        result.add(new TableListRow("freefield", "freefield3", field.getName()));
                        break;
                    case 4:
                        result.add(new TableListRow("freefield", "freefield4", field.getName()));
                        break;
                    case 5:
                        result.add(new TableListRow("freefield", "freefield5", field.getName()));
                        break;
                    case 6:
                        result.add(new TableListRow("freefield", "freefield6", field.getName()));
                        break;
                    case 7:
                        result.add(new TableListRow("freefield", "freefield7", field.getName()));
                        break;
                    case 8:
                        result.add(new TableListRow("freefield", "freefield8", field.getName()));
                        break;
                    case 9:
                        result.add(new TableListRow("freefield", "freefield9", field.getName()));
                        break;
                    case 10:
                        result.add(new TableListRow("freefield", "freefield10", field.getName()));
                        break;
                    case 11:
                        result.add(new TableListRow("freefield", "freefield11", field.getName()));
                        break;
                    case 12:
                        result.add(new TableListRow("freefield", "freefield12", field.getName()));
                        break;
                    case 13:
                        result.add(new TableListRow("freefield", "freefield13", field.getName()));
                        break;
                    case 14:
                        result.add(new TableListRow("freefield", "freefield14", field.getName()));
                        break;
                    case 15:
                        result.add(new TableListRow("freefield", "freefield15", field.getName()));
                        break;
                    case 16:
                        result.add(new TableListRow("freefield", "freefield16", field.getName()));
                        break;
                    case 17:
                        result.add(new TableListRow("freefield", "freefield17", field.getName()));
                        break;
                    case 18:
                        result.add(new TableListRow("freefield", "freefield18", field.getName()));
                        break;
                    case 19:
                        result.add(new TableListRow("freefield", "freefield19", field.getName()));
                        break;
                    case 20:
                        result.add(new TableListRow("freefield", "freefield20", field.getName()));
                        break;
                    case 21:
                        result.add(new TableListRow("freefield", "freefield21", field.getName()));
                        break;
                    case 22:
                        result.add(new TableListRow("freefield", "freefield22", field.getName()));
                        break;
                    case 23:
                        result.add(new TableListRow("freefield", "freefield23", field.getName()));
                        break;
                    case 24:
                        result.add(new TableListRow("freefield", "freefield24", field.getName()));
                        break;
                    case 25:
                        result.add(new TableListRow("freefield", "freefield25", field.getName()));
                        break;
                    case 26:
                        result.add(new TableListRow("freefield", "freefield26", field.getName()));
                        break;
                    case 27:
                        result.add(new TableListRow("freefield", "freefield27", field.getName()));
                        break;
                    case 28:
                        result.add(new TableListRow("freefield", "freefield28", field.getName()));
                        break;
                    case 29:
                        result.add(new TableListRow("freefield", "freefield29", field.getName()));
                        break;
                    case 30:
                        result.add(new TableListRow("freefield", "freefield30", field.getName()));
                        break;
                    case 31:
                        result.add(new TableListRow("freefield", "freefield31", field.getName()));
                        break;
                    case 32:
                        result.add(new TableListRow("freefield", "freefield32", field.getName()));
                        break;
                    case 33:
                        result.add(new TableListRow("freefield", "freefield33", field.getName()));
                        break;
                    case 34:
                        result.add(new TableListRow("freefield", "freefield34", field.getName()));
                        break;
                    case 35:
                        result.add(new TableListRow("freefield", "freefield35", field.getName()));
                        break;
                    case 36:
                        result.add(new TableListRow("freefield", "freefield36", field.getName()));
                        break;
                    case 37:
                        result.add(new TableListRow("freefield", "freefield37", field.getName()));
                        break;
                    case 38:
                        result.add(new TableListRow("freefield", "freefield38", field.getName()));
                        break;
                    case 39:
                        result.add(new TableListRow("freefield", "freefield39", field.getName()));
                        break;
                    case 40:
                        result.add(new TableListRow("freefield", "freefield40", field.getName()));
                        break;
                    case 41:
                        result.add(new TableListRow("freefield", "freefield41", field.getName()));
                        break;
                    case 42:
                        result.add(new TableListRow("freefield", "freefield42", field.getName()));
                        break;
                    case 43:
                        result.add(new TableListRow("freefield", "freefield43", field.getName()));
                        break;
                    case 44:
                        result.add(new TableListRow("freefield", "freefield44", field.getName()));
                        break;
                    case 45:
                        result.add(new TableListRow("freefield", "freefield45", field.getName()));
                        break;
                    case 46:
                        result.add(new TableListRow("freefield", "freefield46", field.getName()));
                        break;
                    case 47:
                        result.add(new TableListRow("freefield", "freefield47", field.getName()));
                        break;
                    case 48:
                        result.add(new TableListRow("freefield", "freefield48", field.getName()));
                        break;
                    case 49:
                        result.add(new TableListRow("freefield", "freefield49", field.getName()));
                        break;
                    case 50:
                        result.add(new TableListRow("freefield", "freefield50", field.getName()));
                        break;
                }
            }
        } catch (Exception e) {
            // An exception in the middle of the loop keeps the free-field rows already added, and
            // the list is still returned.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.d("ObjPartError", String.valueOf(e.getMessage()));
        }

        return result;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * A dot in the prefix is dropped and every non-alphanumeric run in the column is removed, for
     * example prefix "work." with "status" gives "work_status". Distinct columns can collapse to
     * the same alias if they differ only in such characters.
     */
    public String getCombinedName() {
        String tmpName;
        if (getTablePrefixName().contains(".")) {
            tmpName = getTablePrefixName().replace(".", "");
        } else {
            tmpName = getTablePrefixName();
        }
        return tmpName + "_" + databaseName.replaceAll("[^a-zA-Z0-9]+", "");
    }

    /**
     * A prefix that already holds a dot is used as it stands, for example "work." with "status"
     * gives "work.status"; otherwise a dot is appended, so "work" gives the same result and an
     * empty prefix gives ".status".
     */
    public String getDatabaseName() {
        String prefix;
        if (getTablePrefixName().contains(".")) {
            prefix = getTablePrefixName();
        } else {
            prefix = getTablePrefixName() + ".";
        }
        return prefix + databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * Returns the column or expression as set, with no prefix; the other getters all qualify it
     * first.
     */
    public String getRawDatabaseName() {
        return databaseName;
    }

    /**
     * Gives, for example, "work.status as work_status", so the alias in a result set matches
     * getCombinedName.
     */
    public String getSelectName() {
        return getDatabaseName() + " as " + getCombinedName();
    }

    public String getPrettyName() {
        return prettyName;
    }

    public void setPrettyName(String prettyName) {
        this.prettyName = prettyName;
    }

    /**
     * A custom order expression replaces the default completely, so it must name its own table, as
     * the work date expressions do with "work.".
     */
    public String getOrderClauseName() {
        return (orderClauseName == null) ? getDatabaseName() + " COLLATE NOCASE " : orderClauseName;
    }

    public void setOrderClauseName(String orderClauseName) {
        this.orderClauseName = orderClauseName;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the label, so rows with different prefixes or columns but the
        // same label are equal, and checked plays no part.
        TableListRow other = (TableListRow) obj;
        return other.getPrettyName().equals(getPrettyName());
    }

    public String getTablePrefixName() {
        return tablePrefixName;
    }

    /**
     * Changing the prefix changes getDatabaseName, getCombinedName and getSelectName together, but
     * not a custom order expression.
     */
    public void setTablePrefixName(String tablePrefixName) {
        this.tablePrefixName = tablePrefixName;
    }
}
