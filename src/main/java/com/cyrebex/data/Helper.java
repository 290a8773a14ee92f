/*
 * Keeps the app's settings, session values, timer state and cached reference lists in Android
 * SharedPreferences, exposed as static get and set methods, most of which take a Context. Most
 * values sit in the WBASHARED file, while timer, break and timer-employee state sit in
 * TIMERSHARED, and the worksheet, timesheet date, ad hoc filters and worksheet-without-id flags
 * each have a file of their own. Reference lists come in as ready-made JSON strings through the
 * setters and are parsed with Gson on each read, so a getter returns newly built objects, and most
 * list getters fall back to an empty list on missing or unparseable data. Many keys are built by
 * joining a base key with an id, position, instance or administration suffix, so a writer and a
 * reader must build the same suffix to find each other's data. Work types and tablet settings are
 * chosen per active administration through MainActivity.helper, and hour-type filtering and the
 * default skill both read the stored skills list.
 */
package com.cyrebex.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.custom.CustomForm;
import com.cyrebex.objects.Employee;
import com.cyrebex.objects.Field;
import com.cyrebex.objects.Flow;
import com.cyrebex.objects.History;
import com.cyrebex.objects.HourType;
import com.cyrebex.objects.Material;
import com.cyrebex.objects.MaterialType;
import com.cyrebex.objects.PaymentMethod;
import com.cyrebex.objects.Priority;
import com.cyrebex.objects.Project;
import com.cyrebex.objects.Schedule;
import com.cyrebex.objects.ShadowEmployee;
import com.cyrebex.objects.Skill;
import com.cyrebex.objects.Snippet;
import com.cyrebex.objects.Solution;
import com.cyrebex.objects.TemporaryWorkStatus;
import com.cyrebex.objects.TimeSheetDate;
import com.cyrebex.objects.TransactionType;
import com.cyrebex.objects.VAT;
import com.cyrebex.objects.Warehouse;
import com.cyrebex.objects.WorkStatus;
import com.cyrebex.objects.WorkType;
import com.cyrebex.objects.Worker;
import com.cyrebex.objects.Worksheet;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chalup.microorm.MicroOrm;

/**
 * Holds only static methods and key constants and caches nothing itself. Each getter goes back to
 * SharedPreferences and, for JSON values, parses again. It returns new objects that a caller may
 * change freely, and storage stays as it was until a setter writes those objects back.
 */
public class Helper {

    /**
     * The key names below are public, non-final static Strings. Several also serve as preference
     * file names (WBASHARED, TIMERSHARED, timesheet, adHocFilter, WORKORDERWITHOUTID), and many
     * are joined with an id, position or administration suffix. Renaming or reassigning one leaves
     * data stored under the old text unreachable.
     */
    public static String workorder_has_changed = "workorder_has_changed";
    /**
     * Suffix appended after the caller's id in getSelectedTimer and setSelectedTimer. It lives in
     * WBASHARED, so clearTimers, which empties TIMERSHARED, leaves the selection in place.
     */
    public static String selected_timer = "selected_timer";

    public static String password = "password";
    public static String username = "username";
    /**
     * Private, so the magic link value can only be reached through getMagicLink and setMagicLink.
     */
    private static String magicLink = "magiclink";
    /**
     * Base for timer start keys in TIMERSHARED: id + timer for the plain timer and id + timer +
     * position for positioned ones. For example, id "A" with position 2 gives the key "Atimer2".
     */
    public static String timer = "timer";
    public static String breakTimer = "breakTimer";
    /**
     * Suffix for the per-id JSON list of BreakTime entries, which addToBreakList grows and
     * clearBreakTimerList removes.
     */
    public static String breakTimeList = "breakTimeList";
    /**
     * Holds the rounding interval in minutes that roundCalendarsByInterval reads; it reads as 1
     * when never set.
     */
    public static String timeInterval = "timeInterval";
    public static String ignoretimer = "ignoretimer";
    /**
     * Main preferences file name. WBASHARED + "worksheet" names a second file that holds only the
     * current worksheet JSON.
     */
    public static String WBASHARED = "WBASHARED";
    /**
     * Preferences file for timer starts, breaks, break lists, timer skills and timer employees;
     * clearTimers empties it for all ids at once.
     */
    public static String TIMERSHARED = "TIMERSHARED";
    public static String hour_schedules = "hour_schedules";
    public static String hour_settings = "hour_settings";
    public static String projects = "projects";
    public static String objects = "objects";
    public static String employees = "employees";
    public static String hourtypes = "hourtypes";
    public static String worktypes = "worktypes";
    public static String breakTimeActive = "breakTimeActive";
    /**
     * Suffix for the per-id accumulated break total, which setBreak stores as a decimal string.
     */
    public static String breakTime = "breakTime";
    public static String timerEmployees = "timerEmployees";
    /**
     * Used as a file name; each worksheet flag inside it is keyed "worksheet_" + id.
     */
    public static String WORKORDERWITHOUTID = "WORKORDERWITHOUTID";
    public static String hourIntroShown = "hourIntroShown";
    public static String invoiceIntroShown = "invoiceIntroShown";
    public static String projectFilterValues = "projectFilterValues";
    public static String objectFilterValues = "objectFilterValues";
    /**
     * Used as a file name that holds the single TimeSheetDateObj entry.
     */
    public static String timesheet = "timesheet";
    public static String timesheetsDate = "timesheetsDate";
    public static String useNewAgenda = "useNewAgenda";
    /**
     * Used as a file name for the ad hoc filter flags and radius, kept apart from WBASHARED.
     */
    public static String adHocFilter = "adHocFilter";
    public static String adhoc_filter_client = "adhoc_filter_client";
    public static String adhoc_filter_object = "adhoc_filter_object";
    public static String adhoc_filter_project = "adhoc_filter_project";
    public static String adhoc_filter_workorders = "adhoc_filter_workorders";
    public static String adhoc_filter_radius = "adhoc_filter_radius";
    public static String updateMultiAdminDialogShown = "updateMultiAdminDialogShown";

    public static String werkGereedPredefind = "werkGereedPredefind";
    public static String forms = "forms";
    public static String formsenabled = "formsenabled";
    public static String shadowEmployees = "shadowEmployees";
    public static String materials = "materials";
    public static String materialTypes = "materialTypes";
    public static String transactionTypes = "transactionTypes";
    public static String paymentmethods = "PaymentMethods";
    public static String employeeEmail = "employeeEmail";
    /**
     * Key for the JSON list of TemporaryWorkStatus entries. addOfflineWorkstatus appends to it,
     * and no method in this class removes entries from it.
     */
    public static String temp_workstatus_list = "temp_workstatus_list";
    public static String object_to_form_title = "object_to_form_title";
    public static String workstatus = "workstatus";
    /**
     * Base of per-worksheet, per-index markers built as
     * workstatusWorkflowChanged_<worksheetId>_<changeIndex>.
     */
    public static String workstatusWorkflowChanged = "workstatusWorkflowChanged";
    /**
     * Serves both as a plain key for the global last sync time and as the base of per-instance,
     * per-id keys of the form syncTime_<instance>_<id>.
     */
    public static String syncTime = "syncTime";
    /**
     * Base key for the tablet settings JSON; a separate copy per administration is kept under
     * tabletsettings_<id>.
     */
    public static String tabletsettings = "tabletsettings";
    /**
     * The six location keys starting here are used bare by the unscoped timer location methods.
     * The ById variants append the id directly, with no separator.
     */
    public static String start_location_from_timer_long = "start_location_from_timer_long";
    public static String start_location_from_timer_lat = "start_location_from_timer_lat";
    public static String stop_location_from_timer_long = "stop_location_from_timer_long";
    public static String stop_location_from_timer_lat = "stop_location_from_timer_lat";
    public static String start_location_from_timer_address = "start_location_from_timer_address";
    public static String stop_location_from_timer_address = "stop_location_from_timer_address";
    /**
     * Key for a JSON object of string overrides, which getCustomField reads before it falls back
     * to string resources.
     */
    public static String customfields = "customfields";
    public static String fields = "fields";
    public static String showvideo = "showvideo";
    public static String warehouse_filter_code = "warehouseFilterCode";
    public static String pdfPreview = "pdfPreview";
    /**
     * Key for a JSON map from an id to a contact person name, kept up to date by
     * setContactPersonName.
     */
    public static String mapKeepContactName = "mapkeepcontactname";
    /**
     * Key for a JSON map from administration id to a work status value, kept up to date by
     * setWorkStatusValue.
     */
    public static String mapWorkWorkGereed = "mapworkworkgereed";
    public static String testoDevice = "testoDevice";
    public static String useProjectClient = "useProjectClient";
    public static String useProjectCustomer = "useProjectCustomer";
    /**
     * Holds the employee number and name, joined with an underscore by setLoggedInWorker.
     */
    public static String loggedInWorker = "loggedInWorker";


    /**
     * Reads the key field introShown, which is declared further down. Static initializers finish
     * during class initialization, before any static method runs, so the late declaration does not
     * matter for this call. Returns false until setIntroShown has run.
     */
    public static boolean introShown(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getBoolean(introShown, false);
    }

    public static void setIntroShown(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        // commit() writes to disk before it returns and blocks the calling thread. The apply()
        // used in other methods updates the in-memory copy at once and writes in the background,
        // so reads through SharedPreferences see both kinds of change immediately.
        prefs.edit().putBoolean(introShown, true).commit();
    }

    /**
     * Declared after the methods that use it. Java allows this because those uses sit in method
     * bodies, not in field initializers.
     */
    public static String introShown = "introShown";

    /**
     * Stays false until setUpdateMultiAdminDialogShown runs; no method in this class resets it.
     */
    public static boolean isUpdateMultiAdminDialogShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getBoolean(updateMultiAdminDialogShown, false);
    }
    public static void setUpdateMultiAdminDialogShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(updateMultiAdminDialogShown, true).commit();
    }

    /**
     * Parses the stored JSON object into a new map on each call. A never-written key makes Gson
     * return null, which is replaced by an empty map. Malformed JSON is not caught here and
     * reaches the caller as a Gson exception.
     */
    public static HashMap<String, String> getObjectFilterValues(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        HashMap<String, String> objectFilterValuesHashMap = new Gson().fromJson(prefs.getString(objectFilterValues, ""), new TypeToken<HashMap<String, String>>(){}.getType());
        if(objectFilterValuesHashMap == null)
            objectFilterValuesHashMap = new HashMap<>();

        return objectFilterValuesHashMap;
    }

    /**
     * Counts entries by parsing the whole stored map again; returns 0 when nothing has been
     * stored.
     */
    public static int getObjectFilterValueCount(Context context) {
        return getObjectFilterValues(context).size();
    }

    /**
     * Read-modify-write on the whole map. A non-empty value sets or overwrites the entry for
     * description, while a null or empty value removes it; for example, ("Area", "") deletes
     * "Area". The full map is then committed and returned, so the caller gets exactly the state
     * just written.
     */
    public static HashMap<String, String> setObjectFilterValue(Context context, String description, String value) {
        HashMap<String, String> objectFilterValuesHashMap = getObjectFilterValues(context);

        if(value != null && !value.isEmpty()) {
            objectFilterValuesHashMap.put(description, value);
        } else {
            objectFilterValuesHashMap.remove(description);
        }

        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(objectFilterValues, new Gson().toJson(objectFilterValuesHashMap)).commit();

        return objectFilterValuesHashMap;
    }

    /**
     * Same scheme as getObjectFilterValues but under the projectFilterValues key, so project and
     * object filters are stored apart. Unlike object filters, clearOtherSharedPrefs does not
     * remove these.
     */
    public static HashMap<String, String> getProjectFilterValues(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        HashMap<String, String> projectFilterValuesHashMap = new Gson().fromJson(prefs.getString(projectFilterValues, ""), new TypeToken<HashMap<String, String>>(){}.getType());
        if(projectFilterValuesHashMap == null)
            projectFilterValuesHashMap = new HashMap<>();

        return projectFilterValuesHashMap;
    }

    public static int getProjectFilterValueCount(Context context) {
        return getProjectFilterValues(context).size();
    }

    /**
     * Mirror of setObjectFilterValue for project filters. A null or empty value removes the entry,
     * any other value replaces it, and the whole map is committed before it is returned.
     */
    public static HashMap<String, String> setProjectFilterValue(Context context, String description, String value) {
        HashMap<String, String> projectFilterValuesHashMap = getProjectFilterValues(context);

        if(value != null && !value.isEmpty()) {
            projectFilterValuesHashMap.put(description, value);
        } else {
            projectFilterValuesHashMap.remove(description);
        }

        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(projectFilterValues, new Gson().toJson(projectFilterValuesHashMap)).commit();

        return projectFilterValuesHashMap;
    }

    /**
     * False until setInvoiceTutorialFinished has run once; no method here sets it back.
     */
    public static boolean isInvoiceTutorialFinished(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getBoolean(invoiceIntroShown, false);
    }

    public static void setInvoiceTutorialFinished(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(invoiceIntroShown, true).commit();
    }

    /**
     * False until setHourTutorialFinished has run; like the invoice flag, nothing here resets it.
     */
    public static boolean isHourTutorialFinished(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getBoolean(hourIntroShown, false);
    }

    public static void setHourTutorialFinished(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(hourIntroShown, true).commit();
    }

    /**
     * Getter and setter in one: -1 means read only, and any other value, even 0 or a negative, is
     * committed first. Returns the stored interval, or 1 when never set. For example,
     * timeInterval(ctx, 15) stores and returns 15, and a later timeInterval(ctx, -1) also returns
     * 15.
     */
    public static int timeInterval(Context context, int interval){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);

        if(interval != -1)
            prefs.edit().putInt(timeInterval, interval).commit();

        return prefs.getInt(timeInterval, 1);
    }

    /**
     * Getter and setter in one. A non-empty argument is stored with apply and then read back,
     * while an empty argument only reads. When nothing was stored, the localized select_workstatus
     * string is returned instead of an empty value. The argument must be non-null because equals
     * is called on it.
     */
    public static String predefindWorkGereed(Context context, String workGereed){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);

        if(!workGereed.equals(""))
            prefs.edit().putString(werkGereedPredefind, workGereed).apply();

        return prefs.getString(werkGereedPredefind, context.getString(R.string.select_workstatus));
    }

    /**
     * Same combined pattern for the chosen device name under testoDevice, defaulting to the
     * select_testo_device string; a null argument throws at equals.
     */
    public static String testoDeviceType(Context context, String deviceName){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);

        if(!deviceName.equals(""))
            prefs.edit().putString(testoDevice, deviceName).apply();

        return prefs.getString(testoDevice, context.getString(R.string.select_testo_device));
    }

    /**
     * Blanks the worksheet entry rather than removing it, so worksheet(context, null) then parses
     * empty text and returns null.
     */
    public static void clearWorksheet(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED + "worksheet", Context.MODE_PRIVATE);
        prefs.edit().putString("worksheet", "").commit();
    }
    /**
     * Empties the entire TIMERSHARED file: timers, positioned timers, break timers, break totals
     * and lists, timer skills, timer employees and break-active flags for every id. Selected timer
     * indices and timer locations live in WBASHARED and are kept.
     */
    public static void clearTimers(Context context){
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    /**
     * Removes only the shadow employees and object filter values from WBASHARED. Each removal uses
     * its own editor and apply, so both are visible in memory at once and reach disk in the
     * background.
     */
    public static void clearOtherSharedPrefs(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().remove(shadowEmployees).apply();
        prefs.edit().remove(objectFilterValues).apply();
    }

    /**
     * Serializes the TimeSheetDate with Gson into the timesheet file under TimeSheetDateObj,
     * replacing any earlier value, and saves it with apply.
     */
    public static void setTimesheetDate(Context context, TimeSheetDate date){
        SharedPreferences prefs = context.getSharedPreferences(Helper.timesheet, Context.MODE_PRIVATE);
        if(!date.equals("")) {
            Gson gson = new Gson();
            String obj = gson.toJson(date);
            prefs.edit().putString("TimeSheetDateObj", obj).apply();
        }
    }

    /**
     * Returns null both when nothing is stored, since Gson yields null for empty text, and when
     * parsing fails. Failures are recorded in Crashlytics and logged, but are not thrown to the
     * caller.
     */
    public static TimeSheetDate getTimesheetDate(Context context){
        SharedPreferences prefs = context.getSharedPreferences(Helper.timesheet, Context.MODE_PRIVATE);
        Gson gson = new Gson();

        String obj = prefs.getString("TimeSheetDateObj", "");

        TimeSheetDate tsDate = null;

        try {
            tsDate = gson.fromJson(obj, TimeSheetDate.class);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("TimesheetDate Error", String.valueOf(e.getMessage()));
        }
        return tsDate;
    }

    /**
     * Removes the entry, so getTimesheetDate returns null afterwards.
     */
    public static void clearTimesheetDate(Context context){
        SharedPreferences prefs = context.getSharedPreferences(Helper.timesheet, Context.MODE_PRIVATE);
        prefs.edit().remove("TimeSheetDateObj").apply();
    }

    /**
     * Getter and setter in one for the single current worksheet. A non-null argument is committed
     * first, then the stored JSON is parsed, so the result is a new object with the saved content,
     * not the argument itself. Passing null only reads, and returns null when nothing or an empty
     * string is stored. Malformed JSON is not caught.
     */
    public static Worksheet worksheet(Context context, Worksheet ws){
        Gson gson = new Gson();
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED + "worksheet", Context.MODE_PRIVATE);

        if(ws != null)
            prefs.edit().putString("worksheet", gson.toJson(ws)).commit();

        return gson.fromJson(prefs.getString("worksheet", ""), new TypeToken<Worksheet>(){}.getType());
    }

    /**
     * The current moment as "yyyy-MM-dd HH:mm:ss" (Gregorian calendar, device time zone).
     */
    public static String nowGregorianString() {
        // Locale.US keeps digits and separators in ASCII whatever the device language, so the text
        // stays machine-readable.
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.GregorianCalendar().getTime());
    }

    /**
     * Builds "dd-MM-yyyy HH:mm" by hand from the device clock in the default time zone,
     * zero-padding values below 10. For example, day 5, MONTH field 2, hour 9 and minute 7 give
     * "05-03-", then the year, then " 09:07". Unlike nowGregorianString, this has no seconds and
     * puts the day first.
     */
    public static String getDateTimeFormatted()
    {
        // Every field is read from this one Calendar, so all parts describe the same moment even
        // if the minute changes while the string is built.
        Calendar calendar = Calendar.getInstance();
        String datePattern = "";

        if(calendar.get(Calendar.DAY_OF_MONTH) < 10)
            datePattern = datePattern + "0" + calendar.get(Calendar.DAY_OF_MONTH);
        else
            datePattern = datePattern + calendar.get(Calendar.DAY_OF_MONTH);

        datePattern = datePattern + "-";

        // Calendar.MONTH counts from 0, so the +1 is needed both in the padding test and in the
        // printed value; January is 0 and prints as "01".
        if(calendar.get(Calendar.MONTH) + 1 < 10)
            datePattern = datePattern + "0" + (calendar.get(Calendar.MONTH) + 1);
        else
            datePattern = datePattern + (calendar.get(Calendar.MONTH) + 1);

        datePattern = datePattern + "-";
        datePattern = datePattern + calendar.get(Calendar.YEAR);

        datePattern = datePattern + " ";

        if(calendar.get(Calendar.HOUR_OF_DAY) < 10)
            datePattern = datePattern + "0" + calendar.get(Calendar.HOUR_OF_DAY);
        else
            datePattern = datePattern + calendar.get(Calendar.HOUR_OF_DAY);

        datePattern = datePattern + ":";

        if(calendar.get(Calendar.MINUTE) < 10)
            datePattern = datePattern + "0" + calendar.get(Calendar.MINUTE);
        else
            datePattern = datePattern + calendar.get(Calendar.MINUTE);

        return datePattern;
    }



    /**
     * Defaults to true, so the new agenda is used until setUseNewAgenda(context, false) is called.
     */
    public static boolean useNewAgenda(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getBoolean(useNewAgenda, true);
    }

    public static void setUseNewAgenda(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(useNewAgenda, value).commit();
    }

    /**
     * The ad hoc filter flags and radius live in the adHocFilter file, so clearAdhocFilterDate can
     * reset them without touching WBASHARED.
     */
    public static void setAdhocClientFilter(Context context, boolean value){
        SharedPreferences prefs = context.getSharedPreferences(adHocFilter, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(adhoc_filter_client, value).commit();
    }

    public static void setAdhocObjectFilter(Context context, boolean value){
        SharedPreferences prefs = context.getSharedPreferences(adHocFilter, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(adhoc_filter_object, value).commit();
    }

    public static void setAdhocProjectFilter(Context context, boolean value){
        SharedPreferences prefs = context.getSharedPreferences(adHocFilter, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(adhoc_filter_project, value).commit();
    }

    public static void setAdhocWorkorderFilter(Context context, boolean value){
        SharedPreferences prefs = context.getSharedPreferences(adHocFilter, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(adhoc_filter_workorders, value).commit();
    }

    /**
     * The radius is kept as text. getAdhocRadiusFilter returns an empty string when it was never
     * set or has been cleared, and any numeric parsing is left to the caller.
     */
    public static void setAdhocRadiusFilter(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(adHocFilter, Context.MODE_PRIVATE);
        prefs.edit().putString(adhoc_filter_radius, value).commit();
    }

    /**
     * Each ad hoc flag reads false when it was never set or after clearAdhocFilterDate.
     */
    public static boolean getAdhocClientFilter(Context context){
        SharedPreferences prefs = context.getSharedPreferences(adHocFilter, Context.MODE_PRIVATE);
        return prefs.getBoolean(adhoc_filter_client, false);
    }

    public static boolean getAdhocObjectFilter(Context context){
        SharedPreferences prefs = context.getSharedPreferences(adHocFilter, Context.MODE_PRIVATE);
        return prefs.getBoolean(adhoc_filter_object, false);
    }

    public static boolean getAdhocProjectFilter(Context context){
        SharedPreferences prefs = context.getSharedPreferences(adHocFilter, Context.MODE_PRIVATE);
        return prefs.getBoolean(adhoc_filter_project, false);
    }

    public static boolean getAdhocWorkorderFilter(Context context){
        SharedPreferences prefs = context.getSharedPreferences(adHocFilter, Context.MODE_PRIVATE);
        return prefs.getBoolean(adhoc_filter_workorders, false);
    }

    public static String getAdhocRadiusFilter(Context context){
        SharedPreferences prefs = context.getSharedPreferences(adHocFilter, Context.MODE_PRIVATE);
        return prefs.getString(adhoc_filter_radius, "");
    }

    /**
     * Removes each filter key and then clears the whole adHocFilter file, after which every ad hoc
     * getter above returns its default.
     */
    public static void clearAdhocFilterDate(Context context){
        SharedPreferences prefs = context.getSharedPreferences(adHocFilter, Context.MODE_PRIVATE);
        prefs.edit().remove(adhoc_filter_client).apply();
        prefs.edit().remove(adhoc_filter_object).apply();
        prefs.edit().remove(adhoc_filter_project).apply();
        prefs.edit().remove(adhoc_filter_workorders).apply();
        prefs.edit().remove(adhoc_filter_radius).apply();
        prefs.edit().clear().apply();
    }

    /**
     * Returns an empty string when no username has been stored.
     */
    public static String getUsername(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(username, "");
    }

    public static void setUsername(Context c, String u){
        SharedPreferences prefs = c.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(username, u).commit();
    }

    private static String zoomSize = "ZoomTextSize";

    /**
     * Returns -1 when no zoom size was ever stored; setZoomTextSize also turns anything below -1
     * into -1.
     */
    public static float getZoomTextSize(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getFloat(zoomSize, -1);
    }

    public static void setZoomTextSize(Context c, float zoom){
        SharedPreferences prefs = c.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);

        // Clamps values below -1 up to -1: -3.5 is stored as -1, while -1, -0.5 and larger values
        // are stored unchanged.
        if(zoom < -1){
            zoom = -1;
        }

        prefs.edit().putFloat(zoomSize, zoom).commit();
    }

    /**
     * Key is id + selected_timer in WBASHARED; returns -1 when no timer was selected for that id.
     */
    public static int getSelectedTimer(Context context, String id){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getInt(id + selected_timer, -1);
    }

    public static void setSelectedTimer(Context c, int selectedTimer, String id){
        SharedPreferences prefs = c.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putInt(id + selected_timer, selectedTimer).commit();
    }

    /**
     * Returns the value as saved by setPassword, or an empty string when none exists.
     */
    public static String getPassword(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(password, "");
    }

    public static void setPassword(Context c, String p){
        SharedPreferences prefs = c.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(password, p).commit();
    }

    /**
     * Returns an empty string when no link has been saved.
     */
    public static String getMagicLink(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(magicLink, "");
    }

    public static void setMagicLink(Context c, String p){
        SharedPreferences prefs = c.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(magicLink, p).commit();
    }

    /**
     * False until setIgnoreTimer(c, true). The null branches of setTimer, setTimerSkill and
     * setBreakTimer set it back to false.
     */
    public static boolean shouldIgnoreTimer(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getBoolean(ignoretimer, false);
    }

    public static void setIgnoreTimer(Context c, boolean ignore){
        SharedPreferences prefs = c.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(ignoretimer, ignore).commit();
    }

    /**
     * Snaps both calendars in place to the nearest multiple of the stored minute interval. Seconds
     * and milliseconds are zeroed, then each minute value is rounded down when its remainder is at
     * most half the interval and up otherwise. With interval 15 (half 7): 14:37 has remainder 7
     * and drops to 14:30, and 14:38 has remainder 8 and moves up by 7 to 14:45. Rounding is within
     * the hour, so intervals that do not divide 60 restart at each full hour.
     */
    public static void roundCalendarsByInterval(Context context, Calendar startCalendar, Calendar stopCalendar){
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);

        stopCalendar.set(Calendar.SECOND, 0);
        stopCalendar.set(Calendar.MILLISECOND, 0);

        // Needs a stored interval of at least 1, because an interval of 0 makes the modulo below
        // throw ArithmeticException.
        int interval = Helper.timeInterval(context, -1);
        int mod = stopCalendar.get(Calendar.MINUTE) % interval;
        // Integer division, so for interval 5 half is 2: remainders 0 to 2 round down and 3 to 4
        // round up. For interval 1 every remainder is 0 and nothing moves.
        int half = interval / 2;
        int modMinutes = 0;

        // Ties round down: with interval 10, a remainder of 5 equals half, so the time moves back
        // 5 minutes rather than forward.
        if(mod <= half)
            modMinutes = mod * -1;
        else
            modMinutes = (interval - mod);

        // Calendar.add carries over into the hour and the day, so 23:58 with interval 5 becomes
        // 00:00 of the next day.
        stopCalendar.add(Calendar.MINUTE, modMinutes);

        // The start is rounded with the same half value and rule as the stop, so both ends move in
        // the same way.
        mod = startCalendar.get(Calendar.MINUTE) % interval;

        if(mod <= half)
            modMinutes = mod * -1;
        else
            modMinutes = (interval - mod);

        startCalendar.add(Calendar.MINUTE, modMinutes);

        // When both ends round to the same minute, the stop is pushed one full interval later so
        // the span is not zero. For example, with interval 15, start 10:01 and stop 10:05 both
        // become 10:00, and the stop then becomes 10:15. With interval 1 there is no push. equals
        // compares the instant and calendar settings such as the time zone.
        if(startCalendar.equals(stopCalendar) && interval > 1)
            stopCalendar.add(Calendar.MINUTE, interval);
    }

    /**
     * Reads the timer stored with an empty id, which is the bare timer key.
     */
    public static Calendar getTimer(Context context){
        return getTimer(context, "");
    }

    /**
     * Gson's built-in Calendar adapter keeps only year, month, day, hour, minute and second. The
     * returned calendar is therefore a new GregorianCalendar in the default time zone with zero
     * milliseconds. Returns null when nothing is stored for this id.
     */
    public static Calendar getTimer(Context context, String id){
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        Type type = new TypeToken<Calendar>(){}.getType();
        return new Gson().fromJson(prefs.getString(id + timer, ""), type);
    }

    /**
     * Same as getTimer(context, id), but for the timer saved at a position under id + timer +
     * position, so each position of one id is its own entry.
     */
    public static Calendar getTimer(Context context, String id, int position){
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        Type type = new TypeToken<Calendar>(){}.getType();
        return new Gson().fromJson(prefs.getString(id + timer + position, ""), type);
    }

    public static String timerSkill = "timerSkill";
    /**
     * A non-null skill code is committed under id + timerSkill in TIMERSHARED and read back by
     * getTimerSkill. A null code resets the ignore-timer flag in WBASHARED to false.
     */
    public static void setTimerSkill(Context c, String skillCode, String id) {
        SharedPreferences prefs = c.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);

        if (skillCode != null) {
            prefs.edit().putString(id + timerSkill, skillCode).commit();
        } else {
            setIgnoreTimer(c, false);
            prefs.edit().putString(timerSkill, "").commit();
        }
    }

    /**
     * Returns an empty string when no skill was stored for this id. clearTimers is the only method
     * here that removes these entries.
     */
    public static String getTimerSkill(Context c, String id) {
        SharedPreferences prefs = c.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        return prefs.getString(id + timerSkill, "");
    }

    /**
     * Removes only the plain timer for this id. Positioned timers need the position overload, and
     * break state has its own clear methods.
     */
    public static void clearTimer(Context context, String id){
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        prefs.edit().remove(id + timer).apply();
    }

    public static void clearTimer(Context context, String id, int position){
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        prefs.edit().remove(id + timer  + position).apply();
    }

    /**
     * Stores under the bare timer key by passing an empty id, matching getTimer(context).
     */
    public static void setTimer(Context c, Calendar startCalendar){
        setTimer(c, startCalendar, "");
    }

    /**
     * A non-null start is serialized and committed under id + timer; a null start resets the
     * ignore-timer flag to false.
     */
    public static void setTimer(Context c, Calendar startCalendar, String id){
        SharedPreferences prefs = c.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        if(startCalendar != null){
            prefs.edit().putString(id + timer, new Gson().toJson(startCalendar)).commit();
        } else {
            setIgnoreTimer(c, false);
            prefs.edit().putString(timer, "").commit();
        }
    }
    /**
     * Positioned variant that stores the start under id + timer + position. For example, id "7"
     * with position 0 gives "7timer0", which is a separate entry from the plain "7timer".
     */
    public static void setTimer(Context c, Calendar startCalendar, String id, int position){
        SharedPreferences prefs = c.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        if(startCalendar != null){
            prefs.edit().putString(id + timer + position, new Gson().toJson(startCalendar)).commit();
        } else {
            setIgnoreTimer(c, false);
            prefs.edit().putString(timer, "").commit();
        }
    }

    /**
     * Parses the stored break start for this id, or returns null when none exists. When a start is
     * present, its time of day is logged at debug level.
     */
    public static Calendar getBreakTimer(Context context, String id){
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        Type type = new TypeToken<Calendar>(){}.getType();
        Calendar startCalendar = new Gson().fromJson(prefs.getString(id + breakTimer, ""), type);

        if(startCalendar != null)
            Log.d("BREAK Return: ", startCalendar.get(Calendar.HOUR_OF_DAY) + ":" + startCalendar.get(Calendar.MINUTE) + ":" + startCalendar.get(Calendar.SECOND));

        return startCalendar;
    }

    /**
     * Saves the break start under id + breakTimer with apply, where setTimer uses commit; a null
     * start resets the ignore-timer flag to false.
     */
    public static void setBreakTimer(Context c, Calendar startCalendar, String id){
        SharedPreferences prefs = c.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        if(startCalendar != null){
            Log.d("BREAK Start: ", startCalendar.get(Calendar.HOUR_OF_DAY) + ":" + startCalendar.get(Calendar.MINUTE) + ":" + startCalendar.get(Calendar.SECOND) );
            prefs.edit().putString(id  + breakTimer, new Gson().toJson(startCalendar)).apply();
        } else {
            setIgnoreTimer(c, false);
            prefs.edit().putString(breakTimer, "").apply();
        }
    }

    /**
     * The per-id TIMERSHARED state is spread over separate keys. clearTimer, clearBreakTimer,
     * clearBreakTimerList, clearBreak, clearTimerEmployees and clearBreakTimerActive each remove
     * one of them, while clearTimers removes them all for every id.
     */
    public static void clearBreakTimer(Context context, String id){
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        prefs.edit().remove(id + breakTimer).apply();
    }

    public static void clearBreakTimerList(Context context, String id){
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        prefs.edit().remove(id + breakTimeList).apply();
    }

    public static void clearBreak(Context context, String id){
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        prefs.edit().remove(id + breakTime).apply();
    }

    public static void clearTimerEmployees(Context context, String id){
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        prefs.edit().remove(id + timerEmployees).apply();
    }

    /**
     * Adds to the total rather than replacing it: the stored total for this id plus total is
     * written back as a decimal string. For example, a stored "300000" plus 120000 becomes
     * "420000". The unit is whatever callers pass, and getBreak returns it unchanged. A null total
     * throws NullPointerException when unboxed.
     */
    public static void setBreak(Context context, Long total, String id){
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        Long newTotal = getBreak(context, id) + (long)0 + total;

        if(breakTime != null){
            prefs.edit().putString(id + breakTime, Long.toString(newTotal)).commit();
        } else {
            setIgnoreTimer(context, false);
            prefs.edit().putString(breakTime, "").commit();
        }
    }

    /**
     * Returns 0 when nothing is stored or after clearBreak. Stored text that is not a whole number
     * makes Long.parseLong throw NumberFormatException.
     */
    public static long getBreak(Context context, String id){
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        String breakTimeString = prefs.getString(id + breakTime, "");

        if(!breakTimeString.equals(""))
            return Long.parseLong(breakTimeString);
        else
            return 0;
    }

    /**
     * Uses null as the default, for which Gson also returns null, so a missing list comes back as
     * a new empty list. Malformed JSON is not caught.
     */
    public static ArrayList<BreakTime> getBreakList(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);

        ArrayList<BreakTime> breakTimerList = new Gson().fromJson(prefs.getString(id + breakTimeList, null), new TypeToken<ArrayList<BreakTime>>() {}.getType());
        if(breakTimerList == null) {
            breakTimerList = new ArrayList<>();
        }

        return breakTimerList;
    }

    /**
     * Appends one BreakTime for the given start and end to this id's list and commits the whole
     * list. Entries are neither sorted nor deduplicated, so the same pair added twice is stored
     * twice.
     */
    public static void addToBreakList(Context context, Calendar startCalendar, Calendar endCalendar, String id) {
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);

        ArrayList<BreakTime> breakTimerList = new ArrayList<>();
        Gson gson = new Gson();

        if (!getBreakList(context, id).isEmpty() && getBreakList(context, id).size() > 0) {
            breakTimerList = getBreakList(context, id);
        }

        breakTimerList.add(new BreakTime(startCalendar, endCalendar));

        String json = gson.toJson(breakTimerList);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(id + breakTimeList, json);
        editor.commit();
    }

    /**
     * Returns the stored employees for this id as newly parsed objects, or an empty list when none
     * are stored.
     */
    public static ArrayList<Employee> getTimerEmployees(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);

        ArrayList<Employee> timerEmployeeList = new Gson().fromJson(prefs.getString(id + timerEmployees, null), new TypeToken<ArrayList<Employee>>() {}.getType());
        if(timerEmployeeList == null) {
            timerEmployeeList = new ArrayList<>();
        }

        return timerEmployeeList;
    }

    /**
     * Adds the employee only when the list does not already contain it, as decided by
     * Employee.equals. The whole list is then rewritten, so even an unchanged list is committed
     * again.
     */
    public static void addToTimerEmployeeList(Context context, String id, Employee employee) {
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);

        ArrayList<Employee> timerEmployeeList = new ArrayList<>();
        Gson gson = new Gson();

        if (!getTimerEmployees(context, id).isEmpty() && getTimerEmployees(context, id).size() > 0) {
            timerEmployeeList = getTimerEmployees(context, id);
        }

        if(!timerEmployeeList.contains(employee)) {
            timerEmployeeList.add(employee);
        }

        String json = gson.toJson(timerEmployeeList);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(id + timerEmployees, json);
        editor.commit();
    }

    /**
     * Removes the first element equal to employee according to Employee.equals, then commits the
     * list. Removing an employee that is not there leaves the content unchanged but still rewrites
     * it.
     */
    public static void removeFromTimerEmployeeList(Context context, String id, Employee employee) {
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);

        ArrayList<Employee> timerEmployeeList = new ArrayList<>();
        Gson gson = new Gson();

        if (!getTimerEmployees(context, id).isEmpty() && getTimerEmployees(context, id).size() > 0) {
            timerEmployeeList = getTimerEmployees(context, id);
        }

        timerEmployeeList.remove(employee);

        String json = gson.toJson(timerEmployeeList);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(id + timerEmployees, json);
        editor.commit();
    }

    /**
     * Sets a per-id flag to true. There is no setter for false; clearBreakTimerActive removes the
     * key so getBreakTimerActive returns its default, false.
     */
    public static void setBreakTimerActive(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(id + breakTimeActive, true).commit();
    }

    public static boolean getBreakTimerActive(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        return prefs.getBoolean(id + breakTimeActive, false);
    }

    public static void clearBreakTimerActive(Context context, String id){
        SharedPreferences prefs = context.getSharedPreferences(TIMERSHARED, Context.MODE_PRIVATE);
        prefs.edit().remove(id + breakTimeActive).apply();
    }

    /**
     * Reads the literal key "hourTypeFilter", the same text held by hourTypeFilterString that
     * setHourTypeFilter writes, so both must change together. After clearHourTypeFilter the empty
     * string gives an empty list. Parse failures go to Crashlytics and also give an empty list.
     */
    public static List<String> getHourTypeFilter(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString("hourTypeFilter", "");

        if(jsonString.equals(""))
            return new ArrayList<>();

        try
        {
            Type jsonType = new TypeToken<List<String>>(){}.getType();
            List<String> parsed = new Gson().fromJson(jsonString, jsonType);

            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * True only for ids marked by setWorksheetWithoutId and not yet cleared. The boxed Boolean is
     * never null because the default is false.
     */
    public static Boolean getWorksheetWithoutId(Context context, String woNr) {
        SharedPreferences prefs = context.getSharedPreferences(WORKORDERWITHOUTID, Context.MODE_PRIVATE);
        new TypeToken<Calendar>(){}.getType();

        return prefs.getBoolean("worksheet_" + woNr, false);
    }

    /**
     * Marks the worksheet with apply under "worksheet_" + id in the WORKORDERWITHOUTID file.
     */
    public static void setWorksheetWithoutId(Context c, String id){
        SharedPreferences prefs = c.getSharedPreferences(WORKORDERWITHOUTID, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("worksheet_" + id, true).apply();
    }

    public static void clearWorksheetWithoutId(Context context, String flowNo){
        SharedPreferences prefs = context.getSharedPreferences(WORKORDERWITHOUTID, Context.MODE_PRIVATE);
        prefs.edit().remove("worksheet_" + flowNo).apply();
    }

    /**
     * Getter and setter in one: a non-null argument is committed as the employee email, and null
     * only reads. Unlike predefindWorkGereed, an empty string is stored. Returns an empty string
     * when never set.
     */
    public static String employeeEmail(Context context, String id){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        if(id != null)
            prefs.edit().putString(employeeEmail, id).commit();

        return prefs.getString(employeeEmail, "");
    }

    public static void setFormsEnabled(Context context, boolean enable){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(formsenabled, enable).commit();
    }

    public static boolean isFormsEnabled(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getBoolean(formsenabled, false);
    }

    /**
     * Blanks the forms JSON so getForms returns an empty list; the formsenabled flag keeps
     * whatever value it had.
     */
    public static void clearForms(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(forms, "").commit();
    }

    /**
     * Turns the forms flag on before storing the JSON, so any call here, even with an empty value,
     * leaves isFormsEnabled returning true.
     */
    public static void setForms(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        setFormsEnabled(context, true);
        prefs.edit().putString(forms, value).commit();
    }

    /**
     * Linear search over freshly parsed forms, returning the first form whose code equals the
     * argument, or null. A null code throws at equals whenever any form exists.
     */
    public static CustomForm getForm(Context context, String code){
        for(CustomForm form : getForms(context)){
            if(code.equals(form.code))
                return form;
        }

        return null;
    }

    /**
     * Shared read pattern of the JSON list getters. An empty stored string returns a new empty
     * list without parsing, and a JSON null also becomes an empty list. Parse failures are
     * recorded in Crashlytics and answered with an empty list, so callers get a non-null list.
     */
    public static List<CustomForm> getForms(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(forms, "");

        if(jsonString.equals(""))
            return new ArrayList<>();

        try
        {
            Type jsonType = new TypeToken<List<CustomForm>>(){}.getType();
            List<CustomForm> parsed = new Gson().fromJson(jsonString, jsonType);

            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Saved with apply, unlike most setters here; clearOtherSharedPrefs removes this key.
     */
    public static void setShadowPlannedEmployees(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(shadowEmployees, value).apply();
    }

    /**
     * Accepts a null Context and returns an empty list without touching preferences. Otherwise it
     * handles empty, null and failed input the same way as getForms.
     */
    public static List<ShadowEmployee> getShadowPlannedEmployees(Context context)
    {
        if(context != null) {
            SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
            String jsonString = prefs.getString(shadowEmployees, "");

            if (jsonString.equals(""))
                return new ArrayList<>();

            try {
                Type jsonType = new TypeToken<List<ShadowEmployee>>() {
                }.getType();
                List<ShadowEmployee> parsed = new Gson().fromJson(jsonString, jsonType);

                if (parsed == null)
                    parsed = new ArrayList<>();

                return parsed;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

        return new ArrayList<>();
    }

    public static void setEmployees(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(employees, value).commit();
    }

    public static List<Employee> getEmployees(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(employees, "");

        if(jsonString.equals(""))
            return new ArrayList<>();

        try
        {
            Type jsonType = new TypeToken<List<Employee>>(){}.getType();
            List<Employee> parsed = new Gson().fromJson(jsonString, jsonType);

            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    public static void setProjects(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(projects, value).commit();
    }

    /**
     * Two-pass lookup. First it looks for a project whose getCode() equals debtorCode and whose
     * getCodeExt() equals projectCode; failing that, it takes the first project whose getCode()
     * alone matches. For example, stored (D1,P1) and (D1,P2) looked up with (D1,P3) return
     * (D1,P1). Returns null when no code matches, and both arguments must be non-null whenever
     * projects exist.
     */
    public static Project getProject(Context context ,String debtorCode, String projectCode)
    {
        List<Project> projects = getProjects(context);

        for(Project project : projects)
        {
            if((debtorCode.equals(project.getCode())
                    && (projectCode.equals(project.getCodeExt()))))
                return project;
        }

        for(Project project : projects)
        {
            if((debtorCode.equals(project.getCode())))
                return project;
        }

        return null;
    }

    /**
     * Follows the getForms pattern for the projects key, parsing the full list again on every
     * call.
     */
    public static List<Project> getProjects(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(projects, "");

        if(jsonString.equals(""))
            return new ArrayList<>();

        try
        {
            Type jsonType = new TypeToken<List<Project>>(){}.getType();
            List<Project> parsed = new Gson().fromJson(jsonString, jsonType);

            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Adds getEscHours of every stored schedule into an int; gives 0 when no schedules are stored.
     */
    public static int getWorkingHoursAmount(Context context)
    {
        int workingAmount = 0;

        for(Schedule schedule : getSchedules(context))
            workingAmount += schedule.getEscHours();

        return workingAmount;
    }
    /**
     * Stores the global last sync time. Null is stored as an empty string, so the getter returns
     * an empty value rather than null.
     */
    public static void setSuccesfullSyncTime(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);

        if(value != null)
            prefs.edit().putString(syncTime, value).commit();
        else
            prefs.edit().putString(syncTime, "").commit();
    }

    public static String getSuccesfullSyncTime(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(syncTime, "");
    }
    /**
     * Per-instance, per-id variant: the value is applied under syncTime_<instance>_<id>. For
     * example, instance "a" and id "7" give "syncTime_a_7", which the matching three-argument
     * getter reads back.
     */
    public static void setSuccesfullSyncTime(Context context, String value, String instance, String id){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);

        if(value != null)
            prefs.edit().putString(syncTime + "_" + instance + "_" + id, value).apply();
        else
            prefs.edit().putString(syncTime, "").commit();

    }
    /**
     * Returns an empty string when nothing was synced for that instance and id.
     */
    public static String getSuccesfullSyncTime(Context context, String instance, String id){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(syncTime + "_" + instance + "_" + id, "");
    }
    /**
     * Blanks only the global sync time; per-instance keys keep their values.
     */
    public static void clearSuccessfullSyncTime(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);

        prefs.edit().putString(syncTime, "").apply();
    }

    /**
     * Same empty, null and failure handling as getForms for the hour_schedules key, except that
     * parse failures are only printed, not sent to Crashlytics. Most getters from here on use this
     * print-only variant.
     */
    public static List<Schedule> getSchedules(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(hour_schedules, "");

        if(jsonString.equals(""))
            return new ArrayList<>();

        try
        {
            Type jsonType = new TypeToken<List<Schedule>>(){}.getType();
            List<Schedule> parsed = new Gson().fromJson(jsonString, jsonType);

            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e){
            e.printStackTrace();}

        return new ArrayList<>();
    }

    public static void setSchedule(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(hour_schedules, value).commit();
    }

    public static void setHourSettings(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(hour_settings, value).commit();
    }

    /**
     * Returns the value for key when the settings map exists and holds a non-null value, and
     * defaultValue otherwise. The value is cast to String, so the setting must be a JSON string.
     * Gson maps untyped JSON numbers to Double and booleans to Boolean, and either would throw
     * ClassCastException.
     */
    public static String getHourSetting(Context context, String key, String defaultValue){

        Map<String, Object> hourSettings = Helper.getHourSettings(context);

        if((hourSettings != null) &&
                ((hourSettings == null ) ||
                        (hourSettings.get(key) != null)))
            return (String) hourSettings.get(key);
        return defaultValue;
    }

    /**
     * Parses hour_settings into a map of Object values. Returns null when nothing is stored, since
     * Gson gives null for empty text, and also when parsing fails, so callers must check for null.
     */
    public static Map<String, Object> getHourSettings(Context context){
        try {
            SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
            String jsonString = prefs.getString(hour_settings, "");

            Type jsonType = new TypeToken<Map<String, Object>>(){}.getType();
            return new Gson().fromJson(jsonString, jsonType);
        }
        catch (Exception e){
            e.printStackTrace();}

        return null;
    }

    /**
     * Collects getDebtor_nr of every project whose getCode() equals projectCode, in stored order
     * and with duplicates kept; the list is empty when none match.
     */
    public static List<String> getDebtorsForProject(Context context, String projectCode)
    {
        List<Project> projects = getProjects(context);
        List<String> debtors = new ArrayList<>();

        for(Project project : projects)
        {
            if(projectCode.equals(project.getCode()))
                debtors.add(project.getDebtor_nr());
        }

        return debtors;
    }

    /**
     * Returns the first employee whose number equals employeeNumber, or null. An employee with a
     * null number throws NullPointerException.
     */
    public static Employee getEmployee(Context context, String employeeNumber)
    {
        for(Employee employee : getEmployees(context))
        {
            if(employee.getNumber().equals(employeeNumber))
                return employee;
        }

        return null;
    }

    public static void setHourTypes(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(hourtypes, value).commit();
    }

    /**
     * Returns the first hour type with that code, or null, searching the unfiltered list from
     * getHourTypes(context).
     */
    public static HourType getHourType(Context context, String code)
    {
        for(HourType hourType : getHourTypes(context))
        {
            if(hourType.getCode().equals(code))
                return hourType;
        }

        return null;
    }
    /**
     * Reverse lookup from display name to code. The first type with an equal name wins, so
     * duplicate names map to the first code.
     */
    public static String getHourTypeCode(Context context, String name)
    {
        for(HourType hourType : getHourTypes(context))
        {
            if(hourType.getName().equals(name))
                return hourType.getCode();
        }

        return null;
    }

    /**
     * Passes no skill, so the full stored list is returned.
     */
    public static List<HourType> getHourTypes(Context context){
        return getHourTypes(context, null);
    }
    /**
     * When a skill code is given, keeps the hour types whose code appears in that skill's
     * hour-type list. If none remain, because the skill is unknown, has no list or shares no code,
     * the full list is returned instead. For example, a skill listing A and C over stored types A,
     * B and C returns A and C, while a skill listing only Z returns all three.
     */
    public static List<HourType> getHourTypes(Context context, String skillCode)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(hourtypes, "");

        if(jsonString.equals(""))
            return new ArrayList<>();

        try
        {
            Type jsonType = new TypeToken<List<HourType>>(){}.getType();
            List<HourType> parsed = new Gson().fromJson(jsonString, jsonType);

            if(parsed == null)
                parsed = new ArrayList<>();

            if(skillCode != null && !skillCode.isEmpty()){
                List<HourType> filterhourt = new ArrayList<>();
                for(HourType ht : parsed){
                    Skill skill = getSkillByCode(context,skillCode);
                    if(skill != null && skill.getSkillHourTypeList() != null && skill.getSkillHourTypeList().contains((ht.getCode())))
                        filterhourt.add(ht);
                }
                if(filterhourt.size() > 0)
                    return filterhourt;
            }
            return parsed;
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Matches skillCode against getSkillName() and returns the first match, or null.
     */
    private static Skill getSkillByCode(Context context, String skillCode) {
        Skill s = null;

        for(int i = 0; i < Helper.getSkillsList(context).size(); i++){
            if(Helper.getSkillsList(context).get(i).getSkillName().equals(skillCode))
                return Helper.getSkillsList(context).get(i);
        }
        return s;
    }

    public static void setMaterials(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(materials, value).commit();
    }

    public static List<Material> getMaterials(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(materials, "");

        if(jsonString.equals(""))
            return new ArrayList<>();

        try
        {
            Type jsonType = new TypeToken<List<Material>>(){}.getType();
            List<Material> parsed = new Gson().fromJson(jsonString, jsonType);

            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e){
            e.printStackTrace();}

        return new ArrayList<>();
    }

    public static void setMaterialTypes(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(materialTypes, value).commit();
    }

    /**
     * Returns getValue of the first material type whose getData() equals "1", or null when none
     * does. A type with null data throws at equals.
     */
    public static String getMaterialTypeDefault(Context context) {
        for(MaterialType materialType : getMaterialTypes(context)) {
            if(materialType.getData().equals("1")){
                return materialType.getValue();
            }
        }
        return null;
    }

    public static List<MaterialType> getMaterialTypes(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(materialTypes, "");

        if(jsonString.equals(""))
            return new ArrayList<>();

        try
        {
            Type jsonType = new TypeToken<List<MaterialType>>(){}.getType();
            List<MaterialType> parsed = new Gson().fromJson(jsonString, jsonType);

            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e){
            e.printStackTrace();}

        return new ArrayList<>();
    }

    public static void setTransactionTypes(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(transactionTypes, value).commit();
    }

    public static List<TransactionType> getTransactionTypes(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(transactionTypes, "");

        if(jsonString.equals(""))
            return new ArrayList<>();

        try
        {
            Type jsonType = new TypeToken<List<TransactionType>>(){}.getType();
            List<TransactionType> parsed = new Gson().fromJson(jsonString, jsonType);

            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e){
            e.printStackTrace();}

        return new ArrayList<>();
    }

    public static void setPaymentMethods(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(paymentmethods, value).commit();
    }

    public static List<PaymentMethod> getPaymentMethods(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(paymentmethods, "");

        if(jsonString.equals(""))
            return new ArrayList<>();

        try
        {
            Type jsonType = new TypeToken<List<PaymentMethod>>(){}.getType();
            List<PaymentMethod> parsed = new Gson().fromJson(jsonString, jsonType);
            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e){
            e.printStackTrace();}

        return new ArrayList<>();
    }

    /**
     * Blanks the work types of one administration, stored under worktypes_<id>, with apply; the
     * plain worktypes entry is untouched.
     */
    public static void clearWorkTypes(Context context, String id){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(Helper.worktypes + "_" + id, "").apply();
    }

    /**
     * Commits work types for administration id under worktypes_<id>, which getWorkTypes reads
     * while that administration is active.
     */
    public static void setWorkTypes(Context context, String value, String id){
        Log.d("ADMINTAG", "Set WorkTypes AdminId " + id);
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(Helper.worktypes + "_" + id, value).commit();
    }

    /**
     * Blanks only the plain worktypes entry, the one used when no administration is active.
     */
    public static void clearWorkTypes(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(Helper.worktypes, "").apply();
    }

    public static void setWorkTypes(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(Helper.worktypes, value).commit();

    }

    /**
     * Returns the first work type whose name equals the argument, from the list of the active
     * administration, or null when none matches.
     */
    public static WorkType getWorkType(Context context, String workTypeString)
    {
        for(WorkType workType : getWorkTypes(context))
        {
            if(workType.getName().equals(workTypeString))
                return workType;
        }

        return null;
    }

    /**
     * Chooses the entry by MainActivity.helper's active administration: an empty value reads the
     * plain worktypes key, and any other value reads worktypes_<administration>. That helper must
     * be set and its administration non-null, because equals is called on it outside the try.
     */
    public static List<WorkType> getWorkTypes(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString;

        if(MainActivity.helper.getActiveAdministration().equals(""))
            jsonString = prefs.getString(Helper.worktypes, "");
        else
            jsonString = prefs.getString(Helper.worktypes + "_" + MainActivity.helper.getActiveAdministration(), "");

        if(jsonString.equals(""))
            return new ArrayList<>();

        try
        {
            Type jsonType = new TypeToken<List<WorkType>>(){}.getType();
            List<WorkType> parsed = new Gson().fromJson(jsonString, jsonType);
            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e){
            e.printStackTrace();}

        return new ArrayList<>();
    }

    public static void setWorkStatusses(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(workstatus, value).commit();

    }

    /**
     * Matches on getValue() and returns the first equal status, or null.
     */
    public static WorkStatus getWorkStatus(Context context, String workstatusVal)
    {
        for(WorkStatus  workStatus : getWorkStatusses(context))
        {
            if(workStatus.getValue().equals(workstatusVal))
                return workStatus;
        }

        return null;
    }

    public static List<WorkStatus> getWorkStatusses(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(workstatus, "");

        if(jsonString.equals("")){
                return new ArrayList<>();}

        try
        {
            Type jsonType = new TypeToken<List<WorkStatus>>(){}.getType();
            List<WorkStatus> parsed = new Gson().fromJson(jsonString, jsonType);
            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e){ e.printStackTrace();}

        return new ArrayList<>();
    }
    /**
     * Private key for the priorities JSON, written by setPrioritys.
     */
    private static String prioritys = "Priority";
    public static void setPrioritys(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(prioritys, value).commit();

    }

    /**
     * Returns the first priority whose getValue() equals value, or null.
     */
    public static Priority getPriority(Context context, String value)
    {
        for(Priority p : getPriorityList(context))
        {
            if(p.getValue().equals(value))
                return p;
        }

        return null;
    }

    public static List<Priority> getPriorityList(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(prioritys, "");

        if(jsonString.equals("")){
            return new ArrayList<>();}

        try
        {
            Type jsonType = new TypeToken<List<Priority>>(){}.getType();
            List<Priority> parsed = new Gson().fromJson(jsonString, jsonType);
            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e){ e.printStackTrace();}

        return new ArrayList<>();
    }

    private static String category = "SelectedCategory";
    public static void setSelectedCategory(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(category, value).commit();

    }

    /**
     * Unlike most string getters here, the default is null, so callers must handle a category that
     * was never selected.
     */
    public static String getSelectedCategory(Context c){
        SharedPreferences prefs = c.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(category, null);
    }

    // FLOW
    private static String sFlow = "Flows";
    public static void setFlows(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(sFlow, value).commit();
    }

    /**
     * Splits each flow's getTypeOfWork() on commas and returns the first flow whose parts contain
     * workType exactly. Parts are not trimmed, so "A, B" yields "A" and " B" and does not match
     * "B". Returns null when no flow matches, and a flow with a null type of work throws.
     */
    public static Flow getFlow(Context context, String workType)
    {
        for(Flow p : getFlowList(context))
        {
            if(new ArrayList<String>(Arrays.asList(p.getTypeOfWork().split(","))).contains(workType))
                return p;
        }

        return null;
    }

    public static List<Flow> getFlowList(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(sFlow, "");

        if(jsonString.equals("")){
            return new ArrayList<>();}

        try
        {
            Type jsonType = new TypeToken<List<Flow>>(){}.getType();
            List<Flow> parsed = new Gson().fromJson(jsonString, jsonType);
            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e){ e.printStackTrace();}

        return new ArrayList<>();
    }

    private static String snippet = "Snippet";
    public static void setSnippets(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(snippet, value).commit();

    }

    public static List<Snippet> getSnippetList(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(snippet, "");

        if(jsonString.equals("")){
            return new ArrayList<>();}

        try
        {
            Type jsonType = new TypeToken<List<Snippet>>(){}.getType();
            List<Snippet> parsed = new Gson().fromJson(jsonString, jsonType);
            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e){ e.printStackTrace();}

        return new ArrayList<>();
    }

    private static String vat = "VAT";
    public static void setVAT(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(vat, value).commit();

    }

    public static List<VAT> getVATList(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(vat, "");

        if(jsonString.equals("")){
            return new ArrayList<>();}

        try
        {
            Type jsonType = new TypeToken<List<VAT>>(){}.getType();
            List<VAT> parsed = new Gson().fromJson(jsonString, jsonType);
            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e){ e.printStackTrace();}

        return new ArrayList<>();
    }

    private static String errors = "Error";
    public static void setErrors(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(errors, value).commit();

    }

    /**
     * Matches getValue() against value and returns the first equal entry, or null.
     */
    public static com.cyrebex.objects.Error getError(Context context, String value)
    {
        for(com.cyrebex.objects.Error p : getErrorList(context))
        {
            if(p.getValue().equals(value))
                return p;
        }

        return null;
    }

    public static List<com.cyrebex.objects.Error> getErrorList(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(errors, "");

        if(jsonString.equals("")){
            return new ArrayList<>();}

        try
        {
            Type jsonType = new TypeToken<List<com.cyrebex.objects.Error>>(){}.getType();
            List<com.cyrebex.objects.Error> parsed = new Gson().fromJson(jsonString, jsonType);
            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e){ e.printStackTrace();}

        return new ArrayList<>();
    }

    private static String history = "History";
    public static void setHistory(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(history, value).commit();

    }

    public static List<History> getHistoryList(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(history, "");

        if(jsonString.equals("")){
            return new ArrayList<>();}

        try
        {
            Type jsonType = new TypeToken<List<History>>(){}.getType();
            List<History> parsed = new Gson().fromJson(jsonString, jsonType);
            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e){ e.printStackTrace();}

        return new ArrayList<>();
    }


    private static String adhocWorkorders = "adhocWorkorders";
    /**
     * Stores the given JSON text as it is; getAdhocWorkorders parses it as a list of Worksheet.
     */
    public static void setAdhocWorkorders(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(adhocWorkorders, value).commit();

    }

    /**
     * Logs any parse failure at debug level and turns it into an empty list, as it does with an
     * empty or null result, so this does not return null.
     */
    public static List<Worksheet> getAdhocWorkorders(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(adhocWorkorders, "");

        if(jsonString.equals("")){
            return new ArrayList<>();}

        // setPrettyPrinting only changes toJson output, so for reading this behaves like a default
        // Gson.
        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .create();

        Type jsonType = new TypeToken<ArrayList<Worksheet>>(){}.getType();

        ArrayList<Worksheet> parsed = null;
        try {
            parsed = gson.fromJson(jsonString, jsonType);
        } catch (Exception e) {
            Log.d("ERROR", String.valueOf(e.getMessage()));
        }

        if(parsed == null)
            parsed = new ArrayList<>();

        return parsed;
    }

    private static String skills = "Skills";
    public static void setSkills(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(skills, value).commit();
    }

    /**
     * Print-only pattern. getHourTypes, getSkillByCode, hasAnyHourtypeSkill and getSkillsDefault
     * all read skills through this method.
     */
    public static List<Skill> getSkillsList(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(skills, "");

        if(jsonString.equals("")){
            return new ArrayList<>();}
        try
        {
            Type jsonType = new TypeToken<List<Skill>>(){}.getType();
            List<Skill> parsed = new Gson().fromJson(jsonString, jsonType);
            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e){ e.printStackTrace();}

        return new ArrayList<>();
    }

    /**
     * Returns true as soon as one skill has a non-empty hour-type list, and false when no skills
     * are stored. Every skill's list must be non-null, since size() is called on it.
     */
    public static boolean hasAnyHourtypeSkill(Context context) {
        for(Skill skill : getSkillsList(context)) {
            if(skill.getSkillHourTypeList().size() > 0) {
                return true;
            }
        }
        return false;
    }

    private static String SkillsDefault = "SkillsDefault";
    public static void setSkillsDefault(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(SkillsDefault, value).commit();
    }
    /**
     * Returns null when no skills are stored, even if a default was saved. Otherwise a saved
     * non-empty default is returned without checking that it still names a stored skill. Without
     * one, the first skill with hour types wins, or else the first skill. For example, skill X
     * without hour types and skill Y with two, and no saved default, give Y.
     */
    public static String getSkillsDefault(Context context){
        List<Skill> list = Helper.getSkillsList(context);

        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String storedDefault = prefs.getString(SkillsDefault, "");
        if(list.size() > 0) {
            if(!storedDefault.equals("")){
                return storedDefault;
            }else{
                for(int i =0; i<list.size(); i++){
                    if(list.get(i).getSkillHourTypeList().size() > 0)
                        return list.get(i).getSkillName();
                }
                return list.get(0).getSkillName();
            }
        }else{
            return null;
        }
    }

    private static String warehouseString = "Warehouse";
    /**
     * Stores the warehouse list JSON under the key that getSubWarehouseList reads by its literal
     * text.
     */
    public static void setWarehouses(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(warehouseString, value).commit();
    }

    private static String hourFilterString = "hourFilter";
    /**
     * Serializes any list as a JSON array under hourFilter with apply; getHourFilter reads it back
     * as strings.
     */
    public static void setHourFilter(Context context, ArrayList list){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String gsonVal = gson.toJson(list);
        prefs.edit().putString(hourFilterString, gsonVal).apply();
    }

    /**
     * Returns an empty list after clearHourFilter or when never set; parse failures are only
     * printed.
     */
    public static List<String> getHourFilter(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(hourFilterString, "");

        if(jsonString.equals(""))
            return new ArrayList<>();

        try
        {
            Type jsonType = new TypeToken<List<String>>(){}.getType();
            List<String> parsed = new Gson().fromJson(jsonString, jsonType);

            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    public static void clearHourFilter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(hourFilterString, "").apply();
    }

    private static String dateFilterString = "dateFilter";
    /**
     * Stores the date filter list the same way as the hour filter; getDateFilter reads it back and
     * clearDateFilter blanks it.
     */
    public static void setDateFilter(Context context, ArrayList list) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String gsonVal = gson.toJson(list);
        prefs.edit().putString(dateFilterString, gsonVal).apply();
    }

    private static String hourTypeFilterString = "hourTypeFilter";
    /**
     * Writes the key that getHourTypeFilter reads through its literal "hourTypeFilter" text.
     */
    public static void setHourTypeFilter(Context context, ArrayList list) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String gsonVal = gson.toJson(list);
        prefs.edit().putString(hourTypeFilterString, gsonVal).apply();
    }

    public static List<String> getDateFilter(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(dateFilterString, "");

        if(jsonString.equals(""))
            return new ArrayList<>();

        try
        {
            Type jsonType = new TypeToken<List<String>>(){}.getType();
            List<String> parsed = new Gson().fromJson(jsonString, jsonType);

            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    public static void clearHourTypeFilter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(hourTypeFilterString, "").apply();
    }

    public static void clearDateFilter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(dateFilterString, "").apply();
    }

    /**
     * The key is the base name with the id appended directly, so id "12" gives
     * start_location_from_timer_lat12. Latitude and longitude are written by two separate apply
     * calls, and the method returns false in every case.
     */
    public static boolean setStartLocationFromTimerById(Context context, String lat, String _long, String id) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(start_location_from_timer_lat + id, lat).apply();
        prefs.edit().putString(start_location_from_timer_long + id, _long).apply();
        return false;
    }

    /**
     * Returns an empty string when no start latitude was stored for this id.
     */
    public static String getStartLocationFromTimerLatById(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(start_location_from_timer_lat + id, "");
    }

    public static String getStartLocationFromTimerLongById(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(start_location_from_timer_long + id, "");
    }

    public static boolean setStopLocationFromTimerById(Context context, String lat, String _long, String id) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(stop_location_from_timer_lat + id, lat).apply();
        prefs.edit().putString(stop_location_from_timer_long + id, _long).apply();
        return false;
    }

    public static String getStopLocationFromTimerLatById(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(stop_location_from_timer_lat + id, "");
    }

    public static String getStopLocationFromTimerLongById(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(stop_location_from_timer_long + id, "");
    }

    /**
     * Stores the start address for this id with apply and returns false, like the coordinate
     * setters.
     */
    public static boolean setStartLocationFromTimerAddressById(Context context, String address, String id) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(start_location_from_timer_address + id, address).apply();
        return false;
    }

    public static boolean setStopLocationFromTimerAddressById(Context context, String address, String id) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(stop_location_from_timer_address + id, address).apply();
        return false;
    }

    public static String getStartLocationFromTimerAddressById(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(start_location_from_timer_address + id, "");
    }

    public static String getStopLocationFromTimerAddressById(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(stop_location_from_timer_address + id, "");
    }

    /**
     * Removes all six per-id keys: coordinates and addresses for both start and stop.
     */
    public static void clearTimerLocationsById(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().remove(start_location_from_timer_lat + id).apply();
        prefs.edit().remove(start_location_from_timer_long + id).apply();
        prefs.edit().remove(stop_location_from_timer_lat + id).apply();
        prefs.edit().remove(stop_location_from_timer_long + id).apply();
        prefs.edit().remove(start_location_from_timer_address + id).apply();
        prefs.edit().remove(stop_location_from_timer_address + id).apply();
    }

    private static String warehouseDefaultString = "WarehouseDefault";
    /**
     * Ignores null and empty values, so once a default is set, this method can replace it but not
     * clear it.
     */
    public static void setWarehouseDefault(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        if(value != null && !value.equals(""))
            prefs.edit().putString(warehouseDefaultString, value).apply();
    }
    /**
     * Calls DatabaseHelper.Companion.getAllWarehouses only to test whether the returned list is
     * empty. An empty list gives null whatever default was saved. Otherwise it returns the saved
     * default, or an empty string when none was saved.
     */
    public static String getWarehouseDefault(Context context){
        List<Warehouse> list = DatabaseHelper.Companion.getAllWarehouses(context, new MicroOrm());

        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String storedDefault = prefs.getString(warehouseDefaultString, "");
        if(list.size() > 0) {
            if(storedDefault != ""){
                return storedDefault;
            }else{
                return "";
            }
        }else{
            return null;
        }
    }
    /**
     * Reads the list that setWarehouses stored (the literal "Warehouse" equals warehouseString)
     * and keeps warehouses whose parent code equals code. Warehouses with a null or empty parent
     * are skipped, so top-level warehouses never appear, and a null code returns an empty list.
     */
    public static List<Warehouse> getSubWarehouseList(Context context, String code)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString("Warehouse", "");

        if(jsonString.equals("")){
            return new ArrayList<>();}

        try
        {
            Type jsonType = new TypeToken<List<Warehouse>>(){}.getType();
            List<Warehouse> parsed = new Gson().fromJson(jsonString, jsonType);
            if(parsed == null)
                parsed = new ArrayList<>();

            List<Warehouse> subWarehouses = new ArrayList<>();

            for(Warehouse w : parsed){
                if(w.getParentWarehouseCode() != null && !w.getParentWarehouseCode().equals("")) {
                    if (w.getParentWarehouseCode().equals(code))
                        subWarehouses.add(w);
                }
            }

            return subWarehouses;
        }
        catch (Exception e){ e.printStackTrace();}

        return new ArrayList<>();
    }

    private static String solution = "Solution";
    public static void setSolutions(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(solution, value).commit();

    }

    /**
     * Returns the first solution with that value, or null.
     */
    public static Solution getSolution(Context context, String value)
    {
        for(Solution sol : getSolutionList(context))
        {
            if(sol.getValue().equals(value))
                return sol;
        }

        return null;
    }

    public static List<Solution> getSolutionList(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(solution, "");

        if(jsonString.equals("")){
            return new ArrayList<>();}

        try
        {
            Type jsonType = new TypeToken<List<Solution>>(){}.getType();
            List<Solution> parsed = new Gson().fromJson(jsonString, jsonType);
            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e){ e.printStackTrace();}

        return new ArrayList<>();
    }

    /**
     * Returns tablet setting GPS_TRACKER_INTERVAL as an int, or 15 when absent. A present value
     * that is empty or not a whole number throws NumberFormatException.
     */
    public static int getTrackerInterval(Context context) {
        String interval = Helper.getTabletSetting(context, "GPS_TRACKER_INTERVAL");
        return Integer.parseInt(interval != null ? interval : "15");
    }

    /**
     * Returns GPS_TRACKER_START as an int, or 7 when absent, with the same parsing rule.
     */
    public static int getTrackerStart(Context context) {
        String start = Helper.getTabletSetting(context, "GPS_TRACKER_START");
        return Integer.parseInt(start != null ? start : "7");
    }

    /**
     * Returns GPS_TRACKER_END as an int, or 17 when absent, with the same parsing rule.
     */
    public static int getTrackerEnd(Context context) {
        String end = Helper.getTabletSetting(context, "GPS_TRACKER_END");
        return Integer.parseInt(end != null ? end : "17");
    }

    /**
     * An absent setting gives 2, 3, 4, 5 and 6. Otherwise the value is split on semicolons and
     * each part that parses as an int is kept in order. Parts are not trimmed, so "2;3; 4;x;5"
     * gives 2, 3 and 5, and duplicates are kept.
     */
    public static ArrayList<Integer> getTrackerDays(Context context) {
        String days = Helper.getTabletSetting(context, "GPS_TRACKER_DAYS");
        if(days == null) {
            return new ArrayList<>(Arrays.asList(2, 3, 4, 5, 6));
        } else {
            //Loop door de ingestelde waardes
            String[] split = days.split(";");
            ArrayList<Integer> res = new ArrayList<>();
            for(String s : split) {
                try {
                    int val = Integer.parseInt(s);
                    res.add(val);
                } catch(NumberFormatException nfe) {
                    //Er is een tekst opgegeven, skip deze waarde
                }
            }

            return res;
        }
    }


    /**
     * Returns null when the settings cannot be loaded or the key is absent. Present values are
     * cast to String, so a setting stored as a JSON number or boolean throws ClassCastException
     * here.
     */
    public static String getTabletSetting(Context context, String key) {
        Map<String, Object> tabletSettings = getTabletSettings(context);

        if(tabletSettings == null)
            return null;

        return (String)tabletSettings.get(key);
    }

    /**
     * Reads tabletsettings_<administration> when MainActivity.helper reports a non-empty
     * administration, and the plain key when it is empty or null. Any exception, including one
     * from an unset helper or malformed JSON, ends in the catch and returns null. Nothing stored
     * also yields null.
     */
    public static Map<String, Object> getTabletSettings(Context context){
        try {
            SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);

            String jsonString = null;

            if(MainActivity.helper.getActiveAdministration() != null) {
                if (MainActivity.helper.getActiveAdministration().equals(""))
                    jsonString = prefs.getString(tabletsettings, "");
                else
                    jsonString = prefs.getString(tabletsettings + "_" + MainActivity.helper.getActiveAdministration(), "");
            } else {
                jsonString = prefs.getString(tabletsettings, "");
            }

            Type jsonType = new TypeToken<Map<String, Object>>(){}.getType();
            return new Gson().fromJson(jsonString, jsonType);
        }
        catch (Exception e){
            e.printStackTrace();}

        return null;
    }

    /**
     * Commits the plain settings entry, which is read when no administration is active.
     */
    public static void setTabletSettings(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(tabletsettings, value).commit();
    }

    /**
     * Commits the settings of administration id under tabletsettings_<id>.
     */
    public static void setTabletSettings(Context context, String value, String id){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(tabletsettings + "_" + id, value).commit();
    }

    /**
     * getIdentifier returns 0 when no string resource has that name, so unknown names return null.
     * The lookup is by name at run time.
     */
    public static String getStringResourceByName(Context context, String aString) {
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(aString, "string", packageName);
        if( resId>0 ) {
            return context.getString(resId);
        } else {
            return null;
        }
    }

    /**
     * A non-empty stored custom field wins; otherwise the string resource named key is used, and
     * null results when neither exists. An override stored as an empty string therefore falls back
     * to the resource text.
     */
    public static String getCustomField(Context context, String key)
    {
        Map<String, String> customFields = getCustomFields(context);

        if(customFields == null)
            return getStringResourceByName(context, key);

        String customField = customFields.get(key);

        if(customField == null || customField.isEmpty())
            customField = getStringResourceByName(context, key);

        return customField;
    }

    /**
     * Returns null when nothing is stored or the JSON is malformed; getCustomField treats null as
     * having no overrides.
     */
    public static Map<String, String> getCustomFields(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(customfields, "");

        try
        {
            Type jsonType = new TypeToken<Map<String, String>>(){}.getType();
            return new Gson().fromJson(jsonString, jsonType);
        }
        catch (Exception e){
            e.printStackTrace();}

        return null;
    }

    public static void setCustomFields(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(customfields, value).commit();
    }

    /**
     * Has no empty-string shortcut. Empty text parses to null and becomes an empty list, as do
     * parse failures, so the result is never null.
     */
    public static ArrayList<Field> getFields(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(fields, "");

        try
        {
            Type jsonType = new TypeToken<ArrayList<Field>>(){}.getType();
            ArrayList<Field> parsed = new Gson().fromJson(jsonString, jsonType);

            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e){
            e.printStackTrace();}

        return new ArrayList<>();
    }

    public static void setFields(Context context, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(fields, value).commit();

    }

    /**
     * Keeps the fields whose getEntity() equals entityType, in stored order. A field with a null
     * entity throws NullPointerException.
     */
    public static ArrayList<Field> getFieldsForType(Context context, String entityType)
    {
        ArrayList<Field> customFields = getFields(context);

        ArrayList<Field> fieldsForEntity = new ArrayList<>();

        for(Field field : customFields) {
            if (field.getEntity().equals(entityType)) {
                fieldsForEntity.add(field);
            }
        }

        return fieldsForEntity;
    }

    /**
     * Defaults to true, so the splash video shows until setShowSplashVideo(context, false) is
     * called.
     */
    public static boolean showSplashVideo(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getBoolean(showvideo, true);
    }

    public static void setShowSplashVideo(Context context, boolean show){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(showvideo, show).commit();
    }

    /**
     * Stored under the literal key "copyPart", with a default of false.
     */
    public static boolean savePartAsCopy(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getBoolean("copyPart", false);
    }

    public static void setSavePartAsCopy(Context context, boolean isCopy){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("copyPart", isCopy).commit();
    }

    /**
     * Defaults to true when never set.
     */
    public static boolean partCloseAfterSave(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getBoolean("partCloseAfterSave", true);
    }

    public static void setPartCloseAfterSave(Context context, boolean autoClose){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("partCloseAfterSave", autoClose).commit();
    }

    // PARTS

    public static boolean partAddAsMaterial(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getBoolean("partAddAsMaterial", false);
    }

    /**
     * The part-as-material flag exists in three independent scopes: the plain key,
     * partAddAsMaterial_<id> and partAddAsMaterial_<instance>_<id>. Each getter reads only its own
     * scope, so setting one does not change the others, and all default to false.
     */
    public static boolean partAddAsMaterial(Context context, String id){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getBoolean("partAddAsMaterial_" + id, false);
    }

    public static boolean partAddAsMaterial(Context context, String instance, String id){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getBoolean("partAddAsMaterial_" + instance + "_" + id, false);
    }

    public static void setPartAddAsMaterial(Context context, boolean addAsMaterial){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("partAddAsMaterial", addAsMaterial).apply();
    }

    public static void setPartAddAsMaterial(Context context, boolean addAsMaterial, String instance, String id){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("partAddAsMaterial_" + instance + "_" + id, addAsMaterial).apply();
    }
    public static void setPartAddAsMaterial(Context context, boolean addAsMaterial, String id){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("partAddAsMaterial_" + id, addAsMaterial).apply();
    }

    // END PARTS

    public static boolean getUseProjectClient(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getBoolean(useProjectClient, false);
    }

    /**
     * The project client and project customer flags are separate keys, both false until set.
     */
    public static void setUseProjectClient(Context context, boolean useClient)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(useProjectClient, useClient).commit();
    }

    public static boolean getUseProjectCustomer(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getBoolean(useProjectCustomer, false);
    }

    public static void setUseProjectCustomer(Context context, boolean useCustomer)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(useProjectCustomer, useCustomer).commit();
    }

    private static String removedWorksheets = "RemovedWorksheets";

    /**
     * Adds id to the stored list only when it is absent, so the list stays free of duplicates,
     * then commits the whole list.
     */
    public static void addRemovedWorksheet(Context context, String id)
    {
        List<String> removed = getRemovedWorksheets(context);

        if(!removed.contains(id))
            removed.add(id);

        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(removedWorksheets, new Gson().toJson(removed)).commit();
    }

    /**
     * Removes one occurrence of id and commits. Because addRemovedWorksheet never stores
     * duplicates, that is the only one; an absent id leaves the content unchanged.
     */
    public static void removeRemovedWorksheet(Context context, String id)
    {
        List<String> removed = getRemovedWorksheets(context);

        removed.remove(id);

        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(removedWorksheets, new Gson().toJson(removed)).commit();
    }

    /**
     * Print-only pattern. The returned list is mutable and serves as the starting point for the
     * two methods above.
     */
    public static List<String> getRemovedWorksheets(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(removedWorksheets, "");

        if(jsonString.equals("")){
            return new ArrayList<>();}

        try
        {
            Type jsonType = new TypeToken<List<String>>(){}.getType();
            List<String> parsed = new Gson().fromJson(jsonString, jsonType);
            if(parsed == null)
                parsed = new ArrayList<>();

            return parsed;
        }
        catch (Exception e){ e.printStackTrace();}

        return new ArrayList<>();
    }

    /**
     * Unscoped counterpart of setStartLocationFromTimerById that uses the bare keys; it returns
     * false in every case.
     */
    public static boolean setStartLocationFromTimer(Context context, String lat, String _long) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(start_location_from_timer_lat, lat).apply();
        prefs.edit().putString(start_location_from_timer_long, _long).apply();
        return false;
    }

    public static String getStartLocationFromTimerLat(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(start_location_from_timer_lat, "");
    }

    public static String getStartLocationFromTimerLong(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(start_location_from_timer_long, "");
    }

    public static boolean setStopLocationFromTimer(Context context, String lat, String _long) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(stop_location_from_timer_lat, lat).apply();
        prefs.edit().putString(stop_location_from_timer_long, _long).apply();
        return false;
    }

    public static String getStopLocationFromTimerLat(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(stop_location_from_timer_lat, "");
    }

    public static String getStopLocationFromTimerLong(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(stop_location_from_timer_long, "");
    }

    public static boolean setStartLocationFromTimerAddress(Context context, String address) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(start_location_from_timer_address, address).apply();
        return false;
    }

    public static boolean setStopLocationFromTimerAddress(Context context, String address) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(stop_location_from_timer_address, address).apply();
        return false;
    }

    public static String getStartLocationFromTimerAddress(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(start_location_from_timer_address, "");
    }

    public static String getStopLocationFromTimerAddress(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(stop_location_from_timer_address, "");
    }

    /**
     * Removes the four coordinate keys; the start and stop address keys stay until they are
     * overwritten.
     */
    public static void clearTimerLocations(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().remove(start_location_from_timer_lat).apply();
        prefs.edit().remove(start_location_from_timer_long).apply();
        prefs.edit().remove(stop_location_from_timer_lat).apply();
        prefs.edit().remove(stop_location_from_timer_long).apply();
    }

    /**
     * Stores the id of the changed work order rather than a flag, and returns true in every case.
     * isChanged returns that id, or "0" when none was stored.
     */
    public static boolean setChanged(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(workorder_has_changed, id).apply();
        return true;
    }

    public static String isChanged(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(workorder_has_changed, "0");
    }

    /**
     * Links an id to a timer under "objByTimer" + timer_id and returns true in every case.
     * getObjByTimer's default is the text "null", not a Java null, so a missing link shows up as
     * that text.
     */
    public static boolean addObjByTimer(Context context, String id, String timer_id) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString("objByTimer" + timer_id, id).apply();
        return true;
    }

    public static String getObjByTimer(Context context, String timer_id) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString("objByTimer" + timer_id, "null");
    }

    /**
     * Stores the current flow step for a timer as text; getStep returns "0" when none is stored.
     */
    public static boolean setStep(Context context, String step, String timer_id){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString("flowCurrentStep" + timer_id, step).apply();
        return true;

    }
    public static String getStep(Context context, String timer_id){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString("flowCurrentStep" + timer_id, "0");
    }

    /**
     * Stores the unlocked steps as one opaque string per timer; getUnlockedSteps returns "0" when
     * unset.
     */
    public static boolean setUnlockedSteps(Context context, String step, String timer_id){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString("flowUnlockedSteps" + timer_id, step).apply();
        return true;

    }
    public static String getUnlockedSteps(Context context, String timer_id){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString("flowUnlockedSteps" + timer_id, "0");
    }

    /**
     * Removes the timer's object link so getObjByTimer falls back to "null"; the flow step keys
     * are kept.
     */
    public static boolean clearObjTimer(Context context, String timer_id) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().remove("objByTimer" + timer_id).apply();
        return true;
    }

    /**
     * Stores a title value and returns true; objectToFormTitle returns the text "null" when unset.
     */
    public static boolean setObjectToFormTitle(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(object_to_form_title, value).apply();
        return true;
    }

    public static String objectToFormTitle(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(object_to_form_title, "null");
    }

    private static String selectedWarehouseCodeFilter = "selectedWarehouseCodeFilter";
    /**
     * Applies the filter code and returns true. getSelectedWarehouseCodeFilter returns an empty
     * string after clearSelectedWarehouseCodeFilter or when never set.
     */
    public static boolean setSelectedWarehouseCodeFilter(Context context, String warehouseCode){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(selectedWarehouseCodeFilter, warehouseCode).apply();
        return true;
    }

    public static String getSelectedWarehouseCodeFilter(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(selectedWarehouseCodeFilter, "");
    }

    public static boolean clearSelectedWarehouseCodeFilter(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().remove(selectedWarehouseCodeFilter).apply();
        return true;
    }

    /**
     * Appends one entry for the work order and status, duplicates included, and writes the whole
     * list back with apply.
     */
    public static void addOfflineWorkstatus(Context context, String workorderID, String workstatusValue, String workstatusName) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        ArrayList<TemporaryWorkStatus> list = getOfflineWorkstatusList(context);
        // Nothing stored yet: start a new list
        if(list == null)
            list = new ArrayList<>();
        list.add(new TemporaryWorkStatus(workorderID, workstatusValue, workstatusName));
        String json = new Gson().toJson(list);
        prefs.edit().putString(temp_workstatus_list, json).apply();
    }

    /**
     * Unlike the other list getters, this returns null when nothing is stored, because the default
     * is null and Gson returns null for it. Callers must handle null, as addOfflineWorkstatus
     * does.
     */
    public static ArrayList<TemporaryWorkStatus> getOfflineWorkstatusList(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return new Gson().fromJson(prefs.getString(temp_workstatus_list, null), new TypeToken<ArrayList<TemporaryWorkStatus>>() {}.getType());
    }

    /**
     * Committed at once; getSyncStatus returns "ready" when never set.
     */
    public static void setSyncStatus(Context context, String type) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString("syncStatus", type).commit();
    }

    public static String getSyncStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString("syncStatus", "ready");
    }

    /**
     * The key joins formid, type and value with underscores, so form "f1", type "h" and value "2"
     * give formHeaderStatus_f1_h_2. The getter defaults to "open".
     */
    public static void setHeaderCollapseStatus(Context context, String formid, String type, String value, String status) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);

        prefs.edit().putString("formHeaderStatus_" + formid + "_" + type + "_" + value, status).commit();
    }

    public static String getHeaderCollapseStatus(Context context, String formid, String type, String value){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);

        return prefs.getString("formHeaderStatus_" + formid + "_" + type + "_" + value, "open");
    }

    /**
     * True for the LARGE and XLARGE screen size classes, because the masked size values grow with
     * screen size; NORMAL and SMALL give false.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Inclusive at both ends, so between(5, 5, 10) and between(10, 5, 10) are both true. When the
     * minimum is greater than the maximum, no value qualifies.
     */
    public static boolean between(int i, int minValueInclusive, int maxValueInclusive) {
        if(i >= minValueInclusive && i <= maxValueInclusive) {
            return true;
        }
        return false;
    }

    /**
     * Stores the employee number and name joined by an underscore, so number 42 and name "Name"
     * give "42_Name". worker must be non-null.
     */
    public static void setLoggedInWorker(Context context, Worker worker) {
        final SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(loggedInWorker, worker.getEmployeeNr() + "_" + worker.getEmployeeName()).commit();
    }

    public static String getLoggedInWorker(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(loggedInWorker, "");
    }

    /**
     * Marks the change index of a worksheet with "1". The getter returns an empty string for
     * unmarked pairs, and no method here unmarks them.
     */
    public static void setWorkflowStatus(Context context, String worksheetId, int changeIndex) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(workstatusWorkflowChanged + "_" + worksheetId + "_" + changeIndex, "1").apply();
    }

    public static String getWorkflowStatus(Context context, String worksheetId, int changeIndex) {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        return prefs.getString(workstatusWorkflowChanged + "_" + worksheetId + "_" + changeIndex, "");
    }

    /**
     * Read-modify-write of the administration-to-value map. A non-empty value stores or replaces
     * the entry for adminId, a null or empty value removes it, and then the whole map is
     * committed.
     */
    public static void setWorkStatusValue(Context context, String adminId, String value)
    {
        HashMap<String, String> gereedPair = getWorkStatusValue(context);

        if(value != null && !value.isEmpty()) {
            if (gereedPair.containsKey(adminId)) {
                gereedPair.replace(adminId, value);
            } else {
                gereedPair.put(adminId, value);
            }
        } else {
            gereedPair.remove(adminId);
        }

        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(mapWorkWorkGereed, new Gson().toJson(gereedPair)).commit();
    }

    /**
     * Returns a new map on each call, empty when nothing is stored; malformed JSON is not caught.
     */
    public static HashMap<String, String> getWorkStatusValue(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        HashMap<String, String> map = new Gson().fromJson(prefs.getString(mapWorkWorkGereed, ""), new TypeToken<HashMap<String, String>>(){}.getType());

        if(map == null)
            map = new HashMap<>();

        return map;
    }

    /**
     * Same scheme for contact person names keyed by id. Non-empty names are stored or replaced, a
     * null or empty name removes the entry, and the full map is committed.
     */
    public static void setContactPersonName(Context context, String id, String name){
        HashMap<String, String> names = Helper.getContactPersonName(context);
        if(name != null && !name.isEmpty()){
            if(names.containsKey(id)){
                names.replace(id, name);
            }else{
                names.put(id, name);
            }
        } else {
            names.remove(id);
        }

        SharedPreferences prefs = context.getSharedPreferences(Helper.WBASHARED, Context.MODE_PRIVATE);
        prefs.edit().putString(mapKeepContactName, new Gson().toJson(names)).commit();
    }

    /**
     * Returns a new map on each call, empty when nothing is stored.
     */
    public static HashMap<String, String> getContactPersonName(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WBASHARED, Context.MODE_PRIVATE);
        HashMap<String, String> map = new Gson().fromJson(prefs.getString(mapKeepContactName, ""), new TypeToken<HashMap<String, String>>(){}.getType());
        if(map == null) map = new HashMap<>();
        return map;
    }
}
