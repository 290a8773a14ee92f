/*
 * Sends one hour entry's status to the server in the background, showing a non-cancelable spinner
 * while the request runs and refreshing the given adapter afterward. onPreExecute builds the
 * dialog on the UI thread. doInBackground builds a GET query from the device id and the first
 * Hour's id and status, then reads the reply. onPostExecute dismisses the dialog and notifies the
 * adapter, whether or not the request succeeded.
 */
package com.cyrebex.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.HoursAdapter;
import com.cyrebex.objects.Hour;
import com.cyrebex.objects.Note;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateHourStatus extends AsyncTask<Hour, Void, Boolean> {

    Context context;
    ProgressDialog progDialog;
    HoursAdapter adapter;

    public UpdateHourStatus(Context context, HoursAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Any failure while building or showing the dialog is swallowed, so the request still runs
        // without a spinner; progDialog may then be null or not showing, which onPostExecute
        // checks before dismissing.
        try {
            progDialog = new ProgressDialog(context);
            progDialog.setMessage(context.getString(R.string.busy_sending_temp));
            progDialog.setIndeterminate(false);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setCancelable(false);
            progDialog.show();
        }catch (Exception e){}
    }

    @Override
    protected Boolean doInBackground(Hour... hours) {
        // Only hours[0] is read, so execute needs at least one Hour and ignores any others.
        String address = UrlManager.HOURS_UPDATE_STATUS +
                "?DEVICEID="+MainActivity.helper.getUDID() +
                "&hrs_id=" + hours[0].getHrsId() +
                "&hrs_status=" + hours[0].getHrsStatus();
        try {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("charset", "utf-8");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            BufferedReader in;
            //Get error if object not found!
            try {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }catch (IOException e) {
                in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            }
            StringBuilder builder = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                builder.append(inputLine);
            }
            in.close();
            connection.disconnect();

            GsonBuilder gsonb = new GsonBuilder();
            gsonb.create();
            new TypeToken<Note>() {
            }.getType();
            // true means the connection and the read finished without an exception, whatever HTTP
            // status came back, since an error reply is read through the error stream instead of
            // throwing.
            return true;
        }catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        try {
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
        }catch (Exception e){}
        // The adapter is refreshed on both outcomes; success is not checked here.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
