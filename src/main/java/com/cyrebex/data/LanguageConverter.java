/*
 * Holds process-wide static string tables and lookups in both directions between them. Three fixed
 * tables, built once in the static block, pair resource-name keys with stored labels. The getCorr*
 * methods go from key to label, and the getOrigValues* methods scan for the key that belongs to a
 * label. Three further tables start empty and are filled only by the add* calls and
 * manualAddTypeOfWork, so the getResNmFmResVal* lookups return the empty string until those calls
 * have run. A column table pairs history header keys with SQL fragments over the work, klant and
 * opdrachtgever aliases, and only the reverse header lookup reads it; every miss in this class
 * returns the empty string rather than null.
 */
package com.cyrebex.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Static lookup tables shared by the whole process. The addedValues maps go from resource-name
 * strings to stored Dutch labels. The map* maps are filled at runtime. mapCyrebexColumn maps
 * history header keys to SQL column expressions.
 */
public class LanguageConverter {
    /**
     * Fixed tables: final references assigned exactly once in the static block and never changed
     * by any method in this class, although the getAllValues* methods hand out the maps
     * themselves.
     */
    private static final Map<String, String> addedValuesBetaaling;
    private static final Map<String, String> addedValuesTypeOfWork;
    private static final Map<String, String> addedValuesCyrebexStatus;

    /**
     * Runtime tables keyed by whatever keyname the add* callers pass; a later put for the same key
     * overwrites the earlier value, and manualAddTypeOfWork can wipe mapTypeOfWork entirely.
     */
    private static final Map<String, String> mapTypeOfWork = new HashMap<String, String>();
    private static final Map<String, String> mapBetaalingmethods = new HashMap<String, String>();
    private static final Map<String, String> mapWerkbonstatus = new HashMap<String, String>();
    /**
     * Values are SQL fragments that must match exactly what getOrigValuesGeschedenisHeader is
     * given; every value below is distinct, so each reverse lookup has at most one answer.
     */
    private static final Map<String, String> mapCyrebexColumn = new HashMap<String, String>();


    static {

        // These three must be created before the puts below; the four maps above are already
        // built, because their field initializers run first in textual order.
        addedValuesBetaaling = new HashMap<>();
        addedValuesTypeOfWork = new HashMap<>();
        addedValuesCyrebexStatus = new HashMap<>();

        // Add key-value pairs to the map
        //deopdracht betalingswijze
        addedValuesBetaaling.put("R.string.main_activity_payment_methods_not_applicable", "niet van toepassing");
        addedValuesBetaaling.put("R.string.main_activity_payment_methods_on_account", "op rekening");
        addedValuesBetaaling.put("R.string.main_activity_payment_methods_paid_in_cash", "contant voldaan");
        addedValuesBetaaling.put("R.string.main_activity_payment_methods_paid_by_pin", "pin betaling");
        addedValuesBetaaling.put("R.string.main_activity_payment_methods_confirm_offer", "conform offerte");
        //soort opdracht
        addedValuesTypeOfWork.put("R.string.main_activity_types_installation", "Installatie");
        addedValuesTypeOfWork.put("R.string.main_activity_types_guaranty", "Garantie");
        addedValuesTypeOfWork.put("R.string.main_activity_types_delivery", "Levering");
        addedValuesTypeOfWork.put("R.string.main_activity_types_maintenance", "Onderhoud");
        addedValuesTypeOfWork.put("R.string.main_activity_types_project", "Project");
        addedValuesTypeOfWork.put("R.string.main_activity_types_regie", "Regie");
        addedValuesTypeOfWork.put("R.string.main_activity_types_repair", "Reparatie");
        addedValuesTypeOfWork.put("R.string.main_activity_types_service", "Service");
        addedValuesTypeOfWork.put("R.string.main_activity_types_malfunction", "Storing");
        addedValuesTypeOfWork.put("R.string.main_activity_types_for_sale", "Verkoop");
        addedValuesTypeOfWork.put("R.string.main_activity_types_for_lease", "Verhuur");
        //werkbonstatus
        addedValuesCyrebexStatus.put("R.string.cyrebex_adapter_status_value_bewaard", "Bewaard");
        addedValuesCyrebexStatus.put("R.string.cyrebex_adapter_status_value_klaargezet", "Klaargezet");
        addedValuesCyrebexStatus.put("R.string.cyrebex_adapter_status_value_verzonden", "Verzonden");

        //geschiedenis header
        mapCyrebexColumn.put("tableWorkdatetime", "work.`workDate` || ' ' || work.`workTime`");
        mapCyrebexColumn.put("tableExternProject", "work.externProjectNr");
        mapCyrebexColumn.put("tableProject", "work.projectNr");
        mapCyrebexColumn.put("tableType", "work.typeOfWork");
        mapCyrebexColumn.put("Comment", "work.comment");
        mapCyrebexColumn.put("tableWorkorderNo", "work.workorderno");
        mapCyrebexColumn.put("tableWorkDescription", "work.workDescription");
        mapCyrebexColumn.put("tableInternalWorkDescription", "work.InternalWorkDescription");
        mapCyrebexColumn.put("tableOrderNr", "work.orderNr");
        mapCyrebexColumn.put("tableCompleted", "work.workcompleted");
        mapCyrebexColumn.put("tableNaam", "klant.naam");
        mapCyrebexColumn.put("tablePlaats", "klant.plaats");
        mapCyrebexColumn.put("tableWorktime", "work.workTime");
        mapCyrebexColumn.put("tableWorkdate", "work.workDate");
        mapCyrebexColumn.put("tableWorkEndtime", "work.workEndTime");
        mapCyrebexColumn.put("tableWorkEnddate", "work.workEndDate");
        mapCyrebexColumn.put("tableStatus", "work.status");
        mapCyrebexColumn.put("tableContactpersoon", "klant.contactpersoon");
        mapCyrebexColumn.put("tableDebtorNr", "klant.debtorno");
        mapCyrebexColumn.put("tableEmail", "klant.email");
        mapCyrebexColumn.put("tableWerkbonemail", "klant.mailto");
        mapCyrebexColumn.put("tableOpmerking", "klant.opmerking");
        mapCyrebexColumn.put("tablePostcode", "klant.postcode");
        mapCyrebexColumn.put("tableStraat", "klant.staat");
        mapCyrebexColumn.put("tableHuisnummer", "klant.straatnr");
        mapCyrebexColumn.put("tableTelefoon", "klant.telefoon");
        mapCyrebexColumn.put("tableContactpersoonFactuur", "opdrachtgever.contactpersoon");
        mapCyrebexColumn.put("tableDebtorNrFactuur", "opdrachtgever.debtorno");
        mapCyrebexColumn.put("tableEmailFactuur", "opdrachtgever.email");
        mapCyrebexColumn.put("tableWerkbonemailFactuur", "opdrachtgever.mailto");
        mapCyrebexColumn.put("tableNaamFactuur", "opdrachtgever.naam");
        mapCyrebexColumn.put("tableOpmerkingFactuur", "opdrachtgever.opmerking");
        mapCyrebexColumn.put("tablePlaatsFactuur", "opdrachtgever.plaats");
        mapCyrebexColumn.put("tablePostcodeFactuur", "opdrachtgever.postcode");
        mapCyrebexColumn.put("tableStraatFactuur", "opdrachtgever.staat");
        mapCyrebexColumn.put("tableHuisnummerFactuur", "opdrachtgever.straatnr");
        mapCyrebexColumn.put("tableTelefoonFactuur", "opdrachtgever.telefoon");
        mapCyrebexColumn.put("tableWorkResources", "work.WorkResources");
        mapCyrebexColumn.put("tableWorkObjects", "work.WorkObject");

        mapCyrebexColumn.put("tableWorkJobNr", "work.jobNr");
        mapCyrebexColumn.put("tableWorkProjectName", "work.projectName");
        mapCyrebexColumn.put("tableWorkProjectDescription", "work.projectDescription");
        mapCyrebexColumn.put("tablePriorityCode", "work.priorityCode");
        mapCyrebexColumn.put("tablePriorityMessage", "work.priorityMessage");

        mapCyrebexColumn.put("workstatus", "work.WorkStatus");

    }

    /**
     * Direct key-to-label lookup; for example R.string.main_activity_payment_methods_paid_by_pin
     * gives "pin betaling", while an unknown or null key gives the empty string. The other two
     * getCorr methods work the same way on their own tables.
     */
    public static String getCorrValuesBetaaling(String key) {
        if (addedValuesBetaaling.containsKey(key)) {
            return addedValuesBetaaling.get(key);
        }
        return "";
    }

    public static String getCorrValuesTypeOfWork(String key) {
        if (addedValuesTypeOfWork.containsKey(key)) {
            return addedValuesTypeOfWork.get(key);
        }
        return "";
    }

    public static String getCorrValuesWerkbonstatus(String key) {
        if (addedValuesCyrebexStatus.containsKey(key)) {
            return addedValuesCyrebexStatus.get(key);
        }
        return "";
    }

    /**
     * Matches by exact, case-sensitive equality: containsValue first rejects labels that are not
     * present, then the entry scan returns the first key carrying that label. The labels here are
     * all distinct, so "Storing" always yields R.string.main_activity_types_malfunction, while
     * "storing" yields the empty string.
     */
    public static String getOrigValuesTypeOfWork(String value) {
        if (addedValuesTypeOfWork.containsValue(value)) {
            for (Map.Entry<String, String> entry : addedValuesTypeOfWork.entrySet()) {
                if (entry.getValue().equals(value)) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }

    /**
     * These getters return the live static maps rather than copies, so a caller that modifies one
     * changes what every later getCorr and getOrigValues call sees.
     */
    public static Map<String, String> getAllValuesTypeOfWork() {
        return addedValuesTypeOfWork;
    }

    public static Map<String, String> getAllValuesBetaaling() {
        return addedValuesBetaaling;
    }
    public static Map<String, String> getAllValuesCyrebexStatus() {
        return addedValuesCyrebexStatus;
    }

    /**
     * Same scan over the status table; for example "Verzonden" yields
     * R.string.cyrebex_adapter_status_value_verzonden.
     */
    public static String getOrigValuesStatusCyrebex(String value) {
        if (addedValuesCyrebexStatus.containsValue(value)) {
            for (Map.Entry<String, String> entry : addedValuesCyrebexStatus.entrySet()) {
                if (entry.getValue().equals(value)) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }

    /**
     * Registers an entry that getResNmFmResValTypeOfWork reads back, and a repeated keyname
     * replaces the earlier value. The two add methods below do the same for payment methods and
     * statuses.
     */
    public static void addTypeOfWork (String keyname, String typeOfWork) {
        mapTypeOfWork.put(keyname, typeOfWork);
    }

    public static void addBetaalingMethod (String keyname, String paymentMethod) {
        mapBetaalingmethods.put(keyname, paymentMethod);
    }

    public static void addWerkbonstatus (String keyname, String status) {
        mapWerkbonstatus.put(keyname, status);
    }

    /**
     * Although the parameter is named value, it is used as the key that was given to
     * addTypeOfWork; the stored string comes back, or the empty string if nothing was registered
     * under it.
     */
    public static String getResNmFmResValTypeOfWork(String value) {
        if (mapTypeOfWork.containsKey(value)) {
            return mapTypeOfWork.get(value);
        }
        return "";
    }

    public static String getResNmFmResValBetaalingmethod(String value) {
        if (mapBetaalingmethods.containsKey(value)) {
            return mapBetaalingmethods.get(value);
        }
        return "";
    }

    public static String getResNmFmResValWerkbonstatus(String value) {
        if (mapWerkbonstatus.containsKey(value)) {
            return mapWerkbonstatus.get(value);
        }
        return "";
    }

    /**
     * Replaces the whole runtime type table with a single entry. For manualString "X" the map
     * becomes just R.string.manualX -> X, so every type registered earlier through addTypeOfWork
     * is gone, and the live map is returned.
     */
    public static Map<String, String> manualAddTypeOfWork(String manualString) {
        mapTypeOfWork.clear();
        mapTypeOfWork.put("R.string.manual" + manualString, manualString);
        return mapTypeOfWork;
    }

    /**
     * For example "klant.naam" returns tableNaam and "work.WorkStatus" returns workstatus;
     * comparison is exact, so "work.workstatus" or added spaces return the empty string.
     */
    public static String getOrigValuesGeschedenisHeader(String column) {
        // Reverse lookup: header key for a column expression
        if (mapCyrebexColumn.containsValue(column)) {
            for (Map.Entry<String, String> entry : mapCyrebexColumn.entrySet()) {
                if (entry.getValue().equals(column)) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }


}
