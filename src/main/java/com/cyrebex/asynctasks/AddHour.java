/*
 * Each run sends one hour to the server as URL query parameters and reports back on the UI thread.
 * doInBackground fills the parameters either from the given hour's getters or from eleven
 * positional strings. Any failure along the way is recorded with Crashlytics and sets the failed
 * flag, which onPostExecute reads after the background work has finished. The constructor that was
 * used decides what happens afterwards: with a fragment the week list is refetched, and with the
 * edit activity that screen is closed only when the send succeeded.
 */
package com.cyrebex.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.R;
import com.cyrebex.activities.EditTimesheetHourActivity;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.fragments.HoursFragment;
import com.cyrebex.objects.Hour;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends one hour entry to the server, adding a new one when no hour is given and updating the
 * given one otherwise, then refreshes whichever screen started it; a failed send is reported.
 */
public class AddHour extends AsyncTask<String, Void, Hour> {

    /**
     * Chooses between the update endpoint and the add endpoint, and in the update case supplies
     * every sent value. When it is null, the values come from the execute arguments.
     */
    private final Hour selectedHour;
    ProgressDialog progDialog;
    Context context;
    /**
     * Null only when the task was built from the edit activity. onPostExecute relies on this to
     * choose between refetching the list and closing the screen.
     */
    HoursFragment fragment;
    // Set when the hour did not reach the server or the server answered with an error status.
    private boolean failed;

    /**
     * The context is read from the fragment once, here. Both the progress dialog and the error
     * toast use it later.
     */
    public AddHour(HoursFragment fragment, Hour selectedHour) {
        this.context = fragment.getContext();
        this.selectedHour = selectedHour;
        this.fragment = fragment;
    }

    public AddHour(EditTimesheetHourActivity context, Hour selectedHour) {
        this.context = context;
        this.selectedHour = selectedHour;
        this.fragment = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // A dialog that cannot be shown is recorded and skipped, so the send still runs without a
        // spinner. It is not cancelable, so the user cannot dismiss it while the request is out.
        try {
            progDialog = new ProgressDialog(context);
            progDialog.setMessage(context.getString(R.string.busy_sending_temp));
            progDialog.setIndeterminate(false);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setCancelable(false);
            progDialog.show();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    protected Hour doInBackground(String... params) {
        // Both endpoint strings end in "?", so the encoded pairs can be appended directly at the
        // step below.
        String url = selectedHour == null ? UrlManager.HOURS_ADD + "?" : UrlManager.HOURS_UPDATE + "?";
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        // Status and object code are turned into text with + "" before they are sent. Every other
        // value is passed exactly as its getter returns it.
        if (selectedHour != null) {
            nameValuePairs.add(new BasicNameValuePair("DEVICEID", MainActivity.helper.getUDID()));
            nameValuePairs.add(new BasicNameValuePair("hrs_hrt_hour_type", selectedHour.getHrsHrtHourType()));
            nameValuePairs.add(new BasicNameValuePair("hrs_date", selectedHour.getHrsDate()));
            nameValuePairs.add(new BasicNameValuePair("hrs_debtor_nr", selectedHour.getHrsDebtorNr()));
            nameValuePairs.add(new BasicNameValuePair("hrs_employee_nr", selectedHour.getHrsEmployeeNr()));
            nameValuePairs.add(new BasicNameValuePair("hrs_start_time", selectedHour.getHrsStartTime()));
            nameValuePairs.add(new BasicNameValuePair("hrs_end_time", selectedHour.getHrsEndTime()));
            nameValuePairs.add(new BasicNameValuePair("hrs_break", selectedHour.getHrsBreak()));
            nameValuePairs.add(new BasicNameValuePair("hrs_amount", selectedHour.getHrsAmount()));
            nameValuePairs.add(new BasicNameValuePair("hrs_description", selectedHour.getHrsDescription()));
            nameValuePairs.add(new BasicNameValuePair("hrs_project_nr", selectedHour.getHrsProjectNr()));
            nameValuePairs.add(new BasicNameValuePair("hrs_status", selectedHour.getHrsStatus() + ""));
            nameValuePairs.add(new BasicNameValuePair("hrs_obj_code", selectedHour.getHrsObjCode() + ""));
        } else {
            nameValuePairs.add(new BasicNameValuePair("DEVICEID", MainActivity.helper.getUDID()));
            nameValuePairs.add(new BasicNameValuePair("hrs_date", params[0]));
            nameValuePairs.add(new BasicNameValuePair("hrs_debtor_nr", params[1]));
            nameValuePairs.add(new BasicNameValuePair("hrs_employee_nr", params[2]));
            nameValuePairs.add(new BasicNameValuePair("hrs_start_time", params[3]));
            nameValuePairs.add(new BasicNameValuePair("hrs_end_time", params[4]));
            nameValuePairs.add(new BasicNameValuePair("hrs_break", params[5]));
            nameValuePairs.add(new BasicNameValuePair("hrs_amount", params[6]));
            nameValuePairs.add(new BasicNameValuePair("hrs_description", params[7]));
            nameValuePairs.add(new BasicNameValuePair("hrs_hrt_hour_type", params[8]));
            nameValuePairs.add(new BasicNameValuePair("hrs_project_nr", params[9]));
            nameValuePairs.add(new BasicNameValuePair("hrs_obj_code", params[10]));
            nameValuePairs.add(new BasicNameValuePair("hrs_status", "1"));
        }

        // Only the update request carries hrs_id. An added hour is sent without one.
        if (selectedHour != null) {
            nameValuePairs.add(new BasicNameValuePair("hrs_id", selectedHour.getHrsId()));
        }

        // Names and values are percent-encoded as UTF-8 and joined with "&". For example, the
        // description "a b&c" is sent as hrs_description=a+b%26c.
        String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
        url += paramString;

        HttpURLConnection conn = null;
        try {
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            // Every value travels in the query string built above; nothing is written to the
            // request body.
            conn.setRequestMethod("GET");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            BufferedReader in;

            // A non-2xx response makes getInputStream throw, so the hour was not saved; the error
            // stream is read instead so the body is still consumed.
            try {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } catch (IOException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                failed = true;
                in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            }

            // The lines of the response are joined without separators before parsing.
            StringBuilder sb = new StringBuilder();
            String jsonString;

            while ((jsonString = in.readLine()) != null) {
                sb.append(jsonString);
            }
            in.close();
            os.close();

            jsonString = sb.toString();

            // Gson parses the response body into an Hour. A body that is not valid JSON throws,
            // and the outer catch below sets failed.
            Gson gson = new GsonBuilder().create();
            Type hourType = new TypeToken<Hour>() {
            }.getType();
            // The parsed hour is never returned; doInBackground always yields null, and a failure
            // is passed on through failed.
            Hour hour = gson.fromJson(jsonString, hourType);
        } catch (Exception ex) {
            // This catches errors from building the URL, connecting, reading and parsing. The
            // finally block disconnects on every path.
            FirebaseCrashlytics.getInstance().recordException(ex);
            failed = true;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Hour hour) {

        // The dialog is null if onPreExecute failed before creating it. In that case this whole
        // step is skipped.
        try {
            if (progDialog != null) {
                if (progDialog.isShowing()) {
                    progDialog.dismiss();
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        // A failed send is reported; the edit screen then stays open with the hour, to be sent
        // again, while the week list is refetched either way.
        if (failed) {
            Toast.makeText(context, R.string.msg_error, Toast.LENGTH_LONG).show();
        }
        if (fragment != null) {
            fragment.refetchCurrentWeek();
        } else {
            // The instanceof check guards the cast. The activity is closed only after a successful
            // send.
            if (!failed && context instanceof EditTimesheetHourActivity) {
                EditTimesheetHourActivity activity = (EditTimesheetHourActivity) context;
                activity.closeDialog();
            }
        }
    }
}
