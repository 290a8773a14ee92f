/*
 * Runs the app's main screen, a drawer-driven container that swaps fragments for the overview,
 * customers, settings, hours and dashboard, and starts separate activities to create or open work
 * orders. Other screens read shared state through this class's static fields, chiefly the
 * worksheet being edited in edit and the preference-backed ObjectHelper in helper. On creation it
 * restores preferences, builds the toolbar and drawer, picks the first screen from the stored
 * profile and the intent action, and, when online, authenticates and schedules server fetches
 * after five and twenty seconds. A connectivity receiver pushes locally created clients,
 * addresses, contacts, objects, object parts and offline work statuses whenever the network
 * returns. EventBus events trigger interim uploads of the edited worksheet.
 */
package com.cyrebex.activities;

import static android.os.AsyncTask.THREAD_POOL_EXECUTOR;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.franmontiel.localechanger.LocaleChanger;
import com.franmontiel.localechanger.utils.ActivityRecreationHelper;
import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.R;
import com.cyrebex.adapters.UrenListItem;
import com.cyrebex.asynctasks.AddObject;
import com.cyrebex.asynctasks.Auth;
import com.cyrebex.asynctasks.GetAdhocWorkorders;
import com.cyrebex.asynctasks.GetAppConfig;
import com.cyrebex.asynctasks.GetClientAddresses;
import com.cyrebex.asynctasks.GetClients;
import com.cyrebex.asynctasks.GetContacts;
import com.cyrebex.asynctasks.GetCustomFields;
import com.cyrebex.asynctasks.GetEmployees;
import com.cyrebex.asynctasks.GetErrors;
import com.cyrebex.asynctasks.GetFields;
import com.cyrebex.asynctasks.GetFlows;
import com.cyrebex.asynctasks.GetForms;
import com.cyrebex.asynctasks.GetHourSettings;
import com.cyrebex.asynctasks.GetHourTypes;
import com.cyrebex.asynctasks.GetInfo;
import com.cyrebex.asynctasks.GetInvoiceTransactionTypes;
import com.cyrebex.asynctasks.GetMaterial;
import com.cyrebex.asynctasks.GetMaterialCategories;
import com.cyrebex.asynctasks.GetMaterialTypes;
import com.cyrebex.asynctasks.GetMaterials;
import com.cyrebex.asynctasks.GetObjects;
import com.cyrebex.asynctasks.GetPaymentMethods;
import com.cyrebex.asynctasks.GetPriorities;
import com.cyrebex.asynctasks.GetProjects;
import com.cyrebex.asynctasks.GetSchedule;
import com.cyrebex.asynctasks.GetSkills;
import com.cyrebex.asynctasks.GetSnippets;
import com.cyrebex.asynctasks.GetSolutions;
import com.cyrebex.asynctasks.GetTabletDataMessage;
import com.cyrebex.asynctasks.GetTabletSettings;
import com.cyrebex.asynctasks.GetVat;
import com.cyrebex.asynctasks.GetWarehouseArticle;
import com.cyrebex.asynctasks.GetWarehouses;
import com.cyrebex.asynctasks.GetWorkStatus;
import com.cyrebex.asynctasks.GetWorkTypes;
import com.cyrebex.asynctasks.SendClientAddress;
import com.cyrebex.asynctasks.SendClientAsyncTask;
import com.cyrebex.asynctasks.SendClientContact;
import com.cyrebex.asynctasks.SendObjectPart;
import com.cyrebex.asynctasks.SendWorkOrderInterim;
import com.cyrebex.asynctasks.SyncChangedWorksheets;
import com.cyrebex.asynctasks.SyncOrderNrs;
import com.cyrebex.asynctasks.UpdateObjectField;
import com.cyrebex.asynctasks.UrlManager;
import com.cyrebex.custom.DeviceUuidFactory;
import com.cyrebex.custom.HourColumnFilter;
import com.cyrebex.custom.KeyboardUtils;
import com.cyrebex.custom.MaterialColumnFilter;
import com.cyrebex.custom.MaterieelColumnFilter;
import com.cyrebex.custom.ObjectsColumnFilter;
import com.cyrebex.custom.WerkbonnenAgendaFilter;
import com.cyrebex.custom.WerkbonnenFilter;
import com.cyrebex.custom.permission.Nammu;
import com.cyrebex.custom.permission.PermissionCallback;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.data.LanguageConverter;
import com.cyrebex.data.LocationHelper;
import com.cyrebex.data.SyncManager;
import com.cyrebex.fragments.ClientsOverview;
import com.cyrebex.fragments.DashboardFragment;
import com.cyrebex.fragments.GeschiedenisView;
import com.cyrebex.fragments.MenuList;
import com.cyrebex.fragments.SelectAdministration;
import com.cyrebex.fragments.SettingsFragment;
import com.cyrebex.fragments.Timesheets;
import com.cyrebex.fragments.CyrebexView;
import com.cyrebex.fragments.flowsteps.StepFragment;
import com.cyrebex.fragments.flowsteps.interfaces.AsyncResponse;
import com.cyrebex.object.versionmanager.WVersionManager;
import com.cyrebex.objects.AccountAdministration;
import com.cyrebex.objects.AuthEmployee;
import com.cyrebex.objects.CompanyColor;
import com.cyrebex.objects.Customer;
import com.cyrebex.objects.CustomerAddress;
import com.cyrebex.objects.CustomerClient;
import com.cyrebex.objects.CustomerContact;
import com.cyrebex.objects.Material;
import com.cyrebex.objects.ObjectPart;
import com.cyrebex.objects.PaymentMethod;
import com.cyrebex.objects.PushHelper;
import com.cyrebex.objects.TableListRow;
import com.cyrebex.objects.TabletData;
import com.cyrebex.objects.TemporaryWorkStatus;
import com.cyrebex.objects.WorkType;
import com.cyrebex.objects.Worker;
import com.cyrebex.objects.WorkorderObject;
import com.cyrebex.objects.WorkorderStatus;
import com.cyrebex.objects.Worksheet;
import com.cyrebex.objects.WorksheetStatusPost;
import com.cyrebex.services.GpsReadingService;
import com.cyrebex.workflow.MultiPaneWorkflowActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.chalup.microorm.MicroOrm;
import org.droidparts.concurrent.task.AsyncTask;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Extending PinCompatActivity puts the screen behind the PIN lock that onStart enables or
 * disables. The administration listener is invoked when the user picks an administration before
 * creating a work order; switchFragement shows that picker only when more than one administration
 * is stored.
 */
public class MainActivity extends PinCompatActivity implements SelectAdministration.OnAdministrationSelectedListener {

    private static final String TAG = "MainActivity";
    private static final int REQUEST_CODE_ENABLE = 11;
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    /**
     * Default-preferences key that onDrawerClosed sets to true the first time the drawer closes
     * while mUserLearnedDrawer is still false.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    private static final String PREF_OUTSMART_DIALOG_SHOWN = "navigation_drawer_learned";
    /**
     * Assigned outside the code shown here. updateOrRequestPermissions launches a request through
     * it only when it is non-null and at least one permission is missing; otherwise that method
     * requests nothing.
     */
    public static ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Progress dialogs registered by other screens. In the onDestroy branch where isDestroyed
     * reports false, each dialog that is still showing is dismissed and the list is emptied.
     */
    public static List<ProgressDialog> dialogs = new ArrayList<>();
    public static List<AlertDialog> alertDialogs = new ArrayList<>();
    /**
     * Tasks tracked across the app. The same onDestroy branch cancels, with interruption, each
     * task whose status is RUNNING and leaves pending or finished tasks untouched; the list itself
     * is not cleared there.
     */
    public static List<android.os.AsyncTask> asyncTasks = new ArrayList<>();
    /**
     * Fragment tags that switchFragement passes to transaction.replace and that getCyrebexView,
     * getGeschiedenisView and getStepFragment look up. A fragment added under any other tag is not
     * found by those lookups.
     */
    public static String GESCHIEDENIS = "GESCHIEDENIS";
    public static String WERKBONSTEP = "WERKBONSTEP";
    public static String CYREBEX = "CYREBEX";
    public static String KLANTEN = "KLANTEN";
    public static String INSTELLINGEN = "INSTELLINGEN";
    public static String INSTELLINGEN2 = "INSTELLINGEN2";
    public static String HELP = "HELP";
    public static String DASHBOARD = "DASHBOARD";
    public static String HOURS = "HOURS";
    /**
     * When true, back presses fall through to the platform's default back handling. Closing an
     * open layer in the CyrebexView resets it to false, so the next back press goes through this
     * class's own navigation rules again.
     */
    public static boolean backenabled = false;
    /**
     * Set in onCreate from a non-empty triggerConnect intent extra; while it is true, the first
     * screen chosen at startup is settings, whatever the profile state.
     */
    public static boolean triggerConnect = false;
    /**
     * Per-category sync flags. Each local push routine sets its own flag to true when it finds
     * nothing left to send. The connectivity receiver resets the relation, object and address
     * flags to false on every reconnect, before it pushes again.
     */
    public static boolean isRelationSynced = false;
    public static boolean isAddressSynced = false;
    public static boolean isObjectSynced = false;
    public static boolean isUpdatedObjectsSynced = false;
    public static boolean isObjectPartsSynced = false;
    public static boolean syncFromSend = false;
    public static boolean readPermissionGranted = false;
    public static boolean writePermissionGranted = false;
    /**
     * The worksheet currently being created or edited, shared by every screen. Most handlers here
     * return early when it is null. The OPEN CYREBEX intent action, the type-of-work picker and
     * other screens fill it.
     */
    public static Worksheet edit;
    /**
     * Created in onCreate, or lazily in startTrackingIntent, and then read statically. Static
     * helpers such as setUDID(Context) and syncWorkstatusses(Context) therefore need one of those
     * paths to have run first.
     */
    public static ObjectHelper helper;
    public static WebView view;
    /**
     * Counter kept for other screens; onDestroy resets it to 0 in the branch where isDestroyed
     * reports true.
     */
    public static int pendingChangedCount = 0;
    public static final String MESSENGER_INTENT_KEY = "workorderapp-intent-key";
    /**
     * Used in onCreate to tag crash reports with the company id and employee number.
     */
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    Context mContext;
    MenuList menu;
    int currently_shown;
    GpsReadingService readingService;
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private AppBarLayout appBarLayout;
    Toolbar mToolbar;
    private TextView actionBarTitle;
    private TextView actionBarSubTitle;
    private CompactCalendarView compactCalendarView;
    private ImageView collapseIcon;
    private LinearLayout datePickerButton;
    /**
     * Guards the one-time write of PREF_USER_LEARNED_DRAWER, so the preference is written at most
     * once per activity instance.
     */
    private boolean mUserLearnedDrawer;
    private DrawerLayout mDrawerLayout;
    private SharedPreferences prefs;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Intended expansion state of the app bar. The date-picker click handler toggles it and
     * collapseToolbar sets it to false; the arrow rotation is chosen from it before it flips.
     */
    private boolean isExpanded;
    /**
     * Set in onCreate to the activity just created and returned by getInstance. It holds the most
     * recent instance, not necessarily a visible one.
     */
    private static MainActivity instance;

    /**
     * Calendar date and time kept by switchFragement when the administration picker has to come
     * first. onAdministrationSelectedListener uses them once to prefill the new work order and
     * then resets them to empty.
     */
    private String workDateCalenderItem = "";
    private String workTimeCalenderItem = "";

    /**
     * Marker event types that carry no data. Posting an instance on EventBus selects the
     * onMessageEvent overload declared for that exact type. These first two send the worksheet
     * with the Bewaard status; the employee variant sends it on behalf of edit.changedEmployee.
     */
    public static class SaveWorkOrderInterimEvent {
    }

    public static class SaveWorkOrderInterimEmployeeChangeEvent {
    }

    /**
     * These New variants send the worksheet with the Klaargezet status instead. Only the
     * non-employee New event goes through the MyCountTimer debounce window.
     */
    public static class SaveWorkOrderInterimEventNew {
    }

    public static class SaveWorkOrderInterimEmployeeChangeEventNew {
    }

    /**
     * Wraps the private MyPrefsFile preferences. Most getters read a key with a default value,
     * most setters write synchronously with commit, and objects are stored as pretty-printed Gson
     * JSON. The constructor also registers translated labels with LanguageConverter and fills
     * types and betalingmethodes, so building one needs a Context that can resolve the app's
     * string resources.
     */
    public static class ObjectHelper {
        public static String MESSAGE = "MESSAGE";
        /**
         * Translated work-type labels in LanguageConverter key order. displayTypeOfWorkPicker
         * falls back to them when no server work types are stored.
         */
        public ArrayList<String> types = new ArrayList<>();
        /**
         * Payment-method labels: server methods plus an optional DEFAULT_PAYMENT entry, or else
         * the translated built-in methods, as the constructor decides.
         */
        public ArrayList<String> betalingmethodes = new ArrayList<>();
        public Worker werknemer;
        public Customer bedrijf;
        public String bedrijfsid;
        public String laatst_bijgewerkt;
        /**
         * Created lazily by getUren, so that getter never returns null; setUren can still replace
         * it with null, and the next getUren call then creates a fresh empty list.
         */
        public List<UrenListItem> uren;
        public List<CustomerClient> klanten;
        public List<Material> materialen;
        public Worksheet huidigeworksheet;
        public List<Worksheet> werkbonnen;
        public LanguageConverter lang;

        /**
         * A single editor is created in the constructor and reused by every setter. commit writes
         * synchronously and returns after the disk write, so a value is stored by the time a
         * setter returns.
         */
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        Context activity;

        /**
         * When appArguments is non-null, it is first committed under the CONFIG key, replacing any
         * earlier value. The stored JSON is then parsed, so a null argument just reads back what
         * was saved before. Nothing stored gives an empty string, which Gson parses to null;
         * malformed JSON is recorded in Crashlytics and also yields null.
         */
        public static TabletData getTabletData(Context mContext, String appArguments, String CONFIG) {
            SharedPreferences settings = mContext.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            TabletData data = null;
            if (appArguments != null) {
                editor.putString(CONFIG, appArguments).commit();
            }
            try {
                String tabletdata = settings.getString(CONFIG, "");
                Gson gson = new Gson();
                data = gson.fromJson(tabletdata, TabletData.class);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return data;
        }


        public ObjectHelper(Context activity) {
            // Each key has its first nine characters removed, and the remainder is looked up as a
            // string resource name. getIdentifier returns 0 for an unknown name, and getString
            // then throws, so every key must match an existing resource. Each translated label is
            // registered back to its key so LanguageConverter can convert it later.
            for (String s : LanguageConverter.getAllValuesTypeOfWork().keySet()) {

                int resId = activity.getResources().getIdentifier(s.substring(9), "string", activity.getPackageName());
                types.add(activity.getString(resId));
                LanguageConverter.addTypeOfWork(activity.getString(resId), s);

            }


            List<PaymentMethod> paymentMethods = Helper.getPaymentMethods(activity);
            // Server payment methods win over the built-in list. A non-empty DEFAULT_PAYMENT
            // tablet setting is appended after them, unless it already appears in the list.
            if (paymentMethods.size() > 0) {
                for (PaymentMethod method : paymentMethods) {
                    betalingmethodes.add(method.getData());
                }
                if (Helper.getTabletSetting(activity, "DEFAULT_PAYMENT") != null && !Helper.getTabletSetting(activity, "DEFAULT_PAYMENT").equals("")
                        && !betalingmethodes.contains(Helper.getTabletSetting(activity, "DEFAULT_PAYMENT"))) {
                    betalingmethodes.add(Helper.getTabletSetting(activity, "DEFAULT_PAYMENT"));
                }
            } else {
                // With no server payment methods, the built-in methods are translated the same way
                // and registered for conversion. The DEFAULT_PAYMENT tablet setting is not
                // consulted in this branch.
                for (String s : LanguageConverter.getAllValuesBetaaling().keySet()) {
                    int resId = activity.getResources().getIdentifier(s.substring(9), "string", activity.getPackageName());
                    betalingmethodes.add(activity.getString(resId));
                    LanguageConverter.addBetaalingMethod(activity.getString(resId), s);
                }


            }

            // Work-order statuses are only registered for translation; they are not collected into
            // a list on this object.
            for (String s : LanguageConverter.getAllValuesCyrebexStatus().keySet()) {
                int resId = activity.getResources().getIdentifier(s.substring(9), "string", activity.getPackageName());
                LanguageConverter.addWerkbonstatus(activity.getString(resId), s);


            }


            // settings and editor are assigned only after the loops above. The loops use only
            // static helpers and the activity, so they do not need these fields.
            settings = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            editor = settings.edit();

            this.activity = activity;

        }

        /**
         * Serialises the worksheet to JSON under the key cyrebex. The huidigeworksheet field is
         * not assigned here; only the preference entry changes.
         */
        public void setHuidigeWorksheet(Worksheet worksheet) {
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            String serializedObject = gson.toJson(worksheet);
            editor.putString("cyrebex", serializedObject);
            editor.commit();
        }

        /**
         * Returns an empty string when no company id has been stored. onStart uses that empty
         * value to skip location tracking.
         */
        public String getBedrijfsID() {
            return settings.getString("bedrijfsid", "");
        }

        public void setBedrijfsID(String bedrijfs_id) {
            editor.putString("bedrijfsid", bedrijfs_id);
            editor.commit();
        }

        public String getPlan() {
            return settings.getString("companyPlan", "");
        }

        public void setPlan(String plan) {
            editor.putString("companyPlan", plan);
            editor.commit();
        }

        public String getLogo() {
            return settings.getString("logo", "");
        }

        public void setLogo(String logo) {
            editor.putString("logo", logo);
            editor.commit();
        }

        /**
         * Throttles location updates. With no stored stamp, it records the current time and
         * returns true. Otherwise it returns true and refreshes the stamp only when at least
         * interval milliseconds have passed, so the window is always measured from the last call
         * that returned true.
         */
        public boolean updateLocation(int interval) {
            long d = settings.getLong("gpsdate", 0);
            if (d == 0) {
                editor.putLong("gpsdate", Calendar.getInstance(Locale.US).getTimeInMillis());
                editor.commit();
                return true;
            } else {
                // Both times are truncated to whole seconds and interval is divided by 1000 with
                // integer division. Example: interval 300000 gives 300 seconds; a stamp taken 200
                // seconds ago gives 200, which is below 300, so the method returns false and the
                // stamp is kept.
                long vergelijk = (Calendar.getInstance(Locale.US).getTimeInMillis() / 1000) - (d / 1000);
                if (vergelijk >= interval / 1000) {
                    editor.putLong("gpsdate", Calendar.getInstance(Locale.US).getTimeInMillis());
                    editor.commit();
                    return true;
                } else {
                    return false;
                }
            }
        }

        public String getWorkerImage() {
            return settings.getString("workerimage", "");
        }

        public void setWorkerImage(String workerimage) {
            editor.putString("workerimage", workerimage);
            editor.commit();
        }

        /**
         * Builds a zero-padded day-month-year hour:minute string by hand. Example: day 5,
         * Calendar.MONTH 2 (the month index starts at 0), hour 9 and minute 7 give "05-03-"
         * followed by the year, a space, and "09:07".
         */
        public void setLaatstBijgewerkt() {
            Calendar c = Calendar.getInstance();
            String string_date = "";
            if (c.get(Calendar.DAY_OF_MONTH) < 10) {
                string_date = "0" + c.get(Calendar.DAY_OF_MONTH) + "-";
            } else {
                string_date = c.get(Calendar.DAY_OF_MONTH) + "-";
            }
            if ((c.get(Calendar.MONTH) + 1) < 10) {
                string_date += "0" + (c.get(Calendar.MONTH) + 1) + "-";
            } else {
                string_date += (c.get(Calendar.MONTH) + 1) + "-";
            }
            string_date += c.get(Calendar.YEAR) + " ";
            if (c.get(Calendar.HOUR_OF_DAY) < 10) {
                string_date += "0" + c.get(Calendar.HOUR_OF_DAY) + ":";
            } else {
                string_date += c.get(Calendar.HOUR_OF_DAY) + ":";
            }
            if (c.get(Calendar.MINUTE) < 10) {
                string_date += "0" + c.get(Calendar.MINUTE);
            } else {
                string_date += c.get(Calendar.MINUTE);
            }
            // Stores the localised label, a space and the formatted time as one string, so
            // getLaatstBijgewerkt returns display text, not a parseable date.
            editor.putString("bijgewerkt", activity.getString(R.string.laatst_bijgewerkt) + " " + string_date);
            editor.commit();
        }

        public String getLaatstBijgewerkt() {
            return settings.getString("bijgewerkt", "");

        }

        /**
         * These methods will retrieve or update the customers object in the sharedpreferences
         */
        public Customer getCustomer() {
            // Returns null when nothing is stored, because Gson parses an empty string to null.
            // IsWorkerAndCompanyCompleted checks for that null before reading any fields.
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            Type collectionType = new TypeToken<Customer>() {
            }.getType();
            return gson.fromJson(settings.getString("customer", ""), collectionType);
        }

        public void setCustomer(Customer customer) {
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            String serializedObject = gson.toJson(customer);
            editor.putString("customer", serializedObject);
            editor.commit();
        }

        /**
         * Returns null when no employee has been stored. onCreate checks for null before reading
         * the employee number for Crashlytics.
         */
        public AuthEmployee getAuthEmployee() {
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            Type collectionType = new TypeToken<AuthEmployee>() {
            }.getType();
            return gson.fromJson(settings.getString("AuthEmployee", ""), collectionType);

        }

        public void setAuthEmployee(AuthEmployee authEmployee) {
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            String serializedObject = gson.toJson(authEmployee);
            editor.putString("AuthEmployee", serializedObject);
            editor.commit();

        }

        /**
         * Unlike setUDID, this overwrites any stored id. The value is upper-cased, so udid must be
         * non-null.
         */
        public void setForceUDID(String udid) {
            editor.putString("UDID", udid.toUpperCase());
            editor.commit();
        }

        public String getUDID() {
            return settings.getString("UDID", "");
        }

        /**
         * Only the first id sticks. Example: with ANDR-ABC already stored, a call with andr-xyz
         * leaves ANDR-ABC in place. commit still runs when nothing was queued, and the value is
         * upper-cased only when it is actually stored.
         */
        public void setUDID(String udid) {
            if (getUDID().equals("")) {
                editor.putString("UDID", udid.toUpperCase());
            }
            editor.commit();
        }

        public String getActiveAdministration() {
            return settings.getString("ActiveAdministration", "");
        }

        /**
         * Null or empty names are ignored, so an earlier choice is never wiped. apply writes to
         * disk in the background but updates the in-memory preferences at once, so
         * getActiveAdministration sees the new value immediately.
         */
        public void setActiveAdministration(String administration) {
            if (administration == null || administration.equals("")) {
                return;
            }
            editor.putString("ActiveAdministration", administration);
            editor.apply();
        }

        /**
         * Stores an empty string, which Gson parses to null; getAccountAdministrations then
         * returns an empty list.
         */
        public void clearAdministrations() {
            editor.putString("AccountAdministrations", "");
            editor.commit();
        }

        /**
         * Returns a new empty list, never null, when nothing is stored or the stored JSON parses
         * to null. Callers such as switchFragement compare its size directly.
         */
        public List<AccountAdministration> getAccountAdministrations(Context mContext) {

            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            Type collectionType = new TypeToken<List<AccountAdministration>>() {
            }.getType();
            List<AccountAdministration> list = gson.fromJson(settings.getString("AccountAdministrations", ""), collectionType);
            if (list != null) {
                return list;
            } else {
                return new ArrayList<>();
            }

        }

        public void setAccountAdministrations(List<AccountAdministration> administrations) {
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            String serializedObject = gson.toJson(administrations);
            editor.putString("AccountAdministrations", serializedObject);
            editor.commit();

        }

        /**
         * Methods for the Werkbonnenlijst
         */

        public void setDefaultTableConfig(List<TableListRow> config) {

            // Column configuration for the worksheet list, stored as JSON under TableListRows. The
            // other set and getDefault...Config pairs below follow the same pattern, each with its
            // own key and default filter.
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            String serializedObject = gson.toJson(config);
            editor.putString("TableListRows", serializedObject);
            editor.commit();

        }

        /**
         * When nothing is stored, the WerkbonnenFilter default is saved and the method calls
         * itself once to read it back. The caller therefore receives the persisted copy, not the
         * object built by defaultConfig.
         */
        public List<TableListRow> getDefaultTableConfig(Context mContext) {

            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            Type collectionType = new TypeToken<List<TableListRow>>() {
            }.getType();
            List<TableListRow> list = gson.fromJson(settings.getString("TableListRows", ""), collectionType);
            if (list != null) {
                return list;
            } else {
                setDefaultTableConfig(WerkbonnenFilter.defaultConfig(mContext));
                return getDefaultTableConfig(mContext);

            }

        }

        public void setDefaultAgendaConfig(List<TableListRow> config) {

            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            String serializedObject = gson.toJson(config);
            editor.putString("TableListRowsAgenda", serializedObject);
            editor.commit();

        }

        /**
         * Same read-or-seed pattern, using the TableListRowsAgenda key and WerkbonnenAgendaFilter
         * defaults.
         */
        public List<TableListRow> getDefaultAgendaConfig(Context mContext) {

            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            Type collectionType = new TypeToken<List<TableListRow>>() {
            }.getType();
            List<TableListRow> list = gson.fromJson(settings.getString("TableListRowsAgenda", ""), collectionType);
            if (list != null) {
                return list;
            } else {
                setDefaultAgendaConfig(WerkbonnenAgendaFilter.defaultConfig(mContext));
                return getDefaultAgendaConfig(mContext);

            }
        }

        public void setDefaultMaterialConfig(List<TableListRow> config) {
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            String serializedObject = gson.toJson(config);
            editor.putString("TableListRowsMaterial", serializedObject);
            editor.commit();
        }

        public void setDefaultMaterieelConfig(List<TableListRow> config) {
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            String serializedObject = gson.toJson(config);
            editor.putString("TableListRowsMaterieel", serializedObject);
            editor.commit();
        }

        public void setDefaultObjectsConfig(List<TableListRow> config) {
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            String serializedObject = gson.toJson(config);
            editor.putString("TableListRowsObjects", serializedObject);
            editor.commit();
        }

        public void setDefaultHourConfig(List<TableListRow> config) {
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            String serializedObject = gson.toJson(config);
            editor.putString("TableListRowsHour", serializedObject);
            editor.commit();
        }

        /**
         * Same read-or-seed pattern, using the TableListRowsMaterial key and MaterialColumnFilter
         * defaults.
         */
        public List<TableListRow> getDefaultMaterialConfig(Context mContext) {
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            Type collectionType = new TypeToken<List<TableListRow>>() {
            }.getType();
            List<TableListRow> list = gson.fromJson(settings.getString("TableListRowsMaterial", ""), collectionType);
            if (list != null) {
                return list;
            } else {
                setDefaultMaterialConfig(MaterialColumnFilter.defaultConfig(mContext));
                return getDefaultMaterialConfig(mContext);

            }
        }

        /**
         * Same read-or-seed pattern, using the TableListRowsMaterieel key and
         * MaterieelColumnFilter defaults.
         */
        public List<TableListRow> getDefaultMaterieelConfig(Context mContext) {
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            Type collectionType = new TypeToken<List<TableListRow>>() {
            }.getType();
            List<TableListRow> list = gson.fromJson(settings.getString("TableListRowsMaterieel", ""), collectionType);
            if (list != null) {
                return list;
            } else {
                setDefaultMaterieelConfig(MaterieelColumnFilter.defaultConfig(mContext));
                return getDefaultMaterieelConfig(mContext);

            }
        }

        /**
         * Same read-or-seed pattern, using the TableListRowsObjects key and ObjectsColumnFilter
         * defaults. Note that this getter is named getDefaultObjectConfig while its setter is
         * setDefaultObjectsConfig.
         */
        public List<TableListRow> getDefaultObjectConfig(Context mContext) {
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            Type collectionType = new TypeToken<List<TableListRow>>() {
            }.getType();
            List<TableListRow> list = gson.fromJson(settings.getString("TableListRowsObjects", ""), collectionType);
            if (list != null) {
                return list;
            } else {
                setDefaultObjectsConfig(ObjectsColumnFilter.defaultConfig(mContext));
                return getDefaultObjectConfig(mContext);
            }
        }

        /**
         * Same read-or-seed pattern, using the TableListRowsHour key and HourColumnFilter
         * defaults.
         */
        public List<TableListRow> getDefaultHourConfig(Context mContext) {
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            Type collectionType = new TypeToken<List<TableListRow>>() {
            }.getType();
            List<TableListRow> list = gson.fromJson(settings.getString("TableListRowsHour", ""), collectionType);
            if (list != null) {
                return list;
            } else {
                setDefaultHourConfig(HourColumnFilter.defaultConfig(mContext));
                return getDefaultHourConfig(mContext);
            }
        }

        /**
         * The boolean preferences that follow default to true for prices, automatic warehouse,
         * auto refresh and saving to the back office. They default to false for the worksheet
         * popup, shadow employees and both timer options.
         */
        public boolean showPrices() {
            return settings.getBoolean("showPrices", true);
        }

        public void setShowPrices(boolean showPrices) {
            editor.putBoolean("showPrices", showPrices);
            editor.commit();
        }

        /**
         * Reads a server tablet setting, not a local preference. It returns true only for exactly
         * "1"; null, "0" or any other text gives false.
         */
        public boolean showOldHours() {
            if (Helper.getTabletSetting(activity, "SHOW_OLD_HOURS") != null && Helper.getTabletSetting(activity, "SHOW_OLD_HOURS").equals("1")) {
                return true;
            } else {
                return false;
            }

        }

        public boolean showAutomaticWarehouse() {
            return settings.getBoolean("automaticWarehouse", true);

        }

        public void setAutomaticWarehouse(boolean automaticWarehouse) {
            editor.putBoolean("automaticWarehouse", automaticWarehouse);
            editor.commit();
        }

        /**
         * The default comes from the R.bool.default_portrait resource, so it can differ by device
         * configuration until the user stores a choice. The overload with a boolean argument is
         * the setter.
         */
        public boolean forcePortrait() {
            return settings.getBoolean("forcePortrait", activity.getResources().getBoolean(R.bool.default_portrait));

        }

        public void forcePortrait(boolean forcePortrait) {
            editor.putBoolean("forcePortrait", forcePortrait);
            editor.commit();

        }

        public boolean checkBoxAutoRefresh() {
            return settings.getBoolean("checkBoxAutoRefresh", true);

        }

        public void setCheckBoxAutoRefresh(boolean checkBoxAutoRefresh) {
            editor.putBoolean("checkBoxAutoRefresh", checkBoxAutoRefresh);
            editor.commit();

        }

        public boolean showWorksheetPopup() {
            return settings.getBoolean("showWorksheetPopup", false);
        }

        public void setShowWorksheetPopup(boolean pref) {
            editor.putBoolean("showWorksheetPopup", pref);
            editor.commit();
        }

        public boolean saveToBackoffice() {
            return settings.getBoolean("saveToBackoffice", true);
        }

        public void setSaveToBackoffice(boolean pref) {
            editor.putBoolean("saveToBackoffice", pref);
            editor.commit();
        }

        public boolean preselectShadowEmployees() {
            return settings.getBoolean("preselectShadowEmployees", false);

        }

        public void setpreselectShadowEmployees(boolean preselectShadowEmployees) {
            editor.putBoolean("preselectShadowEmployees", preselectShadowEmployees);
            editor.commit();

        }

        public boolean timerObjectShow() {
            return settings.getBoolean("timerObjectShow", false);
        }

        public void setTimerObjectShow(boolean timerObjectShow) {
            editor.putBoolean("timerObjectShow", timerObjectShow);
            editor.commit();
        }

        public boolean addTimerHoursAutomatically() {
            return settings.getBoolean("timerHoursAutomatically", false);
        }

        public void setAddTimerHoursAutomatically(boolean addTimerHoursAutomatically) {
            editor.putBoolean("timerHoursAutomatically", addTimerHoursAutomatically);
            editor.commit();
        }

        public boolean getAnnouncementDialogShown() {
            return settings.getBoolean(PREF_OUTSMART_DIALOG_SHOWN, false);
        }

        public void setAnnouncementDialogShown(boolean shown) {
            editor.putBoolean(PREF_OUTSMART_DIALOG_SHOWN, shown);
            editor.commit();
        }

        /**
         * Every occurrence of the fragment "AN )" is removed and the cleaned clause is persisted
         * before it is returned. The recursive call repeats the cleanup until no fragment remains,
         * including one formed by joining text around an earlier removal. Example: "AN AN ))"
         * becomes "AN )" and then an empty string.
         */
        public String getWhereClause() {
            String whereClause = settings.getString("whereClause", "");
            if (whereClause.contains("AN )")) {
                setWhereClause(whereClause.replace("AN )", ""));
                whereClause = getWhereClause();
            }
            return whereClause;
        }

        public void setWhereClause(String whereClause) {
            editor.putString("whereClause", whereClause);
            editor.commit();
        }

        /**
         * Adds the keyword when it is missing. Example: a stored "date DESC" is returned as "
         * ORDER BY date DESC" with a leading space for concatenation. An empty value stays empty.
         */
        public String getOrderClause() {
            String orderClause = settings.getString("orderClause", "");
            if (!orderClause.equals("") && !orderClause.contains("ORDER BY")) {
                orderClause = " ORDER BY " + orderClause;
            }
            return orderClause;
        }

        public void setOrderClause(String orderClause) {
            editor.putString("orderClause", orderClause);
            editor.commit();
        }

        /**
         * Defaults to 0 when no history filter has been saved.
         */
        public int getGeschiedenisFilter() {
            return settings.getInt("geschiedenisFilter", 0);

        }

        public void setGeschiedenisFilter(int filter) {
            editor.putInt("geschiedenisFilter", filter);
            editor.commit();
        }

        public Worker getWorker() {
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            Type collectionType = new TypeToken<Worker>() {
            }.getType();
            return gson.fromJson(settings.getString("worker", ""), collectionType);
        }

        public void setWorker(Worker worker) {
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            String serializedObject = gson.toJson(worker);
            editor.putString("worker", serializedObject);
            editor.commit();
        }

        /**
         * The profile counts as complete only when both objects exist and the employee first name,
         * last name and number, and the company name, are all non-null and non-empty.
         * switchFragement blocks every screen except settings until this returns true.
         */
        public boolean IsWorkerAndCompanyCompleted() {
            Worker worker = getWorker();
            Customer customer = getCustomer();

            if ((worker == null || customer == null) || ((worker.getEmployeeName() == null || worker.getEmployeeName().equals("")) || (worker.getEmployeeLastname() == null || worker.getEmployeeLastname().equals("")) || (worker.getEmployeeNr() == null || worker.getEmployeeNr().equals("")) || (customer.getCompany() == null || customer.getCompany().equals("")))) {
                return false;
            } else {
                return true;
            }

        }

        public List<UrenListItem> getUren() {
            if (uren == null) {
                uren = new ArrayList<>();
            }
            return uren;
        }

        public void setUren(List<UrenListItem> uren) {
            this.uren = uren;
        }


    }

    /**
     * Returns 0 when the package lookup throws; the exception is recorded in Crashlytics.
     */
    public static int getVersionCode(Context mContext) {
        int v = 0;
        try {
            v = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return v;
    }

    public static void boolChanged(Context mContext) {
    }

    /**
     * Needs helper to exist already. The id is ANDR- followed by the device UUID, and because
     * ObjectHelper.setUDID keeps an existing value, this stores it only the first time.
     */
    public static void setUDID(Context mContext) {
        helper.setUDID("ANDR-" + new DeviceUuidFactory(mContext).getDeviceUuid().toString());
    }

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with LocaleChanger before anything else, so resources resolve in
        // the chosen locale from onCreate on. ActivityRecreationHelper in onResume and onDestroy
        // completes that locale handling.
        super.attachBaseContext(LocaleChanger.configureBaseContext(base));
    }


    public ObjectHelper getObjectHelper() {
        return helper;
    }

    public void setActionBarTitle(String title) {
        setActionBarTitle(title, null, false);
    }

    /**
     * Does nothing until onCreate has bound the title views. A non-collapsible title hides the
     * subtitle and the arrow and disables the date-picker button. The drag callback captures
     * isCollapsable, so the app bar can be dragged only for collapsible titles; each call replaces
     * the callback, so the latest title decides.
     */
    public void setActionBarTitle(String title, String subtitle, boolean isCollapsable) {
        if (actionBarTitle != null) {
            actionBarTitle.setText(title);
            actionBarSubTitle.setText(subtitle);
            if (!isCollapsable) {
                collapseIcon.setVisibility(View.GONE);
                actionBarSubTitle.setVisibility(View.GONE);
                datePickerButton.setEnabled(false);

            } else {
                collapseIcon.setVisibility(View.VISIBLE);
                actionBarSubTitle.setVisibility(View.VISIBLE);
                datePickerButton.setEnabled(true);
            }

            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
            if (behavior != null) {
                behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override
                    public boolean canDrag(AppBarLayout appBarLayout) {
                        return isCollapsable;
                    }
                });
            }
        }
    }

    /**
     * Turns the arrow to 180 degrees, records the collapsed state, and animates the app bar
     * closed.
     */
    public void collapseToolbar() {
        ViewCompat.animate(collapseIcon)
                .rotation(180)
                .start();
        setExpanded(false);
        getAppBarLayout().setExpanded(false, true);
    }

    /**
     * Requires edit to be non-null. The local row is found by the server worksheet id when that id
     * is non-null and non-empty, and otherwise by the temporary id. Example: a server id of ""
     * with a temporary id of "T1" looks up "T1".
     */
    private void checkImagesNotSynced() {
        int count = 0;
        Integer dbid = 0;
        if (edit.getWorksheet_id() == null) {

            if (edit.getTemporaryId() != null && !edit.getTemporaryId().equals("")) {
                dbid = DatabaseHelper.Companion.getWorksheetById(MainActivity.this, edit.getTemporaryId());

                count = DatabaseHelper.Companion.getImagesRows(MainActivity.this, dbid);

            }

        } else {
            if (!edit.getWorksheet_id().equals("")) {
                dbid = DatabaseHelper.Companion.getWorksheetById(MainActivity.this, edit.getWorksheet_id());

                count = DatabaseHelper.Companion.getImagesRows(MainActivity.this, dbid);

            } else {

                if (edit.getTemporaryId() != null && !edit.getTemporaryId().equals("")) {
                    dbid = DatabaseHelper.Companion.getWorksheetById(MainActivity.this, edit.getTemporaryId());

                    count = DatabaseHelper.Companion.getImagesRows(MainActivity.this, dbid);

                }
            }

        }

        // A database id of 0 means no local row was found. Images are therefore flagged as
        // unsynced only for a worksheet that exists locally and has at least one image row.
        if (dbid != 0 && count > 0) {
            edit.imagesChanged = true;
            edit.changed = true;
        }
    }

    /**
     * Called with the administration picked in SelectAdministration. If no clients are stored
     * locally, everything is fetched for the new administration; otherwise only the reference data
     * is refreshed. Either way, a new work order is then opened, prefilled with any calendar slot
     * kept by switchFragement.
     */
    @Override
    public void onAdministrationSelectedListener(String administration) {

        helper.setActiveAdministration(administration);

        if (DatabaseHelper.Companion.getKlantCount(mContext) == 0) {
            if (syncAllFromAdministration()) {
                // The full sync runs asynchronously, so the new-work-order screen opens two
                // seconds later instead of waiting for the fetches. The stored calendar slot is
                // used once and then cleared. If the sync fails to start, no work order is opened.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (workDateCalenderItem == null || workTimeCalenderItem == null || (workDateCalenderItem.equals("") && workTimeCalenderItem.equals(""))) {
                            getGeschiedenisView().showNewWorkorder();
                        } else {
                            getGeschiedenisView().showNewWorkorder(workDateCalenderItem, workTimeCalenderItem);
                            workDateCalenderItem = "";
                            workTimeCalenderItem = "";
                        }
                    }
                }, 2000);
            }

        } else {
            syncBasicFromAdministration();
            // If either stored value is null, the plain new-work-order screen opens; if both are
            // empty strings, the same happens. Only when both are set is the slot passed on and
            // then cleared.
            if (workDateCalenderItem != null && workTimeCalenderItem != null) {
                if (workDateCalenderItem.equals("") && workTimeCalenderItem.equals("")) {
                    getGeschiedenisView().showNewWorkorder();
                } else {
                    getGeschiedenisView().showNewWorkorder(workDateCalenderItem, workTimeCalenderItem);
                    workDateCalenderItem = "";
                    workTimeCalenderItem = "";
                }
            } else {
                getGeschiedenisView().showNewWorkorder();
            }

        }
    }

    /**
     * Auth is started with execute(), and every fetch is started on the shared thread pool, so the
     * fetches do not wait for authentication to finish. It returns true once all tasks are queued,
     * and false only when starting one of them throws.
     */
    public boolean syncAllFromAdministration() {
        try {
            Auth auth = new Auth(this, null, false, null, null, false, false);
            auth.execute();
            new GetInfo(MainActivity.this, true).executeOnExecutor(THREAD_POOL_EXECUTOR, helper.getUDID());

            new GetMaterial(MainActivity.this, null, null, null, true, null).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetInfo(MainActivity.this, true).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetClients(MainActivity.this, null, null, null, true, null).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetTabletDataMessage(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetEmployees(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetHourTypes(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetWorkTypes(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetPaymentMethods(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetWorkStatus(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetPriorities(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetErrors(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetSkills(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetAdhocWorkorders(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetWarehouses(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetSolutions(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetMaterialTypes(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetInvoiceTransactionTypes(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetFlows(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetSnippets(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetVat(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetProjects(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetTabletSettings(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetHourSettings(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);

            new GetCustomFields(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);

            new GetForms(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);

            new GetMaterialCategories(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetClientAddresses(MainActivity.this, true).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetContacts(MainActivity.this, true).executeOnExecutor(THREAD_POOL_EXECUTOR);
            new GetFields(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);

            // The success time is recorded when the fetches are queued, not when they complete. It
            // is formatted as yyyy-MM-dd HH:mm:ss and filed under "general" for the active
            // administration.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            Helper.setSuccesfullSyncTime(this, date, "general", helper.getActiveAdministration());
            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }


    }

    /**
     * Unlike the full sync, the fetches are started from Auth's callback, so they begin only after
     * authentication reports back. Materials, clients, adhoc orders, forms and tablet messages are
     * not fetched here; addresses and contacts are fetched with the false flag.
     */
    public boolean syncBasicFromAdministration() {
        try {
            Auth auth = new Auth(this, null, false, null, null, false, new AsyncResponse() {
                @Override
                public void processFinish(String result) {
                    Log.d("Callback response ->", result);
                    new GetEmployees(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetHourTypes(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetWorkTypes(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetPaymentMethods(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetWorkStatus(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetPriorities(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetErrors(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetSkills(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetWarehouses(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetSolutions(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetMaterialTypes(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetInvoiceTransactionTypes(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetFlows(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetSnippets(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetVat(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetProjects(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetTabletSettings(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetHourSettings(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetCustomFields(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);

                    new GetMaterialCategories(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetClientAddresses(MainActivity.this, false).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetContacts(MainActivity.this, false).executeOnExecutor(THREAD_POOL_EXECUTOR);
                    new GetFields(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                }
            });
            auth.executeOnExecutor(THREAD_POOL_EXECUTOR);
            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }


    }


    /**
     * Returns false when there is no active network; otherwise it reports whether that network is
     * connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Pushes clients, addresses and contacts created offline. Nothing is sent when the device is
     * offline. Each category's flag is set to true only when that category has nothing local to
     * send.
     */
    private void syncLocalRelations() {

        if (isNetworkAvailable()) {
            SQLiteDatabase db = DatabaseHelper.Companion.getInstance(MainActivity.this).getWritableDatabase();
            int relations = DatabaseHelper.Companion.countLocalClients(db);
            if (relations > 0) {
                List<CustomerClient> clients = DatabaseHelper.Companion.getLocalClients(db, new MicroOrm());
                for (CustomerClient customerClient : clients) {

                    // Locally created codes carry a RAND_ prefix. The code is blanked so the
                    // server assigns one, and the old value travels as prevCode so the reply can
                    // be matched to the local row. A null code is normalised to an empty string
                    // and has no prevCode.
                    String prevCode = "";
                    if (customerClient.getDebtorno() != null) {
                        if (customerClient.getDebtorno().startsWith("RAND_")) {
                            prevCode = customerClient.getDebtorno(); //RAND_NUMBER
                            customerClient.setDebtorno("");

                        }

                    } else {
                        customerClient.setDebtorno("");
                    }

                    SendClientAsyncTask task = new SendClientAsyncTask(customerClient, MainActivity.this, false, prevCode);
                    DatabaseHelper.Companion.setClientSynced(db, customerClient);

                }
            } else {
                // No local clients are pending, so the relation category counts as synced right
                // away.
                isRelationSynced = true;
                boolChanged(getAppContext());
                Log.d("BoolChangedStatus", "TRES");
            }

            relations = DatabaseHelper.Companion.countLocalAddresses(db);
            if (relations > 0) {
                List<CustomerAddress> addresses = DatabaseHelper.Companion.getLocalAdresses(db, new MicroOrm());
                Gson gson = new Gson();
                for (CustomerAddress address : addresses) {
                    if (address != null) {

                        String prevCode = "";
                        if (address.getCode() != null) {
                            // Addresses use the same RAND_ placeholder rule as clients: the
                            // placeholder is sent as prevCode and the code is blanked for the
                            // server.
                            if (address.getCode().startsWith("RAND_")) {
                                prevCode = address.getCode(); //RAND_NUMBER
                                address.setCode("");

                            }

                        } else {
                            address.setCode("");
                        }
                        SendClientAddress task = new SendClientAddress(null);
                        task.execute(gson.toJson(address), prevCode);
                        // Registering an already-registered subscriber makes EventBus throw, so
                        // the isRegistered check lets this run once for every address without
                        // failing.
                        if (!EventBus.getDefault().isRegistered(MainActivity.this)) {
                            EventBus.getDefault().register(MainActivity.this);
                        }
                    }

                }

            } else {
                isAddressSynced = true;
                boolChanged(getAppContext());
                Log.d("BoolChangedStatus", "QUATRO");
            }

            relations = DatabaseHelper.Companion.countLocalContacts(db);

            if (relations > 0) {

                List<CustomerContact> contacts = DatabaseHelper.Companion.getLocalContacts(db, new MicroOrm());
                Gson gson = new Gson();
                for (CustomerContact contact : contacts) {

                    SendClientContact contactSend = new SendClientContact(MainActivity.this);
                    contactSend.execute(gson.toJson(contact));
                    if (!EventBus.getDefault().isRegistered(MainActivity.this)) {
                        EventBus.getDefault().register(MainActivity.this);
                    }

                    // Each contact is removed from the local table right after its send task is
                    // started, without waiting for a server reply.
                    DatabaseHelper.Companion.deleteLocalContact(db, contact);
                }
            }

        }

    }

    /**
     * Pushes objects created offline through AddObject on the thread pool. Nothing is sent when
     * the device is offline, and isObjectSynced is set only when no local objects are pending.
     */
    private void syncLocalObjects() {
        if (isNetworkAvailable()) {
            SQLiteDatabase db = DatabaseHelper.Companion.getInstance(MainActivity.this).getWritableDatabase();
            int localObjectCount = DatabaseHelper.Companion.countLocalObjects(db);
            if (localObjectCount > 0) {
                List<WorkorderObject> objects = DatabaseHelper.Companion.getLocalObjects(db, new MicroOrm());

                for (WorkorderObject object : objects) {
                    String prevCode = "";
                    if (object.getObjCode() != null) {
                        if (object.getObjCode().startsWith("RAND_")) {
                            prevCode = object.getObjCode(); //RAND_NUMBER
                            object.setObjCode("");

                        }
                    }

                    // A non-empty image that does not start with http is treated as a local file
                    // path. It is replaced by a base64 JPEG at quality 90, decoded with 1024 as
                    // the size argument, and a base64 PNG thumbnail decoded with 125 is added. PNG
                    // compression ignores the quality value. If decoding returns null, the
                    // corresponding field is left unchanged.
                    if (object.getObjImage() != null && !object.getObjImage().equals("")) {
                        if (!object.getObjImage().startsWith("http")) {


                            ByteArrayOutputStream bs = new ByteArrayOutputStream();
                            ByteArrayOutputStream bs_small = new ByteArrayOutputStream();

                            Bitmap jpgImage = CyrebexView.decodeSampledBitmapFromResource(object.getObjImage(), 1024);
                            Bitmap jpgImage_small = CyrebexView.decodeSampledBitmapFromResource(object.getObjImage(), 125);

                            if (jpgImage != null) {
                                jpgImage.compress(Bitmap.CompressFormat.JPEG, 90, bs);
                                String encoded = Base64.encodeToString(bs.toByteArray(), Base64.DEFAULT);
                                object.setObjImage(encoded);
                            }


                            if (jpgImage_small != null) {
                                jpgImage_small.compress(Bitmap.CompressFormat.PNG, 90, bs_small);
                                object.setObjThumbString(Base64.encodeToString(bs_small.toByteArray(), Base64.DEFAULT));
                            }

                        }


                    }

                    Gson gson = new Gson();
                    // The object is sent as JSON together with the RAND_ placeholder, if one was
                    // found, so the server reply can be linked to the local record.
                    String json = gson.toJson(object);
                    AddObject addObject = new AddObject(null, null, null, false, getAppContext());
                    addObject.executeOnExecutor(THREAD_POOL_EXECUTOR, json, prevCode);

                }

            } else {
                isObjectSynced = true;
                boolChanged(getAppContext());
                Log.d("BoolChangedStatus", "FIVE");
            }

        }
    }

    /**
     * Pushes field edits made offline to existing objects. It returns early when offline or when
     * no database instance is available.
     */
    private void syncLocalUpdatedObjects() {
        if (isNetworkAvailable() == false) {
            return;
        }

        if (DatabaseHelper.Companion.getInstance(MainActivity.this) == null) {
            return;
        }
        SQLiteDatabase db = DatabaseHelper.Companion.getInstance(MainActivity.this).getWritableDatabase();
        int localUpdateCount = DatabaseHelper.Companion.countLocalUpdate(db);
        if (localUpdateCount > 0) {
            List<WorkorderObject> objects = DatabaseHelper.Companion.getLocalUpdateObjects(db, new MicroOrm());
            for (WorkorderObject object : objects) {

                // A local image path is encoded the same way as for new objects and sent as its
                // own obj_image update before the other fields.
                if (object.getObjImage() != null && !object.getObjImage().startsWith("http")) {


                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    ByteArrayOutputStream bs_small = new ByteArrayOutputStream();

                    Bitmap jpgImage = CyrebexView.decodeSampledBitmapFromResource(object.getObjImage(), 1024);
                    Bitmap jpgImage_small = CyrebexView.decodeSampledBitmapFromResource(object.getObjImage(), 125);

                    if (jpgImage != null) {
                        jpgImage.compress(Bitmap.CompressFormat.JPEG, 90, bs);
                        String encoded = Base64.encodeToString(bs.toByteArray(), Base64.DEFAULT);
                        object.setObjImage(encoded);
                    }


                    if (jpgImage_small != null) {
                        jpgImage_small.compress(Bitmap.CompressFormat.PNG, 90, bs_small);
                        object.setObjThumbString(Base64.encodeToString(bs_small.toByteArray(), Base64.DEFAULT));
                    }

                    UpdateObjectField task = new UpdateObjectField(MainActivity.this);
                    task.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_image", object.getObjImage(), object.getObjCode());

                }


                // Every object field is pushed as its own request keyed by the object code, 35 per
                // object, all queued on the thread pool at once. The order in which they reach the
                // server is therefore not fixed.
                UpdateObjectField task = new UpdateObjectField(this);
                task.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_description", object.getObjDescription(), object.getObjCode());

                UpdateObjectField task2 = new UpdateObjectField(this);
                task2.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_brand", object.getObjBrand(), object.getObjCode());

                UpdateObjectField task3 = new UpdateObjectField(this);
                task3.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_model", object.getObjModel(), object.getObjCode());

                UpdateObjectField task4 = new UpdateObjectField(this);
                task4.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_serialnumber", object.getObjSerialnumber(), object.getObjCode());

                UpdateObjectField task5 = new UpdateObjectField(this);
                task5.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_floor_level", object.getObjFloorLevel(), object.getObjCode());

                UpdateObjectField task6 = new UpdateObjectField(this);
                task6.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_location", object.getObjLocation(), object.getObjCode());

                UpdateObjectField task7 = new UpdateObjectField(this);
                task7.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_price", object.getObjPrice(), object.getObjCode());

                UpdateObjectField task8 = new UpdateObjectField(this);
                task8.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_modified", object.getObjModified(), object.getObjCode());

                UpdateObjectField task9 = new UpdateObjectField(this);
                task9.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_date_installation", object.getObjDateInstallation(), object.getObjCode());

                UpdateObjectField task10 = new UpdateObjectField(this);
                task10.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_date_last_inspection", object.getObjDateLastInspection(), object.getObjCode());

                UpdateObjectField task11 = new UpdateObjectField(this);
                task11.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_date_warranty_expires", object.getObjDateWarrantyExpires(), object.getObjCode());

                UpdateObjectField task12 = new UpdateObjectField(this);
                // The object code is sent both as the value of obj_obj_code and as the key that
                // identifies the object.
                task12.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_obj_code", object.getObjCode(), object.getObjCode());

                UpdateObjectField task13 = new UpdateObjectField(this);
                task13.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_type", object.getObjType(), object.getObjCode());

                UpdateObjectField task14 = new UpdateObjectField(this);
                task14.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_latitude", object.getObjectLatitude(), object.getObjCode());

                UpdateObjectField task15 = new UpdateObjectField(this);
                task15.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_longitude", object.getObjectLongitude(), object.getObjCode());

                UpdateObjectField task16 = new UpdateObjectField(this);
                task16.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_1", object.getObjFreefield1(), object.getObjCode());

                UpdateObjectField task17 = new UpdateObjectField(this);
                task17.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_2", object.getObjFreefield2(), object.getObjCode());

                UpdateObjectField task18 = new UpdateObjectField(this);
                task18.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_3", object.getObjFreefield3(), object.getObjCode());

                UpdateObjectField task19 = new UpdateObjectField(this);
                task19.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_4", object.getObjFreefield4(), object.getObjCode());

                UpdateObjectField task20 = new UpdateObjectField(this);
                task20.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_5", object.getObjFreefield5(), object.getObjCode());

                UpdateObjectField task21 = new UpdateObjectField(this);
                task21.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_6", object.getObjFreefield6(), object.getObjCode());

                UpdateObjectField task22 = new UpdateObjectField(this);
                task22.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_7", object.getObjFreefield7(), object.getObjCode());

                UpdateObjectField task23 = new UpdateObjectField(this);
                task23.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_8", object.getObjFreefield8(), object.getObjCode());

                UpdateObjectField task24 = new UpdateObjectField(this);
                task24.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_9", object.getObjFreefield9(), object.getObjCode());

                UpdateObjectField task25 = new UpdateObjectField(this);
                task25.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_10", object.getObjFreefield10(), object.getObjCode());

                UpdateObjectField task26 = new UpdateObjectField(this);
                task26.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_11", object.getObjFreefield11(), object.getObjCode());

                UpdateObjectField task27 = new UpdateObjectField(this);
                task27.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_12", object.getObjFreefield12(), object.getObjCode());

                UpdateObjectField task28 = new UpdateObjectField(this);
                task28.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_13", object.getObjFreefield13(), object.getObjCode());

                UpdateObjectField task29 = new UpdateObjectField(this);
                task29.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_14", object.getObjFreefield14(), object.getObjCode());

                UpdateObjectField task30 = new UpdateObjectField(this);
                task30.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_15", object.getObjFreefield15(), object.getObjCode());

                UpdateObjectField task31 = new UpdateObjectField(this);
                task31.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_16", object.getObjFreefield16(), object.getObjCode());

                UpdateObjectField task32 = new UpdateObjectField(this);
                task32.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_17", object.getObjFreefield17(), object.getObjCode());

                UpdateObjectField task33 = new UpdateObjectField(this);
                task33.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_18", object.getObjFreefield18(), object.getObjCode());

                UpdateObjectField task34 = new UpdateObjectField(this);
                task34.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_19", object.getObjFreefield19(), object.getObjCode());

                UpdateObjectField task35 = new UpdateObjectField(this);
                task35.executeOnExecutor(THREAD_POOL_EXECUTOR, "obj_freefield_20", object.getObjFreefield20(), object.getObjCode());

                // The object is marked synced right after its updates are queued, not after the
                // server answers them.
                DatabaseHelper.Companion.setUpdatedObjectSynced(db, object);

            }

        }


    }

    /**
     * Pushes object parts created offline. Each part must have a non-null id, because startsWith
     * is called on it directly.
     */
    private void syncLocalObjectParts() {
        if (isNetworkAvailable()) {
            SQLiteDatabase db = DatabaseHelper.Companion.getInstance(MainActivity.this).getWritableDatabase();
            int localObjectPartCount = DatabaseHelper.Companion.countLocalObjectParts(db);
            if (localObjectPartCount > 0) {
                List<ObjectPart> parts = DatabaseHelper.Companion.getLocalObjectParts(db, new MicroOrm());
                for (ObjectPart part : parts) {
                    String previousCode = "";

                    if (part.getOprId().startsWith("RAND_")) {
                        previousCode = part.getOprId(); //RAND_NUMBER
                        part.setOprId("");

                    }
                    Gson gson = new Gson();
                    String json = gson.toJson(part);
                    // The part's material is looked up by the part's code and passed to
                    // SendObjectPart together with three tablet settings: save as copy, close
                    // after save, and add as material.
                    Material mat = DatabaseHelper.Companion.getMaterialByCode(this, part.getOprPrtCode());
                    SendObjectPart sendObjectPart = new SendObjectPart(MainActivity.this, MainActivity.this, Helper.savePartAsCopy(MainActivity.this), Helper.partCloseAfterSave(MainActivity.this), Helper.partAddAsMaterial(MainActivity.this), mat, previousCode);
                    sendObjectPart.executeOnExecutor(THREAD_POOL_EXECUTOR, part);
                    DatabaseHelper.Companion.setObjectPartSynced(db, part);
                }
            }

        }
    }

    /**
     * Marks the edited worksheet as changed and starts a single sync for its local row.
     * getDatabaseId must hold a numeric string; null or non-numeric text makes parseInt throw.
     */
    public static void syncWorkStatus(Context mContext) {
        if (edit != null) {
            edit.setChanged(true, true, true, mContext);
            SyncManager.startSingleSync(mContext, true, false, null, Integer.parseInt(edit.getDatabaseId()));
        }
    }

    /**
     * Posts each status change that was stored while offline, each with its own timestamp. An
     * exception for one entry is recorded and the loop moves on to the next. The stored list is
     * read up to three times.
     */
    private void syncWorkstatusses() {
        if (Helper.getOfflineWorkstatusList(this) != null && Helper.getOfflineWorkstatusList(this).size() > 0) {
            for (TemporaryWorkStatus temporaryStatus : Helper.getOfflineWorkstatusList(this)) {
                try {
                    WorkorderStatus workorderStatus = new WorkorderStatus();
                    Worksheet worksheet = new Worksheet();
                    worksheet.setWorksheet_id(temporaryStatus.getId());
                    worksheet.setWorkStatus(temporaryStatus.getStatus());
                    workorderStatus.setWorkorder(new WorksheetStatusPost(worksheet, temporaryStatus.getTimeStamp()));
                    VerzendenStatusTussentijds task = new VerzendenStatusTussentijds();
                    // The URL is the status endpoint followed by ?DEVICEID=, the stored device id,
                    // and the query text returned by LocationHelper.getLocationQuery.
                    String url = UrlManager.SAVEWORKORDERSTATUS + "?DEVICEID=" + helper.getUDID() + LocationHelper.getLocationQuery(this);
                    task.execute(new Gson().toJson(workorderStatus), url);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Posts the current worksheet's status with an empty timestamp. It needs both edit and helper
     * to be set.
     */
    private static void syncWorkstatusses(Context mContext) {
        if (edit != null) {
            try {
                WorkorderStatus workorderStatus = new WorkorderStatus();
                Worksheet worksheet = new Worksheet();
                worksheet.setWorksheet_id(edit.getWorksheet_id());
                worksheet.setWorkStatus(edit.getWorkStatus());
                workorderStatus.setWorkorder(new WorksheetStatusPost(worksheet, ""));
                VerzendenStatusTussentijds task = new VerzendenStatusTussentijds();
                String url = UrlManager.SAVEWORKORDERSTATUS + "?DEVICEID=" + helper.getUDID() + LocationHelper.getLocationQuery(mContext);
                task.execute(new Gson().toJson(workorderStatus), url);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public static void syncLocalWorksheets(Context mContext) {
    }

    /**
     * Returns true when a connected network exists. Otherwise it returns false, and only when
     * showDialog is true does it also show a non-cancelable notice. The event handlers call it
     * with false as a silent check.
     */
    public boolean checkInternet(boolean showDialog) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return true;
        }
        if (showDialog) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.no_internet_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.main_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
        return false;
    }

    /**
     * Configures WVersionManager against the version URL: a non-cancelable dialog with localised
     * remind-later and update-now labels, an empty ignore label, and a reminder timer of 10. It
     * then starts the check.
     */
    public void checkVersion() {
        WVersionManager versionManager = new WVersionManager(this);
        versionManager.setVersionContentUrl(UrlManager.CURRENTVERSION);
        versionManager.setTitle(getString(R.string.version_upgrade));
        versionManager.setRemindMeLaterLabel(getString(R.string.version_reminder_response_1));
        versionManager.setUpdateNowLabel(getString(R.string.version_reminder_response_2));
        versionManager.setDialogCancelable(false);
        versionManager.setIgnoreThisVersionLabel("");
        versionManager.setReminderTimer(10);
        versionManager.checkVersion();
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so the handler runs after the poster's
     * current work even when the event was posted from the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(SaveWorkOrderInterimEvent event) {
        Log.d("BoolChangedStatus", "SWI-Ja");
        if (edit == null) {
            return;
        }
        // The send path depends on which id the worksheet has: a server worksheet id, a temporary
        // id, or neither. In the last case it can only be identified by its local database id.
        if (edit.getWorksheet_id() != null && !edit.getWorksheet_id().equals("")) {
            if (edit.changed) {
                // With a server id, worksheets in the Verzonden, Compleet or Afgehandeld status
                // are not re-sent. The temporary-id branch below excludes only Verzonden.
                if (!edit.getStatus().equals("Verzonden") && !edit.getStatus().equals("Compleet") && (!edit.getStatus().equals("Afgehandeld"))) {
                    SendWorkOrderInterim send = new SendWorkOrderInterim(null, getGeschiedenisView(), null, this, false, false, false, "Bewaard");
                    // Each changed flag turns off the matching skip inside SendWorkOrderInterim.
                    // Changed documents, images or forms are then uploaded, while unchanged ones
                    // are left out.
                    if (edit.documentsChanged) {
                        send.disableFileSkip();
                    }
                    if (edit.imagesChanged) {
                        send.disableImageSkip();

                    }

                    if (edit.formsChanged) {
                        send.disableFormSkip();

                    }
                    send.executeOnExecutor(THREAD_POOL_EXECUTOR);
                }
                // The changed flag is cleared only while online, so an edit made offline stays
                // flagged for a later event. It is also cleared when the status check above
                // prevented a send.
                if (checkInternet(false)) {
                    edit.changed = false;
                    Log.d("BoolChangedStatus", "setChanged23");
                }

            }
        } else {
            if (edit.getTemporaryId() != null && !edit.getTemporaryId().equals("")) {
                if (edit.changed) {
                    if (!edit.getStatus().equals("Verzonden")) {
                        SendWorkOrderInterim send = new SendWorkOrderInterim(null, getGeschiedenisView(), null, this, false, false, false, "Bewaard");
                        if (edit.documentsChanged) {
                            send.disableFileSkip();
                        }
                        if (edit.imagesChanged) {
                            send.disableImageSkip();

                        }
                        if (edit.formsChanged) {
                            send.disableFormSkip();

                        }
                        send.executeOnExecutor(THREAD_POOL_EXECUTOR);
                    }
                    if (checkInternet(false)) {
                        edit.changed = false;
                        Log.d("BoolChangedStatus", "setChanged23b");
                    }
                }
            } else {
                // A worksheet with neither id is sent at most once for each database id. Helper
                // records the id before sending, and later events for the same row skip it while
                // that record stays.
                if (!Helper.getWorksheetWithoutId(MainActivity.this, edit.getDatabaseId())) {
                    Helper.setWorksheetWithoutId(MainActivity.this, edit.getDatabaseId());
                    if (edit.changed) {
                        if (!edit.getStatus().equals("Verzonden")) {
                            SendWorkOrderInterim send = new SendWorkOrderInterim(null, getGeschiedenisView(), null, this, false, false, false, "Bewaard");
                            if (edit.documentsChanged) {
                                send.disableFileSkip();
                            }
                            if (edit.imagesChanged) {
                                send.disableImageSkip();

                            }
                            if (edit.formsChanged) {
                                send.disableFormSkip();

                            }
                            send.executeOnExecutor(THREAD_POOL_EXECUTOR);
                        }
                        if (checkInternet(false)) {
                            edit.changed = false;
                        }
                    }
                }
            }
        }
        return;

    }

    /**
     * Sends the worksheet on behalf of another employee. edit.changedEmployee must be non-null,
     * because equals is called on it, and it must be non-empty for anything to be sent. No
     * overview view is passed to the sender.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(SaveWorkOrderInterimEmployeeChangeEvent event) {
        if (edit == null) {
            return;
        }

        if (edit.changed && !edit.getStatus().equals("Verzonden") && !edit.changedEmployee.equals("")) {
            SendWorkOrderInterim send = new SendWorkOrderInterim(null, null, edit.changedEmployee, this, false, false, false, "Bewaard");
            if (edit.documentsChanged) {
                send.disableFileSkip();
            }
            if (edit.imagesChanged) {
                send.disableImageSkip();

            }
            if (edit.formsChanged) {
                send.disableFormSkip();

            }
            send.executeOnExecutor(THREAD_POOL_EXECUTOR);
            if (checkInternet(false)) {
                edit.changed = false;
                Log.d("BoolChangedStatus", "setChanged24");
            }
        }

        return;

    }

    /**
     * Seconds left in the debounce window for SaveWorkOrderInterimEventNew. MyCountTimer writes it
     * and the handler reads it; 0 means no window is open.
     */
    public int timeout = 0;

    /**
     * Debounced: once a tick has set timeout above 0, further events of this type are dropped
     * until onFinish resets it. A 5200 ms timer with 1000 ms ticks sets timeout to 5, 4, 3, 2 and
     * 1, then 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(SaveWorkOrderInterimEventNew event) {
        if (timeout > 0) {
            return;
        }


        // The timer is started before the null check, so even an event with no worksheet opens a
        // new window.
        new MyCountTimer(5200, 1000).start();


        if (edit == null) {
            return;
        }
        if (edit.getWorksheet_id() != null && !edit.getWorksheet_id().equals("")) {
            if (edit.changed) {

                if (!edit.getStatus().equals("Verzonden")) {
                    SendWorkOrderInterim send = new SendWorkOrderInterim(null, null, null, this, false, false, false, "Klaargezet");
                    if (edit.documentsChanged) {
                        send.disableFileSkip();
                    }
                    if (edit.imagesChanged) {
                        send.disableImageSkip();

                    }
                    if (edit.formsChanged) {
                        send.disableFormSkip();

                    }
                    send.executeOnExecutor(THREAD_POOL_EXECUTOR);
                }
                if (checkInternet(false)) {
                    edit.changed = false;
                    Log.d("BoolChangedStatus", "setChanged25");
                }
            }
        } else {
            // With a local database id, the same once-per-row guard as the Bewaard handler
            // applies. Without any id, the worksheet is sent on every changed event.
            if (edit.getDatabaseId() != null) {
                if (!Helper.getWorksheetWithoutId(MainActivity.this, edit.getDatabaseId())) {
                    Helper.setWorksheetWithoutId(MainActivity.this, edit.getDatabaseId());

                    if (edit.changed) {
                        if (!edit.getStatus().equals("Verzonden")) {
                            SendWorkOrderInterim send = new SendWorkOrderInterim(null, getGeschiedenisView(), null, this, false, false, false, "Klaargezet");
                            if (edit.documentsChanged) {
                                send.disableFileSkip();
                            }
                            if (edit.imagesChanged) {
                                send.disableImageSkip();

                            }

                            if (edit.formsChanged) {
                                send.disableFormSkip();

                            }

                            send.executeOnExecutor(THREAD_POOL_EXECUTOR);
                        }
                        if (checkInternet(false)) {
                            edit.changed = false;
                            Log.d("BoolChangedStatus", "setChanged26");
                        }
                    }
                }
            } else {
                if (edit.changed) {
                    if (!edit.getStatus().equals("Verzonden")) {
                        SendWorkOrderInterim send = new SendWorkOrderInterim(null, getGeschiedenisView(), null, this, false, false, false, "Klaargezet");
                        if (edit.documentsChanged) {
                            send.disableFileSkip();
                        }
                        if (edit.imagesChanged) {
                            send.disableImageSkip();

                        }

                        if (edit.formsChanged) {
                            send.disableFormSkip();

                        }

                        send.executeOnExecutor(THREAD_POOL_EXECUTOR);
                    }
                    if (checkInternet(false)) {
                        edit.changed = false;
                        Log.d("BoolChangedStatus", "setChanged27");
                    }
                }
            }
        }
        return;

    }

    /**
     * Sends the worksheet for another employee with the Klaargezet status, with no debounce
     * window. While online, changed is cleared even when the status or an empty employee prevented
     * a send.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(SaveWorkOrderInterimEmployeeChangeEventNew event) {
        if (edit == null) {
            return;
        }

        if (edit.changed) {

            if (!edit.getStatus().equals("Verzonden") && !edit.changedEmployee.equals("")) {
                SendWorkOrderInterim send = new SendWorkOrderInterim(null, getGeschiedenisView(), edit.changedEmployee, this, false, false, false, "Klaargezet");
                if (edit.documentsChanged) {
                    send.disableFileSkip();
                }
                if (edit.imagesChanged) {
                    send.disableImageSkip();

                }

                if (edit.formsChanged) {
                    send.disableFormSkip();

                }
                send.executeOnExecutor(THREAD_POOL_EXECUTOR);
            }
            if (checkInternet(false)) {
                edit.changed = false;
                Log.d("BoolChangedStatus", "setChanged28");
            }
        }
        return;

    }



    /**
     * Registers the connectivity receiver and then, when the drawer is open, closes it and returns
     * without the remaining resume steps. When a CyrebexView layer is open, it closes the layer
     * and resets backenabled.
     */
    @Override
    public void onResume() {
        super.onResume();
        ActivityRecreationHelper.onResume(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registration is paired with unregistration in onPause. Because the connectivity
        // broadcast is sticky, registering delivers the current state at once, so each resume
        // while online runs the receiver's full push.
        registerReceiver(networkChangeReceiver, filter);

        if ((mDrawerLayout != null) && (mDrawerLayout.isDrawerOpen(GravityCompat.START))) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        try {

            CyrebexView cyrebex = getCyrebexView();
            if (cyrebex != null) {
                if (cyrebex.isLayerOpen() != null) {
                    cyrebex.isLayerOpen().closeLayer(true);
                    backenabled = false;
                    return;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (backenabled) {
            super.onBackPressed();
        } else {
            if (getCyrebexView() != null) {
                return;
            } else if (getStepFragment() != null) {
                return;
            }

        }
    }

    /**
     * Applies the PIN setting, starts location tracking once a company is stored, and reports a
     * screen view to analytics.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Only a PINCODE of exactly four characters enables the lock with that passcode. A missing
        // value or any other length disables the lock.
        if (Helper.getTabletSetting(this, "PINCODE") != null && Helper.getTabletSetting(this, "PINCODE").length() == 4) {
            LockManager.getInstance().getAppLock().setPasscode(Helper.getTabletSetting(this, "PINCODE"));
        } else {
            LockManager.getInstance().getAppLock().disable();
        }


        if (!helper.getBedrijfsID().equals("")) {
            startTracking();
        }

        try {
            // The application object must be MyApplication for the tracker lookup. Any failure,
            // including a failed cast, is recorded and does not stop startup.
            Tracker t = ((MyApplication) getApplication()).getTracker(
                    MyApplication.TrackerName.APP_TRACKER);

            t.setScreenName(getString(R.string.analytics_tag));
            t.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

    }


    /**
     * Reacts to connectivity changes by recolouring the status bar and, on reconnect,
     * re-authenticating and pushing every category of offline data.
     */
    private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();


            if (isConnected) {

                // The relation, object and address flags are reset to false before the pushes, so
                // each category counts as unsynced until its routine reports nothing pending.
                MainActivity.isRelationSynced = false;
                MainActivity.isObjectSynced = false;
                MainActivity.isAddressSynced = false;

                // The status bar colour doubles as the online indicator: the primary colour when
                // connected and red when not. It replaces any company colour that onCreate
                // applied.
                getWindow().setStatusBarColor(ContextCompat.getColor(MainActivity.this, R.color.outsmart_primary));
                Auth auth = new Auth(MainActivity.this, null, true, null, MainActivity.this, true, false);
                auth.execute();
                Helper.setSyncStatus(context, "ready");
                syncLocalRelations();
                syncLocalObjects();
                syncLocalUpdatedObjects();
                syncLocalObjectParts();
                syncWorkstatusses();

                AsyncResponse delegate = new AsyncResponse() {
                    @Override
                    public void processFinish(String string) {

                    }
                };
                // The app configuration is refreshed with a callback that ignores the result.
                new GetAppConfig(delegate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            } else {
                getWindow().setStatusBarColor(ContextCompat.getColor(MainActivity.this, R.color.holo_red_light));

            }
        }
    };

    /**
     * Unregisters the receiver registered in onResume, keeping the two calls balanced across each
     * resume and pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(networkChangeReceiver);
    }

    /**
     * Unregisters from EventBus, pairing the registration in onCreate, and then clears per-session
     * state or stops dialogs and tasks depending on isDestroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityRecreationHelper.onDestroy(this);
        EventBus.getDefault().unregister(this);

        // When isDestroyed reports true, the timesheet date and the hour and date filters are
        // cleared and the pending counter is reset. Otherwise, tracked progress dialogs are
        // dismissed and running tasks are cancelled.
        if (isDestroyed()) {
            Helper.clearTimesheetDate(this);
            Helper.clearHourFilter(this);
            Helper.clearDateFilter(this);
            MainActivity.pendingChangedCount = 0;
        } else {

            if (dialogs.size() > 0) {
                for (ProgressDialog dialog : dialogs) {
                    dismissProgressDialog(dialog);
                }
                dialogs.clear();
            }

            for (android.os.AsyncTask asyncTask : asyncTasks) {
                if (asyncTask != null && asyncTask.getStatus() == android.os.AsyncTask.Status.RUNNING) {
                    asyncTask.cancel(true);
                }
            }

        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.d("OnStop ", "STOP");
    }

    /**
     * Tolerates null and already-dismissed dialogs, so it can be called on every entry in the
     * tracked list.
     */
    private void dismissProgressDialog(ProgressDialog dialog) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }


    /**
     * Asks for location access only when both fine and coarse are missing. If either one is
     * granted, the alarm is scheduled straight away. A refusal leaves tracking off without any
     * message.
     */
    public void startTracking() {
        if (ContextCompat.checkSelfPermission(getAppContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getAppContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Nammu.askForPermission(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    startTrackingIntent();
                }

                @Override
                public void permissionRefused() {
                }
            });
        } else {
            startTrackingIntent();
        }
    }

    /**
     * Schedules a repeating wake-up alarm that broadcasts to GpsReadingService with the work start
     * and end times and the working days as extras. Failures are recorded and printed but not
     * rethrown.
     */
    public void startTrackingIntent() {

        try {

            Intent intent = new Intent(getAppContext(), GpsReadingService.class);
            intent.putExtra("workStartTime", Helper.getTrackerStart(getAppContext()));
            intent.putExtra("workEndTime", Helper.getTrackerEnd(getAppContext()));

            ArrayList<Integer> days = Helper.getTrackerDays(getAppContext());
            intent.putIntegerArrayListExtra("workingDays", days);

            // Request code 99 identifies this alarm's PendingIntent. FLAG_IMMUTABLE is the
            // mutability flag the platform requires on newer API levels.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getAppContext(), 99, intent, PendingIntent.FLAG_IMMUTABLE);

            final AlarmManager manager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);

            if (helper == null) {
                helper = new ObjectHelper(getAppContext());
            }
            // The interval setting is in minutes. Example: 15 becomes 15 * 60 * 1000 = 900000 ms,
            // with the first alarm at the current time. An interval of 0 returns before any alarm
            // is scheduled.
            int tracker = Helper.getTrackerInterval(getAppContext());
            if (tracker == 0) {
                return;
            } else {
                manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), tracker * 60 * 1000, pendingIntent);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Compares the fully qualified class name with each running service that ActivityManager
     * reports, and returns true on the first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Nammu handles the result first, so the callbacks passed to Nammu.askForPermission run
        // before the superclass's handling.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Returns the application context, which outlives this activity. Tracking and permission
     * checks use it so the alarm does not hold on to the activity.
     */
    public Context getAppContext() {
        return getApplicationContext();
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public CollapsingToolbarLayout getCollapsingToolbarLayout() {
        return collapsingToolbarLayout;
    }

    public CompactCalendarView getCompactCalendarView() {
        return compactCalendarView;
    }

    public AppBarLayout getAppBarLayout() {
        return appBarLayout;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    /**
     * Sets up shared state, views and the first screen, then starts background sync when online.
     * The steps must run in this order, because helper and the views are used by the later steps.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus registration comes first, so worksheet events posted during startup already
        // reach the handlers.
        EventBus.getDefault().register(this);
        instance = this;
        mContext = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // A non-empty triggerConnect extra opens settings at once. The settings position
                // skips the profile check, so helper is not needed this early.
                String intentMessage = intent.getStringExtra("triggerConnect");
                if (intentMessage != null) {
                    if (!intentMessage.equals("")) {
                        triggerConnect = true;
                        switchFragement(Integer.parseInt(getString(R.string.layout_frame_column_position_Settings)));
                        // The extra is removed after use, so later reads of the same intent do not
                        // open settings again.
                        intent.removeExtra("triggerConnect");
                    } else {

                        triggerConnect = false;
                    }
                } else {
                    triggerConnect = false;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                triggerConnect = false;

            }
        }
        setContentView(R.layout.responsive_content_frame);

        try {
            checkVersion();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

        }
        // helper is created here, before the checks below and before any fragment or handler that
        // reads it. DatabaseHelper is also initialised at this point.
        helper = new ObjectHelper(this);
        DatabaseHelper.Companion.getInstance(this);
        menu = new MenuList();

        Nammu.init(getApplicationContext());

        if (helper != null) {
            // getBedrijfsID returns an empty string rather than null, so in practice this test
            // depends on a stored AuthEmployee. The Crashlytics user id becomes the company id, a
            // space-dash-space separator, and the employee number.
            if (helper.getBedrijfsID() != null && helper.getAuthEmployee() != null) {
                crashlytics.setUserId(helper.getBedrijfsID() + " - " + helper.getAuthEmployee().getNumber());
                // Passes the old database name cyrebex and the company-specific name fieldapp-
                // plus the company id to checkAndRenameDatabase.
                DatabaseHelper.Companion.checkAndRenameDatabase(this, "cyrebex", "fieldapp-" + helper.getBedrijfsID());
            }
        }
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mToolbar = findViewById(R.id.toolbar);
        collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        appBarLayout = findViewById(R.id.appBarLayout);
        actionBarTitle = findViewById(R.id.actionBarTitle);
        actionBarSubTitle = findViewById(R.id.actionBarSubTitle);
        compactCalendarView = findViewById(R.id.compactCalendarView);
        collapseIcon = findViewById(R.id.collapseIcon);
        datePickerButton = findViewById(R.id.datePickerButton);

        // Toggles the app bar. The arrow is rotated to 0 degrees when the bar is currently
        // expanded and to 180 when it is collapsed; the flag is then flipped and the bar animated
        // to the new state.
        datePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float rotation = isExpanded() ? 0f : 180f;
                ViewCompat.animate(collapseIcon)
                        .rotation(rotation)
                        .start();
                setExpanded(!isExpanded());
                getAppBarLayout().setExpanded(isExpanded(), true);
            }
        });
        setSupportActionBar(mToolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
        }
        // A non-empty COMPANYCOLOR setting themes the toolbar and the status bar. Without that
        // setting, the layout's own colours remain.
        if (Helper.getTabletSetting(this, "COMPANYCOLOR") != null && !Helper.getTabletSetting(this, "COMPANYCOLOR").equals("")) {
            CompanyColor.init(Helper.getTabletSetting(this, "COMPANYCOLOR"));
            mToolbar.setBackgroundColor(CompanyColor.getInstance().getAppTheme());

            getWindow().setStatusBarColor(CompanyColor.getInstance().getAppThemeDark());
        }


        // The drawer toggle restores the toolbar title when the drawer closes, records the first
        // close in preferences, and hides the keyboard when the drawer opens.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerClosed(View view) {
                getToolbar().setTitle(mTitle);

                if (!mUserLearnedDrawer) {
                    // Remember that the user has seen the drawer.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(MainActivity.this);
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
            }

            @Override
            public void onDrawerOpened(View view) {
                KeyboardUtils.hideKeyboard(MainActivity.this);

            }
        };

        if (mDrawerLayout != null) {
            mDrawerLayout.addDrawerListener(mDrawerToggle);
        }

        // The first screen is chosen only on a fresh start. After recreation, the fragment manager
        // restores the previous fragments instead.
        if (savedInstanceState == null) {
            // When a worksheet is already being edited, both branches open settings.
            if (edit != null) {
                if (savedInstanceState == null) {
                    getFragments();
                }
                if (triggerConnect) {
                    switchFragement(Integer.parseInt(getString(R.string.layout_frame_column_position_Settings)));
                } else {
                    switchFragement(Integer.parseInt(getString(R.string.layout_frame_column_position_Settings)));
                }

            } else {
                if (savedInstanceState == null) {
                    getFragments();
                    if (triggerConnect) {
                        switchFragement(Integer.parseInt(getString(R.string.layout_frame_column_position_Settings)));
                    } else {
                        // With a complete profile, the overview opens unless the
                        // WORKSHEETS_ENABLED setting is exactly "0". An incomplete profile always
                        // lands on settings.
                        if (helper.IsWorkerAndCompanyCompleted()) {

                            // Worksheets disabled: open the settings instead of the overview
                            if(Helper.getTabletSetting(this, "WORKSHEETS_ENABLED") != null && Helper.getTabletSetting(this, "WORKSHEETS_ENABLED").equals("0")){
                                switchFragement(Integer.parseInt(getString(R.string.layout_frame_column_position_Settings)));
                            }
                            else{
                                switchFragement(Integer.parseInt(getString(R.string.layout_frame_column_position_Overview)));
                            }


                        } else {
                            switchFragement(Integer.parseInt(getString(R.string.layout_frame_column_position_Settings)));

                        }
                    }

                }
            }
            // Any intent action also triggers an object fetch. The upper-cased action OPEN CYREBEX
            // loads the worksheet with the CYREBEX_ID extra into edit and opens the work-order
            // position. NEW CYREBEX opens the overview.
            Intent input = getIntent();
            if (input != null) {
                try {
                    if (input.getAction() != null) {
                        String action = input.getAction().toUpperCase();
                        new GetObjects(this, false, false).executeOnExecutor(THREAD_POOL_EXECUTOR);

                        if ("OPEN CYREBEX".equals(action)) {

                            Bundle bundle = this.getIntent().getExtras();
                            if (bundle != null) {
                                edit = DatabaseHelper.Companion.DatabaseToWorksheet(this, bundle.getInt("CYREBEX_ID"));
                                switchFragement(Integer.parseInt(getString(R.string.layout_frame_column_position_Work_Order)));
                            }

                        } else if ("NEW CYREBEX".equals(action)) {
                            switchFragement(Integer.parseInt(getString(R.string.layout_frame_column_position_Overview)));
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }


            }


            // Only when online: authentication starts now, the reference-data fetches follow five
            // seconds later, and the worksheet and order-number sync follows after twenty seconds.
            if (checkInternet(false)) {

                Auth auth = new Auth(this, null, true, null, this, true, false);

                auth.executeOnExecutor(THREAD_POOL_EXECUTOR);

                // Tasks started with execute() run one after another on the platform's serial
                // executor, while those started with executeOnExecutor run in parallel on the
                // pool. Push registration happens in the same batch.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {


                        new GetTabletDataMessage(MainActivity.this).execute();

                        new GetHourSettings(MainActivity.this).execute();
                        new GetEmployees(MainActivity.this).execute();
                        new GetMaterials(MainActivity.this).execute();
                        new GetWarehouses(MainActivity.this).execute();
                        new GetWarehouseArticle(MainActivity.this).execute();
                        new GetHourTypes(MainActivity.this).execute();
                        new GetWorkTypes(MainActivity.this).execute();
                        new GetWorkStatus(MainActivity.this).execute();
                        new GetPriorities(MainActivity.this).execute();
                        new GetErrors(MainActivity.this).execute();
                        new GetSkills(MainActivity.this).execute();
                        new GetAdhocWorkorders(MainActivity.this).execute();
                        new GetMaterialTypes(MainActivity.this).execute();
                        new GetInvoiceTransactionTypes(MainActivity.this).execute();
                        new GetSolutions(MainActivity.this).execute();
                        new GetProjects(MainActivity.this).execute();
                        new GetTabletSettings(MainActivity.this).execute();
                        new GetHourSettings(MainActivity.this).execute();
                        new GetFlows(MainActivity.this).execute();
                        new GetObjects(MainActivity.this, false, false).executeOnExecutor(THREAD_POOL_EXECUTOR);

                        new GetCustomFields(MainActivity.this).execute();
                        new GetForms(MainActivity.this).execute();
                        new GetSchedule(MainActivity.this).execute();

                        new GetHourSettings(MainActivity.this).execute();
                        new PushHelper(MainActivity.this).register();

                        new GetMaterialCategories(MainActivity.this).execute();
                        new GetFields(MainActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                        new GetSnippets(MainActivity.this).execute();

                        new GetVat(MainActivity.this).execute();

                        new GetPaymentMethods(MainActivity.this).execute();
                        new GetClientAddresses(MainActivity.this, false).executeOnExecutor(THREAD_POOL_EXECUTOR);
                        new GetContacts(MainActivity.this, false).executeOnExecutor(THREAD_POOL_EXECUTOR);

                    }
                }, 5000);
                // Changed worksheets and order numbers are synced last, well after the reference
                // data has been requested.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new SyncChangedWorksheets(MainActivity.this).execute();
                        new SyncOrderNrs(MainActivity.this).execute();

                    }
                }, 20000);


            }
        }
        // ensure the storage/media permissions are granted
        updateOrRequestPermissions(this);
        // Both this method and updateOrRequestPermissions can request storage permissions; this
        // one always goes through Nammu instead of permissionLauncher.
        checkWritePermissions();
    }

    /**
     * Builds the list of missing storage permissions for the device's API level. On API 33 and
     * above it checks READ_MEDIA_IMAGES. Below that, it checks WRITE_EXTERNAL_STORAGE only below
     * API 29 and READ_EXTERNAL_STORAGE in every case. Example: an API 30 device without read
     * access requests only READ_EXTERNAL_STORAGE.
     */
    public static void updateOrRequestPermissions(Context context) {

        final int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        final boolean isQOrHigher = currentApiVersion >= Build.VERSION_CODES.Q;
        final boolean isTOrHigher = currentApiVersion >= Build.VERSION_CODES.TIRAMISU;

        final List<String> permissionsToRequest = new ArrayList<>();

        if (isTOrHigher) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES)) {
                // Permission not granted, add the permission to the list of permissions to request
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else {
            if (!isQOrHigher && PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Permission not granted, add the permission to the list of permissions to request
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Permission not granted, add the permission to the list of permissions to request
                permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        try {
            if (permissionLauncher != null && !permissionsToRequest.isEmpty()) {
                // Request the permission for all the permissions specified in the permissionsToRequest list
                permissionLauncher.launch(permissionsToRequest.toArray(new String[0]));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * On API 33 and above it asks for READ_MEDIA_IMAGES, and below API 29 for
     * WRITE_EXTERNAL_STORAGE. On API 29 to 32 the list stays empty and nothing is requested. Both
     * callbacks are empty, so the outcome is not acted on here.
     */
    public void checkWritePermissions() {
        List<String> permissionsToRequest = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!Nammu.hasPermission(this, android.Manifest.permission.READ_MEDIA_IMAGES)) {
                permissionsToRequest.add(android.Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!Nammu.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionsToRequest.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            Nammu.askForPermission(this, permissionsToRequest.toArray(new String[0]), new PermissionCallback() {
                @Override
                public void permissionGranted() {
                }

                @Override
                public void permissionRefused() {
                }
            });
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The toggle's icon state is synced once restored state has been applied.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {

            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Opens a screen with no calendar slot. The position numbers are defined in string resources.
     */
    public boolean switchFragement(int position) {
        Log.d("Break", "Break");
        return switchFragement(position, null, null);
    }

    /**
     * Returns false only when the profile check blocks navigation. Every other path commits the
     * transaction and returns true, including the work-order position, which starts an activity
     * instead of replacing a fragment.
     */
    public boolean switchFragement(int position, String workDateCalenderItem, String workTimeCalenderItem) {
        if ((mDrawerLayout != null) && (mDrawerLayout.isDrawerOpen(GravityCompat.START))) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Every position except settings requires a complete worker and company profile.
        // Otherwise, a non-cancelable notice is shown and nothing is committed.
        if (position != Integer.parseInt(getString(R.string.layout_frame_column_position_Settings))) {
            if (!helper.IsWorkerAndCompanyCompleted()) {
                // set a custom dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.main_missing_companydata));
                builder.setMessage(getString(R.string.main_missing_companydata_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.oke), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return false;
            }
        }


        // The screen positions are read from string resources and parsed as integers, so each
        // resource must hold a number or parseInt throws.
        int help = Integer.parseInt(getString(R.string.layout_frame_column_position_help_Dashboard));
        int geschiedenis = Integer.parseInt(getString(R.string.layout_frame_column_position_Overview));
        int werkbonstart = Integer.parseInt(getString(R.string.layout_frame_column_position_Work_Order));
        int klanten = Integer.parseInt(getString(R.string.layout_frame_column_position_Customers));
        int instellingen = Integer.parseInt(getString(R.string.layout_frame_column_position_Settings));
        int hours = Integer.parseInt(getString(R.string.layout_frame_column_position_Hours));
        Integer.parseInt(getString(R.string.layout_frame_column_position_Help));

        // The help position and any unknown position both show the dashboard.
        if (position == help) {
            DashboardFragment helptab = new DashboardFragment();
            transaction.replace(R.id.frame_container, helptab, DASHBOARD);

        } else if (position == geschiedenis) {
            GeschiedenisView geschiedenisview;
            // An existing overview fragment is reused under the same tag instead of being
            // recreated.
            if (getGeschiedenisView() == null) {
                geschiedenisview = new GeschiedenisView();
                transaction.replace(R.id.frame_container, geschiedenisview, GESCHIEDENIS);

            } else {
                geschiedenisview = getGeschiedenisView();
                transaction.replace(R.id.frame_container, geschiedenisview, GESCHIEDENIS);

            }


        } else if (position == werkbonstart) {

            try {

                // When workflows are configured, a worksheet with no type of work starts the
                // new-work-order dialog with request code 1, unless WORKSHEET_CREATION_ENABLED is
                // exactly "0". A worksheet whose type has a flow opens the workflow activity, and
                // any other worksheet opens MultiPaneActivity. Both of those need a customer,
                // otherwise a toast is shown.
                if (Helper.getFlowList(getAppContext()).size() > 0) {
                    if (edit == null || edit.getTypeOfWork() == null) {
                        if (Helper.getTabletSetting(this, "WORKSHEET_CREATION_ENABLED") == null || !Helper.getTabletSetting(this, "WORKSHEET_CREATION_ENABLED").equals("0")) {
                            Intent dialogintent = new Intent(MainActivity.this, NewWorkOrderDialog.class);
                            dialogintent.putExtra("clickedAgendaDate", workDateCalenderItem);
                            dialogintent.putExtra("clickedAgendaWorktime", workTimeCalenderItem);

                            MainActivity.this.startActivityForResult(dialogintent, 1);
                        }
                    } else if (Helper.getFlow(this, edit.getTypeOfWork()) != null) {
                        if (edit.getKlant() != null) {
                            Intent dialogintent = new Intent(MainActivity.this, MultiPaneWorkflowActivity.class);
                            startActivity(dialogintent);
                        } else {
                            Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
                        }

                    } else {
                        if (edit.getKlant() != null) {
                            Intent dialogintent = new Intent(MainActivity.this, MultiPaneActivity.class);
                            startActivity(dialogintent);
                        } else {
                            Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if (edit == null) {
                        if (Helper.getTabletSetting(this, "WORKSHEET_CREATION_ENABLED") == null || !Helper.getTabletSetting(this, "WORKSHEET_CREATION_ENABLED").equals("0")) {
                            // With more than one administration, the picker is shown first and the
                            // calendar slot is kept in the fields.
                            // onAdministrationSelectedListener later passes the slot on.
                            if (helper.getAccountAdministrations(this).size() > 1) {
                                getGeschiedenisView().showAdministrationDialog();
                                this.workDateCalenderItem = workDateCalenderItem;
                                this.workTimeCalenderItem = workTimeCalenderItem;
                            } else {
                                Intent dialogintent = new Intent(MainActivity.this, NewWorkOrderDialog.class);
                                dialogintent.putExtra("clickedAgendaDate", workDateCalenderItem);
                                dialogintent.putExtra("clickedAgendaWorktime", workTimeCalenderItem);

                                MainActivity.this.startActivityForResult(dialogintent, 1);
                            }
                        }
                    } else {
                        if (edit.getKlant() != null) {
                            Intent dialogintent = new Intent(MainActivity.this, MultiPaneActivity.class);
                            startActivity(dialogintent);
                        } else {
                            Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
                        }
                    }
                }

            } catch (Exception e) {
                // The inner try keeps a failure while reporting from escaping; the outer catch
                // lets the transaction below still commit.
                try {
                    FirebaseCrashlytics.getInstance().recordException(e);
                } catch (Exception f) {
                }

            }


        } else if (position == klanten) {
            ClientsOverview overview = new ClientsOverview();
            transaction.replace(R.id.frame_container, overview, KLANTEN);


        } else if (position == instellingen) {
            SettingsFragment fragment = new SettingsFragment();
            transaction.replace(R.id.frame_container, fragment, INSTELLINGEN);

        } else if (position == hours) {
            Timesheets fragment = new Timesheets();
            transaction.replace(R.id.frame_container, fragment, HOURS);

        } else {
            DashboardFragment helptab = new DashboardFragment();
            transaction.replace(R.id.frame_container, helptab, DASHBOARD);
        }

        // commitAllowingStateLoss lets this run after the state has been saved, for example from
        // result or network callbacks, without throwing. The change may then be lost if the
        // activity is restored.
        transaction.commitAllowingStateLoss();
        return true;
    }

    /**
     * Creates a new worksheet with a chosen type of work and opens it. edit is dereferenced right
     * after generateNewCyrebex, so that call must leave a worksheet in edit.
     */
    public void displayTypeOfWorkPicker(String workDateCalenderItem, String workTimeCalenderItem) {
        // When CHANGE_TYPE is exactly "0" and DEFAULT_TYPE is non-empty, no picker is shown: the
        // default type is applied and the work order opens at once.
        if (Helper.getTabletSetting(this, "CHANGE_TYPE") != null && Helper.getTabletSetting(this, "CHANGE_TYPE").equals("0") && Helper.getTabletSetting(this, "DEFAULT_TYPE") != null && (!Helper.getTabletSetting(this, "DEFAULT_TYPE").equals(""))) {
            CyrebexView.generateNewCyrebex(this);
            if (workDateCalenderItem != null) {
                edit.setWorkDate(workDateCalenderItem);
                edit.setWorkTime(workTimeCalenderItem);
            }
            edit.setTypeOfWork(Helper.getTabletSetting(this, "DEFAULT_TYPE"));
            switchFragement(Integer.parseInt(getString(R.string.layout_frame_column_position_Work_Order)));
            supportInvalidateOptionsMenu();
        } else {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                    MainActivity.this);
            builderSingle.setTitle("Select type werkzaamheden");
            ArrayList<String> option = new ArrayList<>();
            // Server work types are offered when any are stored; otherwise the translated built-in
            // types from helper are offered. The option list is copied into an array for the
            // dialog.
            List<WorkType> workTypes = Helper.getWorkTypes(this);
            if (workTypes.size() > 0) {
                for (WorkType type : workTypes) {
                    option.add(type.getName());
                }

            } else {
                option.addAll(helper.types);
            }
            String[] result = new String[option.size()];

            int i = 0;

            for (String string : option) {
                result[i] = string;
                i++;
            }
            // The first entry is preselected. Tapping an entry immediately creates the worksheet
            // with that type, applies the calendar slot when a date is given, opens the work order
            // and closes the dialog.
            builderSingle.setSingleChoiceItems(result, 0, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                                    int pos) {
                    CyrebexView.generateNewCyrebex(MainActivity.this);
                    if (workDateCalenderItem != null) {
                        edit.setWorkDate(workDateCalenderItem);
                        edit.setWorkTime(workTimeCalenderItem);
                    }
                    edit.setTypeOfWork(option.get(pos));
                    switchFragement(Integer.parseInt(getString(R.string.layout_frame_column_position_Work_Order)));
                    supportInvalidateOptionsMenu();
                    dialog.cancel();

                }
            });
            builderSingle.show();
        }
    }

    /**
     * Puts the navigation menu into menu_frame under the tag menu. onCreate calls it only on a
     * fresh start, where a plain commit is allowed.
     */
    private void getFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.menu_frame, menu, "menu");
        transaction.commit();
    }


    /**
     * Finds the fragment by its tag. The instanceof test also returns null when no fragment holds
     * that tag.
     */
    public CyrebexView getCyrebexView() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(CYREBEX);
        if (frag instanceof CyrebexView) {
            return (CyrebexView) frag;
        } else {
            return null;
        }
    }

    public GeschiedenisView getGeschiedenisView() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(GESCHIEDENIS);
        if (frag instanceof GeschiedenisView) {
            return (GeschiedenisView) frag;
        } else {
            return null;
        }
    }

    public StepFragment getStepFragment() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(WERKBONSTEP);
        if (frag instanceof StepFragment) {
            return (StepFragment) frag;
        } else {
            return null;
        }

    }

    public MenuList getMenu() {
        return menu;
    }


    /**
     * Back is handled in order: close the drawer; close an open worksheet layer; use default
     * handling when backenabled is true; return to the overview from the work-order or step
     * screens; otherwise ask before leaving.
     */
    @Override
    public void onBackPressed() {
        if ((mDrawerLayout != null) && (mDrawerLayout.isDrawerOpen(GravityCompat.START))) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        try {

            CyrebexView cyrebex = getCyrebexView();
            if (cyrebex != null) {
                if (cyrebex.isLayerOpen() != null) {
                    cyrebex.isLayerOpen().closeLayer(true);
                    backenabled = false;
                    return;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

        }
        if (backenabled) {
            super.onBackPressed();
        } else {
            if (getCyrebexView() != null || getStepFragment() != null) {
                switchFragement(Integer.parseInt(getString(R.string.layout_frame_column_position_Overview)));

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.main_close_app));
                builder.setMessage(getString(R.string.main_close_app_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.main_close_app_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // Confirming moves the whole task to the background instead of
                                // finishing the activity, so the app resumes where it was.
                                moveTaskToBack(true);
                                dialog.dismiss();


                            }
                        })
                        .setNegativeButton(getString(R.string.main_close_app_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();


                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Handles any request that finishes with RESULT_OK and data; the request code is not checked.
     * Today's work order without another employee opens the work-order screen. With another
     * employee, the worksheet is flagged for that employee. A non-today order without another
     * employee is flagged with the Klaargezet status.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (data != null) {
                boolean isToday = data.getBooleanExtra("isToday", false);
                if (isToday) {
                    Log.d("isToday", "true");
                    if (data.getStringExtra("otherEmployee") != null) {
                        if (edit != null) {
                            edit.setChanged(true, true, true, data.getStringExtra("otherEmployee"), mContext);
                        }

                    } else {
                        if (edit != null) {
                            switchFragement(Integer.parseInt(getString(R.string.layout_frame_column_position_Work_Order)));
                        }
                    }
                } else {
                    if (data.getStringExtra("otherEmployee") != null) {
                        if (edit != null) {
                            edit.setChanged(true, true, true, data.getStringExtra("otherEmployee"), mContext);
                        }

                    } else {
                        if (edit != null) {
                            edit.setChanged(true, true, true, null, "Klaargezet", mContext);

                        }
                    }
                    Log.d("isToday", "false");


                }

            }
        }

    }

    /**
     * Posts an interim work order status to the server. Returns "true" on HTTP 200.
     */
    private static class VerzendenStatusTussentijds extends android.os.AsyncTask<String, Void, String> {
        /**
         * params[0] is the status JSON and params[1] is the full endpoint URL. The result string
         * is produced but onPostExecute ignores it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                System.gc();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(params[1]).openConnection();
                connection.setRequestMethod("POST");
                // The JSON is URL-encoded into a single worksheet_data form field. That leaves
                // only ASCII characters, so the byte length equals the string length and
                // writeBytes sends the text unchanged.
                String body = "worksheet_data=" + URLEncoder.encode(params[0], "UTF-8");
                connection.setRequestProperty("Content-Length", "" + body.getBytes().length);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.writeBytes(body);
                outputStream.flush();
                outputStream.close();
                BufferedReader reader;
                // getInputStream throws for error statuses, so the error stream is read instead.
                // The response text is collected but only the status code decides the result.
                try {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                } catch (IOException e) {
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                }
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                // Only status 200 gives "true". Example: a 201 or a 500 reply both return "false",
                // as does any exception.
                if (connection.getResponseCode() == 200) {
                    return "true";
                }
                return "false";
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            } finally {
                // The connection is released in every case, including after an exception.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * An inner class, so it writes the enclosing activity's timeout field directly. The debounce
     * handler starts it.
     */
    class MyCountTimer extends CountDownTimer {
        public MyCountTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds remaining, truncated. Example: 4999 ms left gives 4.
            timeout = (int) (millisUntilFinished / 1000);
            Log.d("TIMER", timeout + " Seconden");
        }

        @Override
        public void onFinish() {
            // Reopens the handler for the next SaveWorkOrderInterimEventNew.
            timeout = 0;
            Log.d("TIMER", "KLAAR");
        }
    }


}
