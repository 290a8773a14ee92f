/*
 * Builds and drives the settings screen. onCreateView inflates the layout, fills its fields from
 * MainActivity.helper and the static Helper calls, and wires each spinner, checkbox and button to
 * write changes straight back. Device registration runs through startConnect, connect and the
 * inner Verbinden task, which calls the register endpoint and, on success, stores the company ID
 * and starts follow-up downloads, GetInfo among them. GetInfo fetches the customer record,
 * downloads its logo through saveLogo, and refreshes the employer fields and logo view. Logout,
 * manual sync and the photo picker act on the same helper state and on the shared
 * MainActivity.asyncTasks and dialogs lists.
 */
package com.cyrebex.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.franmontiel.localechanger.LocaleChanger;
import com.franmontiel.localechanger.utils.ActivityRecreationHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.R;
import com.cyrebex.activities.CertificatesActivity;
import com.cyrebex.activities.LoginActivity;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.activities.MyApplication;
import com.cyrebex.asynctasks.Auth;
import com.cyrebex.asynctasks.GetAdhocWorkorders;
import com.cyrebex.asynctasks.GetCategories;
import com.cyrebex.asynctasks.GetClientAddresses;
import com.cyrebex.asynctasks.GetClients;
import com.cyrebex.asynctasks.GetContacts;
import com.cyrebex.asynctasks.GetCustomFields;
import com.cyrebex.asynctasks.GetEmployees;
import com.cyrebex.asynctasks.GetErrors;
import com.cyrebex.asynctasks.GetFields;
import com.cyrebex.asynctasks.GetFlows;
import com.cyrebex.asynctasks.GetForms;
import com.cyrebex.asynctasks.GetHourTypes;
import com.cyrebex.asynctasks.GetInvoiceTransactionTypes;
import com.cyrebex.asynctasks.GetMaterial;
import com.cyrebex.asynctasks.GetMaterialCategories;
import com.cyrebex.asynctasks.GetMaterialTypes;
import com.cyrebex.asynctasks.GetObjects;
import com.cyrebex.asynctasks.GetPaymentMethods;
import com.cyrebex.asynctasks.GetPriorities;
import com.cyrebex.asynctasks.GetProjects;
import com.cyrebex.asynctasks.GetSkills;
import com.cyrebex.asynctasks.GetSnippets;
import com.cyrebex.asynctasks.GetSolutions;
import com.cyrebex.asynctasks.GetTabletDataMessage;
import com.cyrebex.asynctasks.GetTabletSettings;
import com.cyrebex.asynctasks.GetVat;
import com.cyrebex.asynctasks.GetWarehouses;
import com.cyrebex.asynctasks.GetWorkStatus;
import com.cyrebex.asynctasks.GetWorkTypes;
import com.cyrebex.asynctasks.SyncChangedWorksheets;
import com.cyrebex.asynctasks.UrlManager;
import com.cyrebex.custom.IntervalAdapter;
import com.cyrebex.custom.LinkedHashMapAdapter;
import com.cyrebex.custom.MaterialColumnFilter;
import com.cyrebex.custom.MaterieelColumnFilter;
import com.cyrebex.custom.ObjectsColumnFilter;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.custom.WerkbonnenAgendaFilter;
import com.cyrebex.custom.WerkbonnenFilter;
import com.cyrebex.custom.permission.Nammu;
import com.cyrebex.custom.permission.PermissionCallback;
import com.cyrebex.data.Base64WorkerTask;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.FileWorkerTask;
import com.cyrebex.data.Helper;
import com.cyrebex.objects.Customer;
import com.cyrebex.objects.PushHelper;
import com.cyrebex.objects.Worker;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Settings fragment; its fields hold view references found in onCreateView plus a little state
 * (ver, registered, photo, filepath, mLastClickTime) that survives configuration changes because
 * onCreate retains the instance.
 */
public class InstellingenView extends Fragment {

    /**
     * Written into the Worker's device id by updateWorker; no shown code here assigns it.
     */
    String deviceId;
    /**
     * Set to true when registration succeeds in Verbinden.onPostExecute and when GetInfo finishes
     * with "true".
     */
    boolean registered;

    LayoutInflater inflate;
    ViewGroup containe;
    /**
     * The registration task. connect starts a new one only while this is null, and nothing in this
     * class resets it, so one retained fragment instance starts at most one registration.
     */
    Verbinden ver;
    Handler handler;
    Button logoutButton;
    Button syncButton;
    EditText naam;
    EditText adres;
    EditText postcode;
    EditText plaats;
    EditText telefoon;
    EditText email;
    EditText website;
    EditText werkbonmailto;
    EditText currency;
    EditText CUID;
    EditText voornaam;
    EditText achternaam;
    EditText nummer;
    ImageView companylogo;
    Spinner spinnerWerkzaamhedenGereed;
    Spinner spinnerTestDeviceType;
    LinearLayout testoSettings;
    EditText employee_email;

    File logoFile;

    Button certificatesBtn;

    Spinner spinnerInterval;

    TextView UDID;
    MainActivity mActivity;

    private boolean mShowOffset;
    private boolean mShowShadow;

    private static final String FRAG_TAG_TIME_PICKERS_START = "timePickerDialogFragmentStart";
    private static final String FRAG_TAG_TIME_PICKER_END = "timePickerDialogFragmentEnd";
    /**
     * Log tag used when starting the manual sync fails.
     */
    private static final String LOG = "DatabaseHelper";
    /**
     * Result of the latest saveLogo call. It is set on a complete download and nulled on an
     * IOException; a MalformedURLException leaves the previous value, which saveLogo then returns.
     */
    String filepath;

    /**
     * mActivity is set only when the host is a MainActivity; under any other host it stays null,
     * and the many mActivity calls below depend on it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            this.mActivity = (MainActivity) context;
        }
    }

    /**
     * Upper-cases only the first character, e.g. "nederlands" becomes "Nederlands"; the rest is
     * unchanged. An empty string throws ArrayIndexOutOfBoundsException at chars[0], and null
     * throws NullPointerException. Used for language display names in the locale spinner.
     */
    public static String cap1stChar(String userIdea) {
        char[] chars = userIdea.toCharArray();
        chars[0] = Character.toUpperCase(chars[0]);
        return new String(chars);
    }

    /**
     * Asks for write-storage permission if it is missing, but connect runs in both callbacks, so
     * the answer only affects the prompt, not whether registration starts.
     */
    public void startConnect(){
        if(Nammu.hasPermission(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})){
            connect();
        }
        else{
            Nammu.askForPermission(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    connect();
                }

                @Override
                public void permissionRefused() {
                    connect();
                }
            });
        }

    }

    /**
     * Order matters here: the employer EditTexts (naam through currency) are looked up before
     * updateWerkgeverFields runs at the end, and every listener is attached only after its
     * widget's initial state is set, except for the spinners, which report their initial selection
     * on layout anyway.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle saveInstanceState) {
        inflate = inflater;
        containe = container;

        View frame_instellingen = inflater.inflate(R.layout.instellingen_frame, container, false);
        naam = frame_instellingen.findViewById(R.id.editTextNaam);
        adres = frame_instellingen.findViewById(R.id.editTextAdres);
        postcode = frame_instellingen.findViewById(R.id.editTextPostcode);
        plaats = frame_instellingen.findViewById(R.id.editTextPlaats);
        telefoon = frame_instellingen.findViewById(R.id.editTextTelefoon);
        email = frame_instellingen.findViewById(R.id.editTextEmail);
        website = frame_instellingen.findViewById(R.id.editTextWebsite);
        werkbonmailto = frame_instellingen.findViewById(R.id.editTextMailenNaar);
        currency = frame_instellingen.findViewById(R.id.editTextCurrency);
        employee_email = frame_instellingen.findViewById(R.id.editMedewerkerEmail);
        // Helper.employeeEmail is called with null to read the stored address and with a string to
        // store one.
        employee_email.setText(Helper.employeeEmail(mActivity, null));
        employee_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged fires on every edit, so the stored address follows each keystroke,
                // including an empty string once the field is cleared.
                Helper.employeeEmail(mActivity, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        spinnerInterval = frame_instellingen.findViewById(R.id.spinnerInterval);
        testoSettings = frame_instellingen.findViewById(R.id.testoSettings);
        //Tijdsinterval Spinner
        spinnerInterval.setAdapter(new IntervalAdapter(mActivity, spinnerInterval));
        ((IntervalAdapter)spinnerInterval.getAdapter()).setSelectionByAmount(Helper.timeInterval(mActivity, -1));
        // A Spinner reports its initial selection after layout, so this listener also runs once
        // without user input and writes back whatever item is shown.
        spinnerInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Items are cast to String and parsed as int, so the adapter must supply numeric
                // strings; a non-numeric item throws NumberFormatException inside the listener.
                String o=   (String) parent.getItemAtPosition(position);
                Helper.timeInterval(mActivity,Integer.parseInt(o));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerWerkzaamhedenGereed = frame_instellingen.findViewById(R.id.spinnerWerkzaamhedenGereed);
        spinnerTestDeviceType = frame_instellingen.findViewById(R.id.spinnerTestoDevice);
        //Werkzaamheden gereed
        List<String> list = new ArrayList<String>();
        // Index 0 is a prompt entry. The listener stores whichever string is selected, so leaving
        // the spinner on the prompt stores the prompt text itself.
        list.add(getString(R.string.select_workstatus));
        list.add(getString(R.string.werkGereed));
        list.add(getString(R.string.work_not_done));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mActivity,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerWerkzaamhedenGereed.setAdapter(dataAdapter);
        spinnerWerkzaamhedenGereed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String o=   (String) parent.getItemAtPosition(position);
                // The stored value is the display string, not a position, so it is in the language
                // active when saved; after a language switch the loop below finds no match and the
                // spinner keeps its first item.
                Helper.predefindWorkGereed(mActivity, o);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Restores the saved choice by comparing each entry with the value read back through
        // predefindWorkGereed(context, ""). If several entries match, the last one wins; with no
        // match the selection stays at index 0.
        for(int i=0; i<list.size(); i++){
            if(list.get(i).equals(Helper.predefindWorkGereed(getContext(), ""))){
                spinnerWerkzaamhedenGereed.setSelection(i);
            }
        }

        //Testo device
        List<String> listTestoDevices = new ArrayList<String>();
        // Fixed device list with the prompt at index 0. As with the work-status spinner, the
        // display string itself is stored, so entries must stay spelled exactly as saved earlier
        // or the restore loop finds nothing.
        listTestoDevices.add(getString(R.string.select_testo_device));
        listTestoDevices.add("Testo 320/330 LX");
        listTestoDevices.add("Testo 330i LX");
        listTestoDevices.add("Testo 300");

        ArrayAdapter<String> testoDeviceDataAdapter = new ArrayAdapter<String>(mActivity,
                android.R.layout.simple_spinner_item, listTestoDevices);
        testoDeviceDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTestDeviceType.setAdapter(testoDeviceDataAdapter);
        spinnerTestDeviceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String o=   (String) parent.getItemAtPosition(position);
                Helper.testoDeviceType(mActivity, o);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Same restore pattern as above: the value read with an empty-string argument is compared
        // with each entry, and the last match sets the selection.
        for(int i=0; i<listTestoDevices.size(); i++){
            if(listTestoDevices.get(i).equals(Helper.testoDeviceType(getContext(), ""))){
                spinnerTestDeviceType.setSelection(i);
            }
        }
        // The device-settings block becomes visible only when the tablet setting equals "1"; null
        // or any other value leaves the visibility defined in the layout.
        if(Helper.getTabletSetting(mActivity, "TESTO_ENABLED") != null && Helper.getTabletSetting(mActivity, "TESTO_ENABLED").equals("1")){
            testoSettings.setVisibility(View.VISIBLE);
        }
        CUID = (EditText) frame_instellingen.findViewById(R.id.editTextBedrijfid);
        voornaam = (EditText) frame_instellingen.findViewById(R.id.editTextVoornaam);
        achternaam = (EditText) frame_instellingen.findViewById(R.id.editTextAchternaam);
        nummer = (EditText) frame_instellingen.findViewById(R.id.editTextMedewerkersnummer);


        
        // The company ID field starts with the stored value. connect sends this field's text and
        // Verbinden.onPostExecute stores it again on success, so edits made here are what get
        // registered.
        CUID.setText(MainActivity.helper.getBedrijfsID());
        logoutButton = frame_instellingen.findViewById(R.id.logoutButton);
        // Logout needs connectivity. With unsynced worksheets it starts SyncChangedWorksheets and
        // offers a plain switch to the login screen without clearing anything. With everything
        // synced it either asks for confirmation, when timer entries exist, or logs out at once. A
        // full logout clears the password, UDID, auth employee, the database and several Helper
        // stores, then opens LoginActivity and finishes the host.
        logoutButton.setOnClickListener(view -> {

            if(checkInternet(true)){
                // An empty collection from checkForNotSyncedWorksheets means nothing is waiting to
                // be sent, which is the only case where local data is wiped.
                if(DatabaseHelper.checkForNotSyncedWorksheets(getContext()).size() == 0){
                    SharedPreferences timerPreferences = getContext().getSharedPreferences(Helper.TIMERSHARED, Context.MODE_PRIVATE);
                    // Each entry in the timer preferences is counted as one running timer; the
                    // count is passed as a format argument, e.g. 2 entries give the message with 2
                    // filled in.
                    if(timerPreferences.getAll().size()>0) {
                        new AlertDialog.Builder(getContext())
                                .setMessage(getString(R.string.timer_still_running_logout, timerPreferences.getAll().size()))
                                .setCancelable(false)
                                .setPositiveButton(R.string.JA,  (dialog, id) -> {
                                    dialog.dismiss();
                                    // Credentials are cleared first, then the database through a
                                    // writable handle, then the per-feature Helper stores. This
                                    // path also clears the last successful sync time, which the
                                    // other two clearing paths below do not.
                                    Helper.setPassword(mActivity,"");
                                    MainActivity.helper.setUDID("");
                                    MainActivity.helper.setAuthEmployee(null);
                                    SQLiteDatabase db = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
                                    DatabaseHelper.getInstance(getContext()).clearAll(db);
                                    Helper.clearWorksheet(getContext());
                                    Helper.clearTimers(getContext());
                                    Helper.clearForms(getContext());
                                    Helper.clearTimesheetDate(getContext());
                                    Helper.clearAdhocFilterDate(getContext());
                                    Helper.clearSuccessfullSyncTime(getContext());
                                    // The magic link is reset only when it holds something, so an
                                    // already-empty value is not written again.
                                    if(!Helper.getMagicLink(getContext()).equals("")){
                                        Helper.setMagicLink(getContext(), "");
                                    }
                                    Intent intent = new Intent(mActivity, LoginActivity.class);
                                    startActivity(intent);
                                    // Finishing the host keeps Back from returning to the settings
                                    // screen after logout.
                                    getActivity().finish();
                                })
                                .setNegativeButton(R.string.NEE,  (dialog, id) -> dialog.dismiss()).create().show();
                    }
                    else {
                        if(timerPreferences.getAll().size()>0) {
                            new AlertDialog.Builder(getContext())
                                    .setMessage(getString(R.string.timer_still_running_logout, timerPreferences.getAll().size()))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.JA,  (dialog, id) -> {
                                        dialog.dismiss();
                                        Helper.setPassword(mActivity,"");
                                        MainActivity.helper.setUDID("");
                                        MainActivity.helper.setAuthEmployee(null);
                                        SQLiteDatabase db = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
                                        DatabaseHelper.getInstance(getContext()).clearAll(db);
                                        Helper.clearWorksheet(getContext());
                                        Helper.clearTimers(getContext());
                                        Helper.clearForms(getContext());
                                        Helper.clearTimesheetDate(getContext());
                                        Helper.clearAdhocFilterDate(getContext());
                                        if(!Helper.getMagicLink(getContext()).equals("")){
                                            Helper.setMagicLink(getContext(), "");
                                        }
                                        Intent intent = new Intent(mActivity, LoginActivity.class);
                                        startActivity(intent);
                                        getActivity().finish();
                                    })
                                    .setNegativeButton(R.string.NEE,  (dialog, id) -> dialog.dismiss()).create().show();
                        }
                        else{

                            // No timers are running, so logout happens at once with the same
                            // clearing steps as the confirmed path, except for the sync-time
                            // reset.
                            Helper.setPassword(mActivity,"");
                            MainActivity.helper.setUDID("");
                            MainActivity.helper.setAuthEmployee(null);
                            SQLiteDatabase db = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
                            DatabaseHelper.getInstance(getContext()).clearAll(db);
                            Helper.clearWorksheet(getContext());
                            Helper.clearTimers(getContext());
                            Helper.clearForms(getContext());
                            Helper.clearTimesheetDate(getContext());
                            Helper.clearAdhocFilterDate(getContext());
                            if(!Helper.getMagicLink(getContext()).equals("")){
                                Helper.setMagicLink(getContext(), "");
                            }
                            Intent intent = new Intent(mActivity, LoginActivity.class);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    }

                }
                else{
                    // In this branch the timer count is only logged; it does not change what
                    // follows.
                    SharedPreferences timerPreferences = getContext().getSharedPreferences(Helper.TIMERSHARED, Context.MODE_PRIVATE);
                    if(timerPreferences.getAll().size()>0) {
                        Log.d("Aantal", "Aantal: "+timerPreferences.getAll().size());
                    }
                    // The sync is started but not awaited. The dialog's only button switches to
                    // LoginActivity without clearing credentials or data, so the unsynced
                    // worksheets stay on the device while the upload runs.
                    SyncChangedWorksheets syncChangedWorksheets = new SyncChangedWorksheets(getContext());
                    syncChangedWorksheets.execute();
                    new AlertDialog.Builder(getContext())
                            .setMessage(getString(R.string.unsynced_send_message))
                            .setCancelable(false)
                            .setPositiveButton(R.string.logout, (dialog, id) -> {
                                dialog.dismiss();
                                Intent intent = new Intent(mActivity, LoginActivity.class);
                                startActivity(intent);
                                getActivity().finish();
                            }).create().show();
                }
            }

        });
        // The sync button starts a full data refresh in parallel and stamps the sync time.
        syncButton = frame_instellingen.findViewById(R.id.syncButton);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 2000 ms of the last accepted tap are ignored, e.g. last accepted at
                // 10000 ms, a tap at 11500 ms returns here, a tap at 12100 ms goes through. Only
                // accepted taps update mLastClickTime.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // When offline, checkInternet shows its popup and the click does nothing else.
                if(checkInternet(true)){
                    final MainActivity activity = (MainActivity) getActivity();
                    try {
                        // Auth goes through the default serial executor while the downloads below
                        // use the thread pool, so there is no ordering guarantee between
                        // authentication and the data fetches.
                        new Auth(activity, null, false, null, null, false, false).execute();
                        // GetInfo runs on the thread pool together with the tasks below. It clears
                        // materials and clients in onPreExecute, before GetMaterial and
                        // GetClients are started.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) new GetInfo().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                MainActivity.helper.getUDID());
                        else new GetInfo().execute(MainActivity.helper.getUDID());
                        // Each download runs as its own task on the thread pool; they are
                        // independent and finish in any order.
                        new GetMaterial(activity, null, null, null, null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetObjects(activity, false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetClients(activity, null, null, null, null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetTabletDataMessage(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetEmployees(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetHourTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetWorkTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetPaymentMethods(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetWorkStatus(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetPriorities(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetErrors(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetSkills(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetAdhocWorkorders(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetWarehouses(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetSolutions(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetMaterialTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetInvoiceTransactionTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetFlows(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetSnippets(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetVat(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetProjects(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetTabletSettings(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetCustomFields(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetForms(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetMaterialCategories(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetClientAddresses(activity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetContacts(activity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetFields(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // The sync time is stamped when the tasks are started, not when they
                        // complete, in yyyy-MM-dd HH:mm:ss form in the default locale.
                        Helper.setSuccesfullSyncTime(activity, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                    }
                    catch (Exception ex){
                        Log.e(LOG, "Sync could not be started", ex);
                        if (mActivity != null) ToastHelper.makeText(mActivity, getString(R.string.settings_error_something_wrong)).show();

                    }
                    return;
                }
            }
        });
        // Opens the certificates screen; no result is expected back.
        certificatesBtn = frame_instellingen.findViewById(R.id.certificatesBtn);
        certificatesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, CertificatesActivity.class);
                startActivity(intent);
            }
        });
        // Each of these buttons opens a draggable column picker for a different list; the pickers
        // receive the host activity and own their own storage.
        frame_instellingen.findViewById(R.id.btnColumns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WerkbonnenFilter.showFilterDraggable(mActivity);
            }
        });

        frame_instellingen.findViewById(R.id.btnMaterialColumns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MaterialColumnFilter.showFilterDraggable(mActivity);
            }
        });

        frame_instellingen.findViewById(R.id.btnMaterieelColumns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MaterieelColumnFilter.showFilterDraggable(mActivity);
            }
        });

        frame_instellingen.findViewById(R.id.btnObjectColumns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ObjectsColumnFilter.showFilterDraggable(mActivity);
            }
        });


        frame_instellingen.findViewById(R.id.btnAgendaColumns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WerkbonnenAgendaFilter.showFilterDraggable(mActivity);
            }
        });

        CheckBox checkBox_warehouse = frame_instellingen.findViewById(R.id.checkBoxWarehouse);
        // setChecked runs before the listener is attached, so restoring the saved state does not
        // trigger a write back.
        checkBox_warehouse.setChecked(MainActivity.helper.showAutomaticWarehouse());

        checkBox_warehouse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                MainActivity.helper.setAutomaticWarehouse(checked);
            }
        });



        // Any exception while finding or wiring the force-portrait checkbox is swallowed, leaving
        // the rest of the screen working without that option.
        try {
            CheckBox checkBoxForcePortrait = frame_instellingen.findViewById(R.id.checkBoxForcePortait);
            checkBoxForcePortrait.setChecked(MainActivity.helper.forcePortrait());
            checkBoxForcePortrait.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    MainActivity.helper.forcePortrait(checked);
                }
            });
        } catch(Exception ex){

        }

        CheckBox checkBox_tile_refresh = frame_instellingen.findViewById(R.id.checkBoxAutoRefresh);
        checkBox_tile_refresh.setChecked(MainActivity.helper.checkBoxAutoRefresh());

        checkBox_tile_refresh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                MainActivity.helper.setCheckBoxAutoRefresh(checked);
            }
        });

        CheckBox checkBox_show_worksheet_popup = frame_instellingen.findViewById(R.id.checkBoxShowWorksheetPopup);
        checkBox_show_worksheet_popup.setChecked(MainActivity.helper.showWorksheetPopup());

        checkBox_show_worksheet_popup.setOnCheckedChangeListener((compoundButton, checked) -> {
            MainActivity.helper.setShowWorksheetPopup(checked);
        });

        CheckBox checkBox_save_to_backoffice = frame_instellingen.findViewById(R.id.checkBoxSaveToBackoffice);
        checkBox_save_to_backoffice.setChecked(MainActivity.helper.saveToBackoffice());

        checkBox_save_to_backoffice.setOnCheckedChangeListener((compoundButton, checked) -> {
            MainActivity.helper.setSaveToBackoffice(checked);
        });


        CheckBox checkBox_shadow_employees = frame_instellingen.findViewById(R.id.checkBoxShadowEmployees);
        checkBox_shadow_employees.setChecked(MainActivity.helper.preselectShadowEmployees());

        checkBox_shadow_employees.setOnCheckedChangeListener((compoundButton, checked) -> {
            MainActivity.helper.setpreselectShadowEmployees(checked);
        });

        CheckBox checkBox_object_timer = frame_instellingen.findViewById(R.id.checkBoxObjectTimer);
        checkBox_object_timer.setChecked(MainActivity.helper.timerObjectShow());

        checkBox_object_timer.setOnCheckedChangeListener((compoundButton, checked) -> {
            MainActivity.helper.setTimerObjectShow(checked);
        });

        CheckBox checkBox_object_to_form_title = frame_instellingen.findViewById(R.id.checkBoxObjectToFormTitle);
        // The flag is stored as the string "1" or "0"; any value other than "1" shows the box
        // unchecked.
        checkBox_object_to_form_title.setChecked(Helper.objectToFormTitle(mActivity).equals("1") ? true : false);

        checkBox_object_to_form_title.setOnCheckedChangeListener((compoundButton, checked) -> {
            if(!checked) {
                Helper.setObjectToFormTitle(mActivity, "0");
            } else{
                Helper.setObjectToFormTitle(mActivity, "1");
            }
        });


        // updateWorker reads its EditTexts through the passed view, while updateWerkgeverFields
        // uses the fields assigned above, so it must run after those lookups.
        updateWorker(frame_instellingen);
        updateWerkgeverFields(frame_instellingen);

        View workerFoto = frame_instellingen.findViewById(R.id.instellingen_worker_images);
        workerFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto();
            }
        });
        updateFoto(frame_instellingen);
        companylogo = frame_instellingen.findViewById(R.id.instellingen_bedrijfs_logo);
        // A stored logo path is loaded asynchronously by FileWorkerTask. An exception while
        // starting the task, or an empty path, hides the logo view; GetInfo makes it visible again
        // once a logo is saved.
        if(!MainActivity.helper.getLogo().equals("")) {
            try {
                FileWorkerTask task = new FileWorkerTask(companylogo);
                task.execute(MainActivity.helper.getLogo());
            }
            catch (Exception ex){
                companylogo.setVisibility(View.GONE);
            }
        }
        else{
            companylogo.setVisibility(View.GONE);
        }
        // The worker image is kept as a Base64 string, the form onActivityResult stores, and
        // Base64WorkerTask turns it back into the image.
        if(!MainActivity.helper.getWorkerImage().equals("")){
            ImageView imageView = frame_instellingen.findViewById(R.id.instellingen_worker_images);
            Base64WorkerTask fileWorkerTask = new Base64WorkerTask(imageView);
            fileWorkerTask.execute(MainActivity.helper.getWorkerImage());
        }


        // Keys are language codes and values are each language's name in that language.
        // LinkedHashMap keeps SUPPORTED_LOCALES order so the index i matches the spinner position,
        // e.g. locales en then nl with current nl give position 1. A duplicate language code would
        // overwrite an entry while i still counts, so each code must appear once.
        LinkedHashMap<String, String> languages = new LinkedHashMap<String, String>();

        // Only the language part of the current configuration locale is compared, so regional
        // variants of one language match the same entry.
        String currentLocale = getResources().getConfiguration().locale.getLanguage();

        int i = 0;
        int position = 0;
        for (final Locale locale : MyApplication.SUPPORTED_LOCALES) {

            languages.put(locale.getLanguage(), cap1stChar(locale.getDisplayLanguage(locale)));

            if (currentLocale.equals(locale.getLanguage())) {
                position = i;
            }

            i++;
        }


        LinkedHashMapAdapter<String, String> app_langs_enum_adapter = new LinkedHashMapAdapter<String, String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, languages);


        //location language start
        ((Spinner) frame_instellingen.findViewById(R.id.localeSpinner)).setAdapter(app_langs_enum_adapter);

        ((Spinner) frame_instellingen.findViewById(R.id.localeSpinner)).setSelection(position);

        // Reads the selected Map.Entry's key at click time, sets it as the app locale through
        // LocaleChanger and recreates the activity so all strings reload in the new language.
        frame_instellingen.findViewById(R.id.localeUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocaleChanger.setLocale(new Locale(
                        ((Map.Entry<String, String>) (((Spinner) getView().findViewById(R.id.localeSpinner)).getSelectedItem())).getKey()));

                ActivityRecreationHelper.recreate(getActivity(), false);
            }
        });
        //location language until here

        return frame_instellingen;
    }

    /**
     * Parameter order is fixed: UDID, company ID, first name, last name, employee number.
     * Verbinden reads indexes 1 to 4 by position and ignores index 0, because it reads the UDID
     * again after MainActivity.setUDID.
     */
    public void connect(){
        if(ver==null){
            ver = new Verbinden();
            ver.execute(MainActivity.helper.getUDID(), CUID.getText().toString(), voornaam.getText().toString(),
                    achternaam.getText().toString(), nummer.getText().toString());
            // Dropping focus from the company ID field after its text has been captured for the
            // request.
            CUID.clearFocus();
        }


    }

    /**
     * The camera is opened only when both camera and write-storage permissions are held; otherwise
     * both are requested together. A refusal shows a toast and opens nothing. The request type 0
     * comes back through onActivityResult.
     */
    protected void onTakePhotoClicked() {
        if ((ContextCompat.checkSelfPermission( mActivity, android.Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(mActivity , android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            EasyImage.openCameraForImage(this, 0);
        }
        else{
            Nammu.askForPermission(mActivity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    EasyImage.openCameraForImage(InstellingenView.this, 0);
                }

                @Override
                public void permissionRefused() {
                    ToastHelper.makeText(mActivity,getString(R.string.camera_permission_refused)).show();
                }
            });
        }


    }

    /**
     * Opens the document picker with type 0; its result is handled in onActivityResult like the
     * camera and gallery results.
     */
    protected void onPickFromDocumentsClicked() {
        EasyImage.openDocuments(this, 0);
    }

    protected void onPickFromGaleryClicked() {
        EasyImage.openGallery(this, 0);
    }

    /**
     * The chooser variants pass a fixed title string instead of a resource, so it is not
     * translated.
     */
    protected void onChooserClicked() {
        EasyImage.openChooserWithDocuments(this, "Pick source", 0);
    }

    protected void onChooserWithGalleryClicked() {
        EasyImage.openChooserWithGallery(this, "Pick source", 0);
    }

    /**
     * EasyImage is configured before the chooser is shown so the folder name and copy flags apply
     * to whichever source is picked. Taken photos are copied to the public gallery folder and
     * picked images are not, and multi-pick is off, so one image comes back per pick.
     */
    public void pickPhoto() {

        EasyImage.configuration(mActivity)
                .setImagesFolderName(getString(R.string.fragment_cyrebexView_set_images_folder_name))
                .setCopyTakenPhotosToPublicGalleryAppFolder(true)
                .setCopyPickedImagesToPublicGalleryAppFolder(false)
                .setAllowMultiplePickInGallery(false);

        logoFile = new File("logo.png");


        CharSequence[] items = {getString(R.string.picture_camera),
                getString(R.string.picture_gallery),
                getString(R.string.picture_documents)};

        AlertDialog chooserDialog = new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.picture_how_to_select))
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The indexes follow the order of the items array: 0 camera, 1 gallery, 2
                        // documents; any other index does nothing.
                        switch (which) {
                            case 0:
                                onTakePhotoClicked();
                                break;

                            case 1:
                                onPickFromGaleryClicked();
                                break;

                            case 2:
                                onPickFromDocumentsClicked();
                                break;
                        }
                    }
                }).create();
        chooserDialog.setCancelable(true);
        // Showing a dialog on a finishing activity raises a window-token error, so the chooser is
        // skipped in that case.
        if(!mActivity.isFinishing()) chooserDialog.show();

    }

    /**
     * Returns the last decoded photo, or null until onImagesPicked has decoded one.
     */
    public Bitmap getPhoto(){return photo;}

    private Bitmap photo;

    /**
     * EasyImage turns the activity result into files. Each picked file is shown at once through
     * FileWorkerTask, decoded at half size in each dimension (inSampleSize 2, e.g. 4000x3000
     * becomes 2000x1500, a quarter of the pixels), compressed to JPEG at quality 80,
     * Base64-encoded and stored as the worker image. With several files the last one is stored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        EasyImage.handleActivityResult(requestCode, resultCode, imageReturnedIntent, getActivity(), new DefaultCallback() {
            @Override
            public void onImagesPicked(List<File> imagesFiles, EasyImage.ImageSource source, int type) {
                for (File picture : imagesFiles) {
                    // getView is read inside the callback, so the fragment's view must still exist
                    // when the result arrives.
                    ImageView imageView = getView().findViewById(R.id.instellingen_worker_images);

                    FileWorkerTask task = new FileWorkerTask(imageView);
                    task.execute(picture.getAbsolutePath());

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;

                    // decodeFile returns null for a file it cannot decode; such a file is
                    // skipped.
                    photo = BitmapFactory.decodeFile(picture.getAbsolutePath(), options);
                    if (photo == null) continue;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    byte[] byteArray = baos.toByteArray();
                    String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    // The stored string is what onCreateView later hands to Base64WorkerTask to
                    // redisplay the image.
                    MainActivity.helper.setWorkerImage(encoded);
                }
            }

            // Picker errors are ignored; the current image and stored value stay as they were.
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {

            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Retaining the instance keeps fields such as ver, registered and mLastClickTime across
     * configuration changes, while onCreateView still rebuilds all views and rereads the stored
     * settings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The title and checked menu row are set on every resume; the row index comes from a string
     * resource parsed as int, and any failure, such as a missing menu, is ignored. When
     * MainActivity.triggerConnect is set, registration starts; GetInfo.onPostExecute clears the
     * flag.
     */
    @Override
    public void onResume(){
        super.onResume();
        try {
            mActivity.setActionBarTitle(getString(R.string.fragment_InstellingenView_Settings));
            mActivity.getMenu().getListView().setItemChecked(
                    Integer.parseInt(getString(R.string.layout_frame_column_position_Settings)), true);
        }  catch(Exception ex) {

        }

        if(MainActivity.triggerConnect){
            startConnect();
        }
    }

    /**
     * Copies the stored customer into the employer fields; a null customer leaves them untouched.
     * The currency field is editable only while the stored company ID is an empty string; any
     * other value, including null, disables it, and exceptions leave the state as it was.
     */
    public void updateWerkgeverFields(View v){
        Customer customer = MainActivity.helper.getCustomer();
        if(customer != null) {
            naam.setText(customer.getCompany());
            adres.setText(customer.getAddress());
            postcode.setText(customer.getZipcode());
            plaats.setText(customer.getCity());
            telefoon.setText(customer.getPhone());
            email.setText(customer.getEmail());
            website.setText(customer.getWebsite());
            werkbonmailto.setText(customer.getWerkbonmailto());
            currency.setText(customer.getCurrency());
            try {
                if (MainActivity.helper.getBedrijfsID() != null && (MainActivity.helper.getBedrijfsID() == null || MainActivity.helper.getBedrijfsID().equals(""))) {
                    currency.setEnabled(true);
                } else {
                    currency.setEnabled(false);
                }
            } catch(Exception ex){

            }
        }


    }

    public void updateFoto(View v){
        MainActivity.helper.getWorkerImage();
    }

    /**
     * Syncs the stored Worker with the name and number fields. If they already match, the same
     * values are written back with deviceId. If they differ and any field has text, the field text
     * replaces the stored values. Either way the fields are then set from the stored worker. With
     * no stored worker, a new one is created from the current field text, even if empty.
     */
    public void updateWorker(View v){
        EditText worker_name = v.findViewById(R.id.editTextVoornaam);
        EditText worker_lastname = v.findViewById(R.id.editTextAchternaam);
        EditText worker_nummer = v.findViewById(R.id.editTextMedewerkersnummer);

        Worker worker = MainActivity.helper.getWorker();
        if(worker != null) {
            if(worker.getEmployeeName().equals(worker_name.getText().toString()) && worker.getEmployeeLastname().equals(worker_lastname.getText().toString()) &&
                    worker.getEmployeeNr().equals(worker_nummer.getText().toString())) {
                worker.setDeviceid(deviceId);
                worker.setEmployeeName(worker_name.getText().toString());
                worker.setEmployeeLastname(worker_lastname.getText().toString());
                worker.setEmployeeNr(worker_nummer.getText().toString());
                MainActivity.helper.setWorker(worker);
            }
            else if(!worker_name.getText().toString().equals("") || !worker_lastname.getText().toString().equals("") || !worker_nummer.getText().toString().equals("")) {
                worker.setDeviceid(deviceId);
                worker.setEmployeeName(worker_name.getText().toString());
                worker.setEmployeeLastname(worker_lastname.getText().toString());
                worker.setEmployeeNr(worker_nummer.getText().toString());
                MainActivity.helper.setWorker(worker);
            }

            worker_name.setText(worker.getEmployeeName());
            worker_lastname.setText(worker.getEmployeeLastname());
            worker_nummer.setText(worker.getEmployeeNr());
        }
        else{
            worker = new Worker();
            worker.setDeviceid(deviceId);
            worker.setEmployeeName(worker_name.getText().toString());
            worker.setEmployeeLastname(worker_lastname.getText().toString());
            worker.setEmployeeNr(worker_nummer.getText().toString());
            MainActivity.helper.setWorker(worker);
        }

    }

    /**
     * Blocking download called from GetInfo.doInBackground, off the main thread. It writes to
     * logo.png in the external storage root, replacing any earlier file, and returns the path only
     * for a complete download.
     */
    public String saveLogo(String src) {
        HttpURLConnection connection = null;
        FileOutputStream fileOutput = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            // Requesting identity encoding keeps the connection from transparently decompressing
            // the body, so getContentLength stays comparable with the byte count read below.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.connect();


            //connected
            File sdDirectory = Environment.getExternalStorageDirectory()
                    .getAbsoluteFile();

            File file = new File(sdDirectory, "logo.png");
            if(file.createNewFile()){
                file.createNewFile();
            }
            fileOutput = new FileOutputStream(file);
            inputStream = connection.getInputStream();


            // getContentLength is -1 when the server sends no length; then any amount read is
            // accepted.
            int totalSize = connection.getContentLength();
            int downloadedSize = 0;
            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            // Copies in 1024-byte chunks until read returns -1 (or 0), logging the running total
            // after each chunk.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
                Log.i("Progress:", "downloadedSize:" + downloadedSize
                        + "totalSize:" + totalSize);

            }
            fileOutput.close();

            // The path is kept only when the length is unknown or fully received, e.g. length 5000
            // with 5000 bytes read; with 4096 of 5000 read, filepath keeps its previous value.
            if (totalSize == -1 || downloadedSize == totalSize) {
                filepath = file.getPath();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            filepath = null;
            e.printStackTrace();
        } finally {
            // Streams are closed quietly here even after success, and the connection is released
            // whether or not the download worked.
            try{if(fileOutput != null)fileOutput.close();}catch(Exception e){}
            try{if(inputStream != null)inputStream.close();}catch(Exception e){}
            if(connection != null) connection.disconnect();
        }
        Log.i("filepath:", " " + filepath);

        return filepath;
    }

    /**
     * Time of the last accepted sync tap in elapsedRealtime milliseconds. Starting at 0 lets the
     * first tap through once the device has been up longer than two seconds.
     */
    private long mLastClickTime = 0;

    /**
     * Registration task. It shows a spinner dialog, calls the register endpoint with the device
     * and employee details, and returns "true : body", "false : body", or just "false" when the
     * request itself fails; onPostExecute branches on those prefixes.
     */
    private class Verbinden extends AsyncTask<String,Void,String>{
        ProgressDialog progDailog;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            try {
                // The task and its dialog are added to the shared MainActivity lists and removed
                // in onPostExecute. Exceptions here are swallowed, so progDailog can be null,
                // which is why the dismiss below is also guarded.
                MainActivity.asyncTasks.add(this);
                progDailog = new ProgressDialog(mActivity);
                progDailog.setMessage(getString(R.string.settings_connecting));
                progDailog.setIndeterminate(false);
                progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progDailog.setCancelable(false);

                progDailog.show();
                MainActivity.dialogs.add(progDailog);
            }catch(Exception ex){

            }
        }

        @Override
        protected String doInBackground(String... params) {

            DefaultHttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;


            // The UDID is set again before use, so the request carries the current device ID
            // rather than params[0].
            MainActivity.setUDID(mActivity);
            String deviceID = MainActivity.helper.getUDID();

            String CUID = params[1];
            String employeeNumber = params[4];
            String employeeFirstname = params[2];
            String employeeLastname = params[3];

            // Values are concatenated into the query unencoded; the multi-argument URI constructor
            // below then percent-encodes characters not allowed in a URI, e.g. a space in a name
            // becomes %20.
            final String urlEnd = UrlManager.REGISTER+"?DEVICEID=" + deviceID + "&CUID=" + CUID +  "&EmployeeNr=" + employeeNumber
                    + "&EmployeeName=" + employeeFirstname + "&EmployeeLastname=" + employeeLastname;

            try {

                URL url = new URL(urlEnd);

                URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());


                HttpGet httpGet = new HttpGet(uri);

                HttpResponse jsonResponse = httpClient.execute(httpGet);
                inputStream = jsonResponse.getEntity().getContent();

                // Each line is appended with a newline, so the result always ends in "\n" when the
                // body is not empty; the substring checks below ignore this.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                String result = sb.toString();

                // Success is either the activation phrase anywhere in the body or a body starting
                // with "Success". The "true : " or "false : " prefix keeps the server text so
                // onPostExecute can match error phrases in it.
                if(result.contains("License activated on device") || result.startsWith("Success")){
                    return "true : " + result;
                }

                return "false : " + result;

            }
            catch (Exception e) {
            }
            finally {
                try{if(inputStream != null)inputStream.close();}catch(Exception e){}
            }
            // Reached only when the request or reading throws; with no server text, onPostExecute
            // falls through to an empty error detail.
            return "false";
        }

        @Override
        protected void onPostExecute(String result){
            try {
                progDailog.dismiss();
                MainActivity.dialogs.remove(progDailog);
            }
            catch(Exception ex){

            }
            String err;
            // isAdded is required because getString and the CUID view need an attached fragment.
            // The company ID stored is the field's text at this moment, not the value sent.
            // Settings, categories and material categories then load through the serial executor,
            // and tracking starts.
            if (isAdded() && result.startsWith("true")) {
                registered = true;
                String cuID = CUID.getText().toString();
                MainActivity.helper.setBedrijfsID(cuID);
                new GetTabletSettings(mActivity).execute();
                new GetCategories(mActivity, null).execute();
                new GetMaterialCategories(mActivity).execute();
                mActivity.startTracking();

                AlertDialog.Builder builder2 = new AlertDialog.Builder(mActivity);
                builder2.setTitle(getString(R.string.settings_registered));
                builder2.setMessage(getString(R.string.settings_succesfull_registered))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.settings_close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert2 = builder2.create();
                // GetInfo must be started before GetMaterial and GetClients, because its
                // onPreExecute clears those tables on this thread as part of executeOnExecutor.
                GetInfo getInfo = new GetInfo();
                // API level 11 is where executeOnExecutor and THREAD_POOL_EXECUTOR became
                // available.
                if (Build.VERSION.SDK_INT >= 11) {
                    getInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.helper.getUDID());
                } else {
                    getInfo.execute(MainActivity.helper.getUDID());
                }
                new GetMaterial(mActivity, null, null, null, null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new GetClients(mActivity, null, null, null, null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                if(!mActivity.isFinishing())alert2.show();

                String model = android.os.Build.MODEL;

                // Push registration is skipped when the lower-cased manufacturer name contains the
                // tested string; for other devices any registration failure is ignored.
                if(android.os.Build.MANUFACTURER.toLowerCase().contains("tomtom")){
                }
                else{
                    try {
                        PushHelper pushHelper = new PushHelper(mActivity);
                        pushHelper.register();
                    }catch (Exception ex){

                    }
                }


            }
            else if (result.contains("false")) {

                // Error phrases are checked in this order and the first match picks the message;
                // with none, an empty detail is still formatted into the not-connected message.
                if(result.contains("not found")){
                    err = getString(R.string.settings_error_companyid_not_found);
                }else if (result.contains("no available licenses")){
                    err = getString(R.string.settings_error_no_licence);
                }
                else if (result.contains("Unkno")){
                    err = getString(R.string.settings_error_employee_not_found);
                }
                else{
                    err = "";
                }
                AlertDialog.Builder builder2 = new AlertDialog.Builder(mActivity);

                builder2.setTitle(getString(R.string.settings_error_something_wrong));
                builder2.setMessage(getString(R.string.settings_error_not_connected, err))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.settings_close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert2 = builder2.create();
                if(!mActivity.isFinishing())alert2.show();
            }
            // The task is unlisted for every result, including one where neither branch ran.
            MainActivity.asyncTasks.remove(this);

}

        @Override
        protected void onProgressUpdate(Void... values) {


        }
}

    /**
     * Returns whether the active network is connected, showing a dismissable popup first when
     * requested. getActivity must be non-null, so this is only valid while the fragment is
     * attached.
     */
    public boolean checkInternet(boolean showPopup){
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if(!isConnected){
            if(showPopup) {
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.no_internet_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.main_close),  (dialog, id) -> dialog.dismiss()).create().show();
            }
            return false;
        }
        return true;
    }

    /**
     * Fetches the customer record for a device ID, saves its logo, and on success stores the
     * customer, refreshes the employer fields and logo, and reports client and material counts.
     */
    public class GetInfo extends AsyncTask<String, Integer, String> {

        Gson gson;
        ProgressDialog progressDialog;
        Customer customer;
        /**
         * Raw response body, kept for parsing into customer.
         */
        String info = "";
        int i = 0;
        String logopath;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            MainActivity.asyncTasks.add(this);

            // Materials and clients are wiped here, on the calling thread, before GetMaterial and
            // GetClients are started, so their inserts are never cleared.
            SQLiteDatabase db = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
            DatabaseHelper.getInstance(getContext()).clearMaterials(db);
            DatabaseHelper.getInstance(getContext()).clearClient(db);

            progressDialog = new ProgressDialog(mActivity, R.style.ProgressDialog);
            progressDialog.setTitle(R.string.fragment_InstellingenView_fetch_Data);
            progressDialog.setIcon(R.drawable.ic_launcher);
            progressDialog.setMessage(getString(R.string.fragment_InstellingenView_synchronise_clnt_mat_busy_wait));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(0);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            // The positive button only hides the dialog; the task keeps running and onPostExecute
            // still does its work.
            progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Do in background", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    progressDialog.dismiss();
                    return;
                }
            });
            // The dialog is listed in MainActivity.dialogs even when it was not shown, and removed
            // again in onPostExecute.
            if(!mActivity.isFinishing()) progressDialog.show();
            MainActivity.dialogs.add(progressDialog);

            // An AlertDialog's button exists only after show, so the colour is set only when the
            // dialog is actually showing.
            if (progressDialog.isShowing()) progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(R.color.outsmart_secondary));

        }

        @Override
        protected String doInBackground(String... arg0) {
            gson = new GsonBuilder().create(); // JSON deserializer

            InputStream inputStream = null;
            try {
                // The device ID is appended unencoded; the URI constructor below percent-encodes
                // it the same way as in Verbinden.
                String stringUrl = UrlManager.INFO+"?DEVICEID="+arg0[0];
                URL url = new URL(stringUrl);
                URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());


                HttpGet httpGet = new HttpGet(uri);

                DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
                HttpResponse jsonResponse = defaultHttpClient.execute(httpGet);


                HttpEntity httpEntity = jsonResponse.getEntity();

                inputStream = httpEntity.getContent();

                // json is UTF-8 by default
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                String result = sb.toString();

                info = result;

                Type customerType = new TypeToken <Customer>() {
                }.getType();
                // The whole body is parsed as one Customer. Malformed JSON throws and the task
                // returns "false".
                customer = gson.fromJson(info, customerType);

                // The logo download has its own catch, so a missing or broken logo URL still lets
                // the task report "true".
                try {
                    logopath = saveLogo(customer.getLogosrc());
                }
                catch(Exception ex){

                }

                return "true";
            }
            catch(Exception ex) {
                return "false";
            }
            finally {
                try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
            }


        }

        @Override
        protected void onPostExecute(String result) {
            // When the host is finishing, nothing below runs.
            if (mActivity.isFinishing()) {
                return;
            }
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {

            } finally {
                // The dialog is unlisted and the reference dropped even when dismiss throws.
                MainActivity.dialogs.remove(progressDialog);
                progressDialog = null;
            }

            // Only "true" updates state. registered is set, the customer is stored before
            // updateWerkgeverFields reads it back, and the logo view is updated from logopath.
            if(result.equals("true")){
                registered = true;
                MainActivity.helper.setCustomer(customer);
                updateWerkgeverFields(getView());
                try {
                    companylogo.setImageBitmap(BitmapFactory.decodeFile(logopath));
                    // Storing the path lets onCreateView load the same logo file next time.
                    MainActivity.helper.setLogo(logopath);
                    companylogo.setVisibility(View.VISIBLE);
                }
                catch(Exception ex){

                }
                try {
                    mActivity.getMenu().updateExternalSoftware();
                } catch(Exception ex){

                }
                if (!mActivity.isFinishing()) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(getString(R.string.settings_sync_complete));
                        // The counts are read when the dialog is built; GetMaterial and GetClients
                        // run in parallel, so they can still be inserting rows at that moment.
                        builder.setMessage(getString(R.string.settings_sync_numbers, DatabaseHelper.getKlantCount(getContext()) + "", DatabaseHelper.getMaterialCount(getContext()) + ""))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.fragment_InstellingenView_syn_complete_close), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        return;
                                    }
                                });
                        AlertDialog alert = builder.create();
                        if(!mActivity.isFinishing()) alert.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            MainActivity.asyncTasks.remove(this);
            // Clearing the flag keeps onResume from starting registration again.
            MainActivity.triggerConnect = false;
        }

        /**
         * Sets the bar position on the progress dialog; after onPostExecute the dialog reference
         * is null.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

    }
}
