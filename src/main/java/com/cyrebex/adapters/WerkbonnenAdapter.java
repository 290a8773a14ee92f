/*
 * Lists worksheets from the local SQLite database as rows whose columns come from a configurable
 * table layout. getInstance builds one SELECT over the worksheets and their linked customer,
 * client and free-field rows, then keeps it in a static field. It creates a single shared adapter
 * on its first successful call and replaces the column configuration on every call, so it must run
 * before any row is built. newView makes one TextView per configured column and bindView fills
 * them, sending coded columns through performTransform to get display text and colouring each row
 * by its status and shadow-planned flag.
 */
package com.cyrebex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvevo.merchant.reader.util.Utils;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.objects.Project;
import com.cyrebex.objects.TableListRow;
import com.cyrebex.objects.WorkorderObject;

import java.lang.reflect.Type;
import java.util.List;

import org.chalup.microorm.MicroOrm;

public class WerkbonnenAdapter extends CursorAdapter {
    private static LayoutInflater inflater = null;
    private final Context activity;
    /**
     * Columns that newView and bindView render; replaced on every getInstance call, even when the
     * existing adapter is reused.
     */
    private static List<TableListRow> createdRows;
    /**
     * Base query without filter or ordering; swapCyrebexCursor appends the helper's where and
     * order clauses to it.
     */
    private static String selectQuery;
    /**
     * Shared adapter, created only once; later getInstance calls return it with the context and
     * cursor it was first built with.
     */
    private static WerkbonnenAdapter mInstance = null;

    /**
     * Rebuilds selectQuery on every call but builds the adapter only the first time a database is
     * available, so the first cursor uses the base query with no extra filter or order; returns
     * null while no database helper exists.
     */
    public static WerkbonnenAdapter getInstance(Context context) {
        SQLiteDatabase db = null;
        if (DatabaseHelper.Companion.getInstance(context) != null) {
            db = DatabaseHelper.Companion.getInstance(context).getReadableDatabase();
        }
        List<TableListRow> rows = TableListRow.getTableList(context);
        String selectPart = "";
        // Joins the select names with commas and no trailing comma, e.g. names a, b, c give
        // "a,b,c".
        for (int i = 0; i < rows.size(); i++) {
            selectPart += i == rows.size() - 1 ? rows.get(i).getSelectName() : rows.get(i).getSelectName() + ",";
        }
        // The two empty constant columns only reserve the names work_projectName and
        // work_projectDescription; bindView fills them from work_projectNr. The inner joins keep
        // only worksheets that have both a 'klant' and an 'opdrachtgever' row, the left join keeps
        // worksheets without free fields, DISTINCT folds duplicate rows, and the WHERE keeps
        // worksheets whose changeEmployeeNr is null or empty.
        selectQuery = "SELECT DISTINCT work._id,  " + selectPart + ", '' as work_projectName, '' as work_projectDescription FROM WORKSHEETS work " +
                " LEFT JOIN WORKSHEET_FREEFIELDS freefield ON work._id = freefield.worksheet_id " +
                " " +
                " JOIN WORKSHEET_KLANTEN klant" +
                "                  ON work._id = klant.worksheet_id " +
                "               AND klant.klanttype = 'klant'" +
                " JOIN WORKSHEET_KLANTEN opdrachtgever" +
                "          ON work._id = opdrachtgever.worksheet_id " +
                "    AND opdrachtgever.klanttype = 'opdrachtgever'" +
                " WHERE COALESCE(changeEmployeeNr,'') = '' ";

        // Reopens a readable database if the one fetched above has been closed in the meantime.
        if (db != null && !db.isOpen()) {
            db = DatabaseHelper.Companion.getInstance(context).getReadableDatabase();
        }
        if (mInstance == null && db != null) {

            mInstance = new WerkbonnenAdapter(context, db.rawQuery(selectQuery, null));
        }
        createdRows = MainActivity.helper.getDefaultTableConfig(context);
        return mInstance;
    }


    /**
     * Turns a stored column value into display text; the pseudo-name work_project_description
     * reads work_projectNr instead. At most one of the blocks below matches, and any column or
     * value none of them handles yields "".
     */
    public static String performTransform(Context context, Cursor cursor, String columnName) {
        String columnValue;
        if (columnName.equals("work_project_description")) {
            columnValue = cursor.getString(cursor.getColumnIndex("work_projectNr"));
        } else {
            columnValue = cursor.getString(cursor.getColumnIndex(columnName));
        }
        String status = "";
        if (columnName.equals("work_status")) {
            // Known status codes map to localized strings; "Nog te factureren" is returned as is,
            // and any other value leaves "".
            switch (columnValue) {
                case "Bewaard":
                    status = context.getString(R.string.cyrebex_adapter_status_value_bewaard);
                    break;
                case "Klaargezet":
                    status = context.getString(R.string.cyrebex_adapter_status_value_klaargezet);
                    break;
                case "Verzonden":
                    status = context.getString(R.string.cyrebex_adapter_status_value_verzonden);
                    break;
                case "Nog te factureren":
                    status = "Nog te factureren";
                    break;
                case "Nog te verzenden":
                    status = context.getString(R.string.status_will_be_sent);
                    break;
            }
        }
        if (columnName.equals("work_workcompleted")) {
            switch (columnValue) {
                case "JA":
                    status = context.getString(R.string.cyrebex_adapter_completed_value_yes);
                    break;
                case "NEE":
                    status = context.getString(R.string.cyrebex_adapter_completed_value_No);
                    break;
            }
        }
        if (columnName.equals("work_WorkStatus")) {
            status = getWorkStatusName(columnValue, context);
        }
        // The value is a JSON array of resource codes; e.g. ["A","B"] becomes "descA, descB". An
        // unknown code still adds an empty entry, and a parse or lookup exception is swallowed,
        // keeping whatever text was built so far.
        if (columnName.equals("work_WorkResources")) {
            status = "";
            Gson gson = new Gson();
            Type type = new TypeToken<List<String>>() {
            }.getType();

            try {
                List<String> resources = gson.fromJson(columnValue, type);


                for (int i = 0; i < resources.size(); i++) {
                    if (status.equals("")) {
                        status += getMaterieelById(resources.get(i), context);
                    } else {
                        status += ", " + getMaterieelById(resources.get(i), context);
                    }
                }
            } catch (Exception ex) {

            }
        }
        // Same as resources, but each entry reads "code description" via getObjectById.
        if (columnName.equals("work_WorkObject")) {
            status = "";
            Gson gson = new Gson();
            Type type = new TypeToken<List<String>>() {
            }.getType();
            List<String> objectIds = null;
            try {
                objectIds = gson.fromJson(columnValue, type);
                for (int i = 0; i < objectIds.size(); i++) {
                    if (status.equals("")) {
                        status += getObjectById(objectIds.get(i), context);
                    } else {
                        status += ", " + getObjectById(objectIds.get(i), context);
                    }
                }
            } catch (Exception ex) {

            }
        }
        // Example: work_projectNr "P1" gives the name of the project whose code is "P1", or "" if
        // none matches.
        if (columnName.equals("work_projectNr")) {
            status = "";
            try {
                status = getProjectName(columnValue, context);
            } catch (Exception ex) {

            }
        }
        if (columnName.equals("work_project_description")) {
            status = "";
            try {
                status = getProjectDescription(columnValue, context);
            } catch (Exception ex) {

            }
        }
        return status;
    }

    /**
     * Linear search over Helper.getProjects; returns the first project whose code equals
     * projectNr, else "".
     */
    public static String getProjectName(String projectNr, Context context) {
        String name = "";
        List<Project> projects = Helper.getProjects(context);
        for (int i = 0; i < projects.size(); i++) {
            if (projects.get(i).getCode().equals(projectNr)) {
                name = projects.get(i).getName();
                break;
            }
        }
        return name;
    }

    public static String getProjectDescription(String projectNr, Context context) {
        String description = "";
        List<Project> projects = Helper.getProjects(context);
        for (int i = 0; i < projects.size(); i++) {
            if (projects.get(i).getCode().equals(projectNr)) {
                description = projects.get(i).getDescription();
                break;
            }
        }
        return description;
    }

    /**
     * Returns the value of the first work status whose data equals workStatus, else the localized
     * "none" string; Helper.getWorkStatusses is called anew for each check.
     */
    public static String getWorkStatusName(String workStatus, Context context) {


        for (int i = 0; i < Helper.getWorkStatusses(context).size(); i++) {
            if (com.cyrebex.data.Helper.getWorkStatusses(context).get(i).getData().equals(workStatus)) {
                return com.cyrebex.data.Helper.getWorkStatusses(context).get(i).getValue();

            }
        }
        return Utils.getString(R.string.none);
    }

    public class MyStateListDrawable extends StateListDrawable {

    }

    /**
     * Loads the full materieel list from the database on every call and returns the description of
     * the first entry with a matching code, else "".
     */
    public static String getMaterieelById(String code, Context context) {
        SQLiteDatabase db = DatabaseHelper.Companion.getInstance(context).getReadableDatabase();
        MicroOrm uOrm = new MicroOrm();
        List<WorkorderObject> objects = DatabaseHelper.Companion.getMaterieel(db, uOrm);
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i).getObjCode().equals(code)) {
                return objects.get(i).getObjDescription();
            }
        }
        return "";
    }


    /**
     * Like getMaterieelById but over all objects, returning "code description" for the match, else
     * "".
     */
    public static String getObjectById(String code, Context context) {
        SQLiteDatabase db = DatabaseHelper.Companion.getInstance(context).getReadableDatabase();
        MicroOrm uOrm = new MicroOrm();
        List<WorkorderObject> objects = DatabaseHelper.Companion.getAllObjects(db, uOrm);
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i).getObjCode().equals(code)) {
                return objects.get(i).getObjCode() + " " + objects.get(i).getObjDescription();
            }
        }
        return "";
    }

    /**
     * Reruns the base query with the helper's current where and order clauses;
     * CursorAdapter.swapCursor hands back the old cursor without closing it.
     */
    public void swapCyrebexCursor() {
        SQLiteDatabase onDemandDb = DatabaseHelper.Companion.getInstance(activity.getApplicationContext()).getReadableDatabase();
        swapCursor(onDemandDb.rawQuery(selectQuery + MainActivity.helper.getWhereClause() + " " + MainActivity.helper.getOrderClause(), null));
    }

    /**
     * autoRequery is off; refreshes go through swapCyrebexCursor.
     */
    public WerkbonnenAdapter(Context context,Cursor cursor) {
        super(context, cursor, false);
        activity = context;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View rowView;
        rowView = inflater.inflate(R.layout.cyrebex_row, parent, false);
        // Every column gets the same layout weight of 1.
        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        for (TableListRow row : createdRows) {
            TextView txtView = (TextView) inflater.inflate(R.layout.cyrebex_column, null, false);
            // the column's cursor index doubles as the view id so bindView can look it up
            txtView.setId(cursor.getColumnIndex(row.getCombinedName()));
            ((LinearLayout) rowView).addView(txtView, llParam);
        }
        // Binds straight away so a freshly built row shows the current cursor row.
        bindView(rowView, context, cursor);
        return rowView;
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        for (TableListRow row : createdRows) {

            // Finds the column view by the same cursor index newView used as its id.
            TextView column = convertView.findViewById(cursor.getColumnIndex(row.getCombinedName()));
            String combinedName = row.getCombinedName();
            // The project name and description columns hold only '' in the query, so both are
            // redirected to work_projectNr, and the marker strings record which lookup to apply
            // below.
            String shouldTransformProject = "";
            if (combinedName.equals("work_projectName")) {
                shouldTransformProject = combinedName;
                combinedName = "work_projectNr";
            }
            String shouldTransformDescription = "";
            if (combinedName.equals("work_projectDescription")) {
                shouldTransformDescription = combinedName;
                combinedName = "work_projectNr";
            }
            int columnnIndex = cursor.getColumnIndex(combinedName);
            // A column missing from the cursor is skipped, so its view keeps whatever text it had
            // before.
            if (columnnIndex >= 0) {
                String text = cursor.getString(columnnIndex);
                // Columns not named in these checks are shown as their raw string value.
                if (combinedName.equals("work_status") || combinedName.equals("work_workcompleted"))
                    text = performTransform(convertView.getContext(), cursor, combinedName);

                if (combinedName.equals("work_WorkStatus")) {
                    text = performTransform(convertView.getContext(), cursor, combinedName);
                }
                if (combinedName.equals("work_WorkResources")) {
                    text = performTransform(convertView.getContext(), cursor, combinedName);
                }
                if (combinedName.equals("work_WorkObject")) {
                    text = performTransform(convertView.getContext(), cursor, combinedName);
                }
                if (combinedName.equals("work_projectNr") && !shouldTransformProject.equals("")) {
                    text = performTransform(convertView.getContext(), cursor, "work_projectNr");
                }
                if (combinedName.equals("work_projectNr") && !shouldTransformDescription.equals("")) {
                    text = performTransform(convertView.getContext(), cursor, "work_project_description");
                }
                if (column != null) {
                    column.setText(text);
                }
            }
        }


        // Row background: the activated state is added first and is always red, and a
        // StateListDrawable uses the first entry whose state matches, so activated rows stay red.
        String status = cursor.getString(cursor.getColumnIndex("work_status"));
        String shadowPlanned = cursor.getString(cursor.getColumnIndex("work_shadowplanned"));
        MyStateListDrawable colorDrawable = new MyStateListDrawable();
        colorDrawable.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(ResourcesCompat.getColor(context.getResources(), R.color.holo_red_light, null)));

        if (status != null) {
            // With a non-null shadow-planned flag, status colours apply only when it is "0"; with
            // a null flag the status alone decides.
            if (shadowPlanned != null) {
                if (status.equals("Bewaard") && shadowPlanned.equals("0")) {
                    colorDrawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(ResourcesCompat.getColor(context.getResources(), R.color.holo_orange_light, null)));
                } else if (status.equals("Klaargezet") && shadowPlanned.equals("0")) {
                    colorDrawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(ResourcesCompat.getColor(context.getResources(), R.color.holo_green_light, null)));
                } else if (status.equals("Verzonden") && shadowPlanned.equals("0")){
                    colorDrawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(ResourcesCompat.getColor(context.getResources(), R.color.holo_gray_light, null)));
                }
            } else {
                if (status.equals("Bewaard")) {
                    colorDrawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(ResourcesCompat.getColor(context.getResources(), R.color.holo_orange_light, null)));
                } else if (status.equals("Klaargezet")) {
                    colorDrawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(ResourcesCompat.getColor(context.getResources(), R.color.holo_green_light, null)));
                } else if (status.equals("Verzonden")){
                    colorDrawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(ResourcesCompat.getColor(context.getResources(), R.color.holo_gray_light, null)));
                }
            }
        }

        // With the flag "1" none of the branches above added an enabled state, so blue is the
        // colour used.
        if (shadowPlanned != null && shadowPlanned.equals("1")) {
            colorDrawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(ResourcesCompat.getColor(context.getResources(), R.color.holo_blue_dark, null)));
        }
        // A fresh drawable is built on each bind, so a recycled row never keeps an earlier row's
        // states.
        convertView.setBackground(colorDrawable);
    }
}
