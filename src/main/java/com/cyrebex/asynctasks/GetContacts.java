/*
 * Downloads the customer contacts for this device and replaces the contact table in the local
 * database with them. An optional progress dialog follows the inserted rows. onPreExecute adds the
 * task to MainActivity.asyncTasks and, when a dialog is wanted, builds it, shows it and adds it to
 * MainActivity.dialogs; onPostExecute undoes both. doInBackground reads the body and parses it
 * with Gson. Only when a list comes back does it clear the table and insert each contact while
 * publishing a running count, which feeds the progress bar and the summary toast shown at the end.
 */
package com.cyrebex.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.objects.CustomerContact;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GetContacts extends AsyncTask<Void, Integer, String> {
    private final Activity context;
    private final Boolean showDialog;
    private ProgressDialog mProgressDialog;
    /**
     * Inserted contact count, incremented on the background thread and read by onPostExecute. It
     * stays 0 when the download or parsing fails.
     */
    int progressCounter = 0;

    public GetContacts(Activity context, Boolean showDialog) {
        this.context = context;
        this.showDialog = showDialog;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        MainActivity.asyncTasks.add(this);

        if (showDialog) {
            mProgressDialog = new ProgressDialog(context, R.style.ProgressDialog);
            mProgressDialog.setTitle(R.string.fetch_contact);
            mProgressDialog.setIcon(R.drawable.ic_launcher);
            mProgressDialog.setMessage(context.getString(R.string.fetch_contact_busy_wait));
            mProgressDialog.setIndeterminate(false);
            // Starts at 0 because the total is not known until the response is parsed.
            mProgressDialog.setMax(0);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            // Hiding rather than dismissing lets the user leave the dialog while the task
            // continues; the dialog is still dismissed in onPostExecute.
            mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.do_in_background), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mProgressDialog.hide();
                }
            });
            // Not cancelable, so the back key cannot close it and the button above is the only way
            // to hide it.
            mProgressDialog.setCancelable(false);
            if (mProgressDialog != null && !context.isFinishing()) {
                mProgressDialog.show();
                // getButton gives null until the dialog is shown, so this call is made only after
                // show.
                mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.outsmart_secondary));
            }
            // Resolves the platform's title divider id at runtime; when no such view exists the
            // lookup gives null and the divider is left as it is.
            int dividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
            View divider = mProgressDialog.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(context.getResources().getColor(R.color.outsmart_secondary));
            }
            MainActivity.dialogs.add(mProgressDialog);
        }
    }

    @Override
    protected String doInBackground(final Void... arg0) {

        BufferedReader in = null;
        HttpURLConnection urlConnection = null;
        String data = "";

        try {
            String urlstring = UrlManager.CONTACTS + "?DEVICEID=" + MainActivity.helper.getUDID();
            URL url = new URL(urlstring);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");
            // Both timeouts are 15 seconds. Hitting one throws, which the outer catch logs,
            // leaving the stored contacts unchanged.
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setDoInput(true);

            // An error status makes getInputStream throw, so the error body is read instead. If
            // that body is not a JSON contact list, Gson fails and nothing is cleared.
            try {
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            } catch (IOException e) {
                in = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
            }


            StringBuilder outputbuilder;
            outputbuilder = new StringBuilder();

            String line;

            while ((line = in.readLine()) != null) {
                outputbuilder.append(line);
            }

            data = outputbuilder.toString();

            Gson gson = new GsonBuilder().create();
            Type type = new TypeToken<ArrayList<CustomerContact>>() {
            }.getType();

            final SQLiteDatabase db = DatabaseHelper.Companion.getInstance(context).getWritableDatabase();
            // WAL mode lets reads on other connections continue while the clear and the inserts
            // below run.
            db.enableWriteAheadLogging();
            List<CustomerContact> contacts = gson.fromJson(outputbuilder.toString(), type);
            if (contacts != null) {
                final int total = contacts.size();
                // The dialog is touched only on the UI thread, so the total is posted there. For
                // example, 5 contacts give max 5 and progress steps 1 to 5.
                if (showDialog) {
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            mProgressDialog.setMax(total);
                        }
                    });
                }
                // Cleared only once a list was parsed; an empty JSON array still clears the table
                // and inserts nothing.
                DatabaseHelper.Companion.getInstance(context).clearContacts(db);
                for (CustomerContact contact : contacts) {
                    progressCounter++;
                    DatabaseHelper.Companion.addContact(contact, db);
                    publishProgress(progressCounter);
                }
            }

        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // The raw body, or an empty string if nothing was read; onPostExecute ignores it.
        return data;
    }

    /**
     * This method is actually called by the doInBackground method when
     * a new step of the doInBackground method is finished
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (showDialog) {
            mProgressDialog.setProgress(progress[0]);
        }
    }

    protected void onPostExecute(String result) {
        if (showDialog) {
            mProgressDialog.dismiss();
            MainActivity.dialogs.remove(mProgressDialog);
            // The toast reports how many contacts were inserted and is skipped when none were.
            if (progressCounter > 0) {
                ToastHelper.makeText(context, context.getString(R.string.amount_syncronized_contacts, progressCounter)).show();
            }
        }
        MainActivity.asyncTasks.remove(this);
    }
}
