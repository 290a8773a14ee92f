/*
 * Logs the device in against the authentication endpoint in the background, then on the main
 * thread decides whether to open the main screen or send the user back to login. doInBackground
 * posts the stored credentials, device details and request flags. It parses the reply into session
 * and employee objects and writes the token, administration, worker and plan into the shared
 * MainActivity.helper. It returns a status string that onPostExecute turns into a message and a
 * navigation choice after a two-second delay. The returnUser and showActiveSessionDialog fields
 * are set in the background and read afterwards in onPostExecute.
 */
package com.cyrebex.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;

import com.google.gson.Gson;
import com.cyrebex.R;
import com.cyrebex.activities.LoginActivity;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.fragments.flowsteps.interfaces.AsyncResponse;
import com.cyrebex.objects.ActiveSessionMessage;
import com.cyrebex.objects.AuthEmployee;
import com.cyrebex.objects.Worker;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result string is "200_success", "404_failed", "io_failed", or the raw response body of a 401
 * reply, and onPostExecute matches on exactly these forms.
 */
public class Auth extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final ProgressDialog dialog;
    private final boolean showMessage;
    private final Button loginButton;
    private final Activity currentActivity;

    /**
     * Not final because onPostExecute forces it to true whenever the result maps to an error that
     * needs the login screen.
     */
    private boolean showLoginOnFailure;

    /**
     * True when the authenticated worker matches the stored one or none was stored yet; false
     * makes onPostExecute wipe local data.
     */
    private boolean returnUser = false;
    private boolean showAdministrationProgress = false;
    /**
     * Sends preFlightCheck=1 and suppresses checkActivation; doInBackground also switches it on
     * after a 401 whose body parsed as an ActiveSessionMessage.
     */
    private boolean showActiveSessionDialog = false;

    /**
     * In the code here its only effect is to keep checkActivation out of the request.
     */
    private boolean forceLogin = false;

    /**
     * Receives the raw result at once in onPostExecute, before the delayed UI handling has run.
     */
    public AsyncResponse delegate = null;

    /**
     * Parsed from every response body and forwarded to LoginActivity when the active-session
     * dialog is requested.
     */
    private ActiveSessionMessage activeSessionMessage = null;

    ProgressDialog progDialog;
    /**
     * Leaves showActiveSessionDialog and forceLogin false, so the request sends preFlightCheck=0
     * and checkActivation=1.
     */
    public Auth(
            Context con,
            ProgressDialog dialog,
            boolean showMessage,
            Button loginButton,
            Activity currentActivity,
            boolean showLoginOnFailure,
            AsyncResponse asyncResponse
    ) {
        delegate = asyncResponse;
        this.context = con;
        this.dialog = dialog;
        this.showMessage = showMessage;
        this.loginButton = loginButton;
        this.currentActivity = currentActivity;
        this.showLoginOnFailure = showLoginOnFailure;
    }

    /**
     * Without a delegate, nobody is called back with the result; forceLogin stays false.
     */
    public Auth(Context con, ProgressDialog dialog, boolean showMessage, Button loginButton, Activity currentActivity, boolean showLoginOnFailure, boolean showActiveSessionDialog) {
        this.context = con;
        this.dialog = dialog;
        this.showMessage = showMessage;
        this.loginButton = loginButton;
        this.currentActivity = currentActivity;
        this.showLoginOnFailure = showLoginOnFailure;
        this.showActiveSessionDialog = showActiveSessionDialog;
    }

    public Auth(
            Context con,
            ProgressDialog dialog,
            boolean showMessage,
            Button loginButton,
            Activity currentActivity,
            boolean showLoginOnFailure,
            boolean showActiveSessionDialog,
            boolean forceLogin
    ) {
        this.context = con;
        this.dialog = dialog;
        this.showMessage = showMessage;
        this.loginButton = loginButton;
        this.currentActivity = currentActivity;
        this.showLoginOnFailure = showLoginOnFailure;
        this.showActiveSessionDialog = showActiveSessionDialog;
        this.forceLogin = forceLogin;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Failures in building, sending or reading the request fall through to the outer catch and
        // become "io_failed".
        try {
            String url = UrlManager.AUTHENTICATION;
            DefaultHttpClient httpClient = new DefaultHttpClient();
            Uri.Builder builtUri = Uri.parse(url).buildUpon();

            HttpPost httpPost = new HttpPost(builtUri.build().toString());

            // The capacity is only an initial size; between 11 and 14 pairs are added depending on
            // the optional fields.
            int count = 6;
            List<NameValuePair> nameValuePairs = new ArrayList<>(count);
            nameValuePairs.add(new BasicNameValuePair("DEVICEID", MainActivity.helper.getUDID()));
            nameValuePairs.add(new BasicNameValuePair("username", Helper.getUsername(this.context)));
            nameValuePairs.add(new BasicNameValuePair("password", Helper.getPassword(this.context)));
            nameValuePairs.add(new BasicNameValuePair("android", "1"));
            if (showActiveSessionDialog) {
                nameValuePairs.add(new BasicNameValuePair("preFlightCheck", "1"));
            } else {
                nameValuePairs.add(new BasicNameValuePair("preFlightCheck", "0"));
            }

            // A null administration omits the field entirely, while an empty string is still sent
            // as an empty value.
            if (MainActivity.helper.getActiveAdministration() != null) {
                nameValuePairs.add(new BasicNameValuePair("administration_customerid", MainActivity.helper.getActiveAdministration()));
            }

            // Relies on getMagicLink returning a non-null string; an empty link leaves the field
            // out.
            if (!Helper.getMagicLink(context).equals("")) {
                nameValuePairs.add(new BasicNameValuePair("magiclink", Helper.getMagicLink(context)));
            }

            // checkActivation goes only with plain logins, where both showActiveSessionDialog and
            // forceLogin are false.
            if (!showActiveSessionDialog && !forceLogin) {
                nameValuePairs.add(new BasicNameValuePair("checkActivation", "1"));
            }

            nameValuePairs.add(new BasicNameValuePair("device_brand", Build.BRAND));
            nameValuePairs.add(new BasicNameValuePair("device_model", Build.MODEL));
            nameValuePairs.add(new BasicNameValuePair("device_product", Build.PRODUCT));

            nameValuePairs.add(new BasicNameValuePair("device_battery", getBatteryPercentage(context) + ""));
            nameValuePairs.add(new BasicNameValuePair("device_app_version", "2.6.5 (1007) "));
            nameValuePairs.add(new BasicNameValuePair("device_software_version", Build.VERSION.RELEASE));


            // Sent as a UTF-8 form-encoded body.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            String response = "";

            HttpResponse execute = httpClient.execute(httpPost);
            InputStream content = execute.getEntity().getContent();
            // Reads the whole body line by line and appends a newline after each, so the response
            // ends in "\n"; later checks use contains, so this does not matter.
            BufferedReader buffer = new BufferedReader(new InputStreamReader(content, StandardCharsets.UTF_8), 8);
            String s = "";
            while ((s = buffer.readLine()) != null) {
                response += s + "\n";
            }
            buffer.close();
            // The client is created per call and shut down once the body is read.
            httpClient.getConnectionManager().shutdown();
            AuthEmployee authEmployee;
            try {
                // The same body is parsed twice; Gson returns null for an empty body, so
                // authEmployee.getToken() then throws and control moves to the catch below.
                activeSessionMessage = new Gson().fromJson(response, ActiveSessionMessage.class);
                authEmployee = new Gson().fromJson(response, AuthEmployee.class);

                // The server token replaces the stored device id, which the next request sends as
                // DEVICEID.
                MainActivity.helper.setUDID(authEmployee.getToken());
                Log.d("ADMINTAG", "WAT? " + MainActivity.helper.getActiveAdministration());
                // The server's active administration is adopted only when none is selected
                // locally, and the database is switched so later reads use that administration's
                // data.
                if (MainActivity.helper.getActiveAdministration().equals("")) {
                    Log.d("ADMINTAG", "Auth: " + authEmployee.getActiveAdministration());
                    MainActivity.helper.setActiveAdministration(authEmployee.getActiveAdministration());
                    DatabaseHelper.Companion.switchDatabase(context);
                }

                MainActivity.helper.setAccountAdministrations(authEmployee.getAdministrations());
                Worker worker = new Worker();
                worker.setSkills(authEmployee.getSkills());
                worker.setEmployeeName(authEmployee.getFirstname());
                worker.setEmployeeLastname(authEmployee.getLastname());
                worker.setEmployeeNr(authEmployee.getNumber());
                worker.setWarehouse(authEmployee.getWarehouse());
                worker.setUsrId(authEmployee.getUsrId());

                // Compares the stored worker against the employee number and first name joined by
                // an underscore, e.g. number 12 and name Anna give "12_Anna". A match keeps
                // returnUser true; an empty store records this worker and keeps it true; a
                // different worker is recorded and returnUser becomes false.
                if (Helper.getLoggedInWorker(this.context).equals(worker.getEmployeeNr() + "_" + worker.getEmployeeName())) {
                    returnUser = true;
                } else if (Helper.getLoggedInWorker(this.context).equals("")) {
                    returnUser = true;
                    Helper.setLoggedInWorker(this.context, worker);
                } else {
                    returnUser = false;
                    Helper.setLoggedInWorker(this.context, worker);
                }
                // The shared helper is updated only after the identity check, so the old stored
                // worker is what was compared.
                MainActivity.helper.setWorker(worker);
                MainActivity.helper.setBedrijfsID(authEmployee.getCuid());
                MainActivity.helper.setPlan(authEmployee.getPlan());
                MainActivity.helper.setAuthEmployee(authEmployee);
            } catch (Exception e) {
                if (execute.getStatusLine().getStatusCode() == 401) {
                    if (activeSessionMessage != null) {
                        showActiveSessionDialog = true;
                    }

                    Helper.setMagicLink(context, "");
                    MainActivity.helper.setUDID("");
                    MainActivity.helper.setAuthEmployee(null);
                    return response;
                }
                return "404_failed";
            }

            // Failing to store the email does not fail the login.
            try {
                Helper.employeeEmail(this.context, authEmployee.getEmail());
            } catch (Exception ignore) {
            }
            return "200_success";

        } catch (Exception e) {
            return "io_failed";
        }
    }

    @Override
    protected void onPostExecute(final String res) {
        // Recreates the shared helper from currentActivity when it is null, because everything
        // below reads it.
        if (MainActivity.helper == null) {
            MainActivity.helper = new MainActivity.ObjectHelper(this.currentActivity);
        }
        // Evaluated immediately from what doInBackground stored; after a 401 the auth employee was
        // set to null, so this is false.
        final boolean authorized = MainActivity.helper.getAuthEmployee() != null && MainActivity.helper.getAuthEmployee().getCuid() != null;

        // The handler posts to the main thread's looper; the block runs 2000 ms later, after the
        // delegate below has already been called.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ignore) {
                    }
                }
                if (loginButton != null) {
                    loginButton.setEnabled(true);
                }
                String errorMessage = "";
                boolean showLogin = false;
                boolean silentError = false;
                // Success is tested with contains, while the fixed failure codes below are tested
                // with equals.
                if (res.contains("200_success")) {
                    // Local tables and stored worksheet, timer, form, date and sync state are
                    // wiped only for a different worker, and only when a login button was
                    // supplied.
                    if (!returnUser && loginButton != null){
                        SQLiteDatabase db = DatabaseHelper.Companion.getInstance(context).getWritableDatabase();
                        DatabaseHelper.Companion.getInstance(context).clearAll(db);
                        Log.d("TaskCount", "ClearAll");
                        Helper.clearWorksheet(context);
                        Helper.clearTimers(context);
                        Helper.clearForms(context);
                        Helper.clearTimesheetDate(context);
                        Helper.clearAdhocFilterDate(context);
                        Helper.clearSuccessfullSyncTime(context);
                    }
                } else {
                    // In this chain the first matching phrase wins, so a body containing two known
                    // phrases gets the earlier branch's message.
                    if (res.equals("io_failed")) {
                        errorMessage = context.getString(R.string.settings_error_something_wrong);
                        showLogin = true;
                    } else if (res.equals("404_failed")) {
                        // no message and no forced login
                    } else if (res.contains("Incorrect credentials")) {
                        errorMessage = context.getString(R.string.incorrect_login_credentialis);
                        showLogin = true;
                    } else if (res.contains("Link expired")) {
                        errorMessage = "Login link is 24 uur geldig.";
                        showLogin = true;
                    } else if (res.contains("User not active")) {
                        errorMessage = context.getString(R.string.error_user_not_active);
                        showLogin = true;
                    } else if (res.contains("User not connected to Employee")) {
                        errorMessage = context.getString(R.string.error_user_not_connected_to_employee);
                        showLogin = true;
                    }  else if (res.contains("Group not active")) {
                        errorMessage = context.getString(R.string.error_group_not_active);
                        showLogin = true;
                    }  else if (res.contains("Employee not found")) {
                        errorMessage = context.getString(R.string.error_employee_not_found);
                        showLogin = true;
                    } else if (res.contains("Employee not active")) {
                        errorMessage = context.getString(R.string.error_employee_not_active);
                        showLogin = true;
                    } else if (res.contains("EmployeeNr Already Registered")) {
                        errorMessage = context.getString(R.string.error_employee_already_registered);
                        showLogin = true;
                        silentError = true;
                    } else if (res.contains("Customer has no available licenses")) {
                        errorMessage = context.getString(R.string.settings_error_no_licence);
                        showLogin = true;
                        silentError = true;
                    } else if (res.contains("License activation failed")) {
                        errorMessage = context.getString(R.string.settings_error_something_wrong);
                        showLogin = true;
                    } else if (res.contains("Employee Already Connected")) {
                        errorMessage = "Employee Already Connected";
                        showLogin = true;
                    }

                }

                // Any mapped error forces the login route, whatever the constructor argument said.
                if (showLogin) {
                    showLoginOnFailure = true;
                }

                // A toast needs a non-empty message, no silent flag, and showMessage set.
                if (!errorMessage.equals("") && !silentError && showMessage) {
                    ToastHelper.makeText(context, errorMessage).show();
                }


                // With an activity there are three cases: authorized and no forced login opens
                // MainActivity with triggerConnect; unauthorized with forced login opens
                // LoginActivity; otherwise LoginActivity opens only if the active-session dialog
                // is wanted. An authorized user with showLoginOnFailure set and no session dialog
                // stays where they are.
                if (currentActivity != null) {
                    if (authorized && !showLoginOnFailure) {
                        Intent intent = new Intent(currentActivity, MainActivity.class);
                        intent.putExtra("triggerConnect", "triggerConnect");
                        currentActivity.startActivity(intent);
                        currentActivity.finish();
                    } else if (!authorized && showLoginOnFailure) {
                        Intent i = new Intent(currentActivity, LoginActivity.class);
                        i.putExtra("ErrorMessage", errorMessage);
                        currentActivity.startActivity(i);
                        currentActivity.finish();
                    } else if (showActiveSessionDialog) {
                        Intent i = new Intent(currentActivity, LoginActivity.class);
                        if (showActiveSessionDialog) {
                            i.putExtra("showActiveSessionDialog", true);
                            i.putExtra("ActiveSessionMessage", activeSessionMessage);
                        }
                        i.putExtra("ErrorMessage", errorMessage);
                        currentActivity.startActivity(i);
                        currentActivity.finish();
                    }
                } else {
                    // Without an activity only the failure path acts: it clears the stored
                    // password, token and administrations before opening login.
                    // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an
                    // Activity.
                    if (!authorized && showLoginOnFailure) {
                        Helper.setPassword(context, "");
                        MainActivity.helper.setUDID("");
                        MainActivity.helper.setActiveAdministration("");
                        MainActivity.helper.setAccountAdministrations(Collections.emptyList());
                        Intent i = new Intent(context, LoginActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("ErrorMessage", errorMessage);
                        context.startActivity(i);
                    }
                }
            }
        }, 2000);

        // The delegate sees the result before the dialog is dismissed or any navigation happens.
        if (delegate != null) {
            delegate.processFinish(res);
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }

    /**
     * Computes level divided by scale times 100, truncated; e.g. 150 of 200 gives 75. With no
     * battery intent both values are -1, giving 100.
     */
    private static int getBatteryPercentage(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        return (int) ((level / (float) scale) * 100.0f);
    }
}
