/*
 * Runs a work-order send as an AsyncTask whose visible work happens on the UI thread. onPreExecute
 * registers the task in MainActivity.asyncTasks, shows a non-cancelable spinner dialog added to
 * MainActivity.dialogs and reveals its cancel button after five seconds. doInBackground only
 * requests garbage collection and returns "false", which onPostExecute ignores. cyrebexBewaren
 * rewrites the stored copy of the work order held in MainActivity.edit, and checkInternet reports
 * connectivity, optionally with a dialog. Cancelling lowers the shared
 * MainActivity.pendingChangedCount and, at zero, sets the sync status back to "ready".
 */
package com.cyrebex.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.fragments.flowsteps.interfaces.SaveWorkOrderCallback;

public class SendWorkOrder extends AsyncTask<Void, Void, String> {
    Activity context;
    SaveWorkOrderCallback cyrebexView;
    boolean createInvoice;
    String dbRowId;

    ProgressDialog progDialog;

    public SendWorkOrder(Activity context, SaveWorkOrderCallback view, boolean createInvoice) {
        this.context = context;
        this.cyrebexView = view;
        this.createInvoice = createInvoice;
    }

    public SendWorkOrder(Activity context, SaveWorkOrderCallback view, boolean createInvoice, String dbRowId) {
        this.context = context;
        this.cyrebexView = view;
        this.createInvoice = createInvoice;
        this.dbRowId = dbRowId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The task is registered before the dialog is built, so it is listed even if building the
        // dialog fails, and the cancel handler removes it again.
        MainActivity.asyncTasks.add(this);

        try {
            progDialog = new ProgressDialog(context, R.style.ProgressDialog);
            progDialog.setMessage(context.getString(R.string.busy_sending));
            progDialog.setIndeterminate(false);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back presses and outside touches cannot close the dialog, so the negative button is
            // the only way out.
            progDialog.setCancelable(false);

            progDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    progDialog.dismiss();
                    // cancel(true) also interrupts the background thread if it is still running.
                    SendWorkOrder.this.cancel(true);
                    MainActivity.asyncTasks.remove(SendWorkOrder.this);

                    // The counter never goes below zero: 1 becomes 0 and sets the status to ready,
                    // and 0 stays 0 and also sets it to ready.
                    if (MainActivity.pendingChangedCount > 0) {
                        MainActivity.pendingChangedCount--;
                        Log.d("PENDINGCOUNT", "PENDING SEND IS VERLAAGD NAAR: " + MainActivity.pendingChangedCount);
                    } else {
                        MainActivity.pendingChangedCount = 0;
                        Log.d("PENDINGCOUNT", "PENDING SEND RESET NAAR: " + MainActivity.pendingChangedCount);
                    }

                    if (MainActivity.pendingChangedCount == 0) {
                        Log.d("BoolChangedStatus", "DONE");
                        // Reset the sync status to 'ready'
                        Helper.setSyncStatus(context, "ready");
                    }
                }
            });

            progDialog.show();
            MainActivity.dialogs.add(progDialog);


            // Dialog buttons exist only after show(), so the cancel button is hidden and greyed
            // here rather than before showing.
            if(progDialog != null) {
                if(progDialog.getButton(ProgressDialog.BUTTON_NEGATIVE) != null) {
                    progDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                    progDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#9a9a9a"));
                }
            }


            // Show the cancel button after a delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(progDialog != null) {
                        if(progDialog.getButton(ProgressDialog.BUTTON_NEGATIVE) != null) {
                            progDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }, 5000);


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    @Override
    protected String doInBackground(Void... params) {

        try {
            // System.gc() is only a hint to the runtime; any exception is recorded and "false" is
            // still returned.
            System.gc();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }


        return "false";
    }

    /**
     * Does nothing unless the work order has both a Klant and an Opdrachtgever with non-null
     * names. Otherwise it deletes the order and its rows in five child tables by database id
     * before writing it again, so the rewrite leaves no duplicates, and WorksheetToDatabase
     * returns the new row id.
     */
    public void cyrebexBewaren(String kind, boolean done) {

        if (MainActivity.edit != null && MainActivity.edit.getKlant() != null && MainActivity.edit.getKlant().getName() != null && MainActivity.edit.getOpdrachtgever() != null && MainActivity.edit.getOpdrachtgever().getName() != null) {


            MainActivity.edit.setStatus(kind);

            SQLiteDatabase db = DatabaseHelper.Companion.getInstance(context).getReadableDatabase();

            // WORKSHEETS is matched on _id as a quoted string, while the child tables are matched
            // on worksheet_id (woksheet_id for images) without quotes.
            String worksheetDel = "DELETE FROM WORKSHEETS WHERE _id = '" + MainActivity.edit.getDatabaseId() + "'";
            String materialenDel = "DELETE FROM WORKSHEET_MATERIALEN WHERE worksheet_id = " + MainActivity.edit.getDatabaseId();
            String urenDel = "DELETE FROM WORKSHEET_UREN WHERE worksheet_id = " + MainActivity.edit.getDatabaseId();
            String cyrebexKlantenDel = "DELETE FROM WORKSHEET_KLANTEN WHERE worksheet_id = " + MainActivity.edit.getDatabaseId();
            String worksheetImagesDel = "DELETE FROM WORKSHEET_IMAGES WHERE woksheet_id = " + MainActivity.edit.getDatabaseId();
            String worksheetDocumentsDel = "DELETE FROM WORKSHEET_DOCUMENTS WHERE worksheet_id = " + MainActivity.edit.getDatabaseId();

            db.execSQL(worksheetDel);
            db.execSQL(materialenDel);
            db.execSQL(urenDel);
            db.execSQL(cyrebexKlantenDel);
            db.execSQL(worksheetImagesDel);
            db.execSQL(worksheetDocumentsDel);

            int id = DatabaseHelper.Companion.WorksheetToDatabase(context, MainActivity.edit);

            // Finished orders are dropped from memory and from the stored worksheet. Unfinished
            // ones are marked changed and keep the new row id as text (42 becomes "42"), so the
            // next save deletes the right rows.
            if (done) {
                MainActivity.edit = null;
                Helper.clearWorksheet(context);
            } else {
                MainActivity.edit.setChanged(true);
                MainActivity.edit.setDatabaseId("" + id);
            }


        }
    }

    public boolean checkInternet(boolean showMessage) {

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline here.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        if (isConnected) {
            return true;
        } else if (showMessage) {
            // The dialog only informs the user, and both offline branches return false.
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.no_internet_message))
                    .setCancelable(false)
                    .setPositiveButton(context.getString(R.string.main_close), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
            return false;
        }

        return false;
    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }

    /**
     * Does nothing with the "false" result from doInBackground.
     */
    @Override
    protected void onPostExecute(String result) {
    }

}
