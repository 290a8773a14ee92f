/*
 * Uploads one customer record as form fields to the client-sync endpoint and, when the reply is
 * JSON, brings the local tables in line with it. The constructor builds the parameters and starts
 * the asynchronous POST at once, and the callbacks of the anonymous JsonHttpResponseHandler drive
 * the rest. A spinner is shown on start and dismissed on success, failure or retry, and an alert
 * can report the outcome. When a temporary debtor number was given, the number from the reply
 * replaces it in the client, worksheet-client and object tables. After that the client's
 * local_contact flag is cleared, and once no local clients remain MainActivity's relation-synced
 * flag is set.
 */
package com.cyrebex.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.objects.CustomerClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class SendClientAsyncTask {

    /**
     * Created in onStart and dismissed by tryToDismissDialog; it is a field so that the separate
     * callbacks share the same dialog.
     */
    ProgressDialog progDialog;
    /**
     * Stays empty unless the caller passes a non-empty placeholder number, and an empty value
     * turns off the renumbering in onSuccess.
     */
    String tempDebNr = "";
    Context context;
    /**
     * When false, the outcome is never shown to the user; the spinner and database updates still
     * happen.
     */
    boolean showMessage;


    /**
     * Construction sends the request; there is no separate execute step. tempDebNr must not be
     * null, because equals is called on it.
     */
    public SendClientAsyncTask(CustomerClient client, Context context, boolean showMessage, String tempDebNr){

        this.context = context;
        this.showMessage = showMessage;

        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();


        params.put("name", client.getName());
        // With a placeholder number, an empty debiteur_number is sent and the placeholder is kept
        // locally, so that the number in the server's reply can replace it afterwards.
        if (!tempDebNr.equals("")) {
            this.tempDebNr = tempDebNr;
            params.put("debiteur_number", "");
        } else {
            params.put("debiteur_number", client.getDebtorno());
        }
        params.put("street", client.getStreet());
        params.put("streetno", client.getStreetno());
        params.put("zip", client.getZip());
        params.put("city", client.getCity());
        params.put("contact", client.getContact());
        params.put("phone", client.getPhone());
        params.put("mobile", client.getMobile());
        params.put("email", client.getEmail());
        params.put("werkbonmailto", client.getWerkbonmailto());
        params.put("extra", client.getExtra());
        params.put("latitude", client.getLatitude());
        params.put("longitude", client.getLongitude());

        // The device id from the shared helper is appended as the DEVICEID query parameter.
        httpClient.post(UrlManager.CLIENTS_SYNC + "?DEVICEID=" + MainActivity.helper.getUDID(), params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                // The dialog is built from the constructor's context, so that context must be able
                // to show a window when the request starts.
                progDialog = new ProgressDialog(SendClientAsyncTask.this.context);
                progDialog.setMessage(SendClientAsyncTask.this.context.getString(R.string.busy_loading));
                progDialog.setIndeterminate(false);
                progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progDialog.setCancelable(false);
                progDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                tryToDismissDialog();

                // Stays false when the key is missing or is not a boolean, which leads to the
                // error message.
                boolean result = false;
                try{
                    result = response.getBoolean("result");
                } catch (JSONException e){}

                Gson gson = new Gson();
                CustomerClient client = null;

                try {
                    // If the reply has no client object, client stays null and the renumbering
                    // below is skipped.
                    client = gson.fromJson(response.getJSONObject("client").toString(), CustomerClient.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Example: placeholder T1 was sent and the reply's client has debtorno 10045, so
                // every row holding T1 in KLANTEN, WORKSHEET_KLANTEN and OBJECTEN is changed to
                // 10045.
                if (client != null && !tempDebNr.equals("")) {
                    updateRelationsWithDebtorNr(tempDebNr, client.getDebtorno());
                    updateWorkOrderRelationsWithDebtorNr(tempDebNr, client.getDebtorno());
                }

                // The alert is shown before the local updates run, so it reflects only the
                // server's result flag.
                showMessage(result);


                try {

                    // This runs after the renumbering, so it matches the row by the server's
                    // number. If the client could not be parsed, getDebtorno throws and the catch
                    // skips the update.
                    SQLiteDatabase db = DatabaseHelper.Companion.getInstance(context).getReadableDatabase();
                    String query = "UPDATE KLANTEN SET local_contact = 0  where debtorno = ?";
                    db.execSQL(query, new Object[]{client.getDebtorno()});

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // mark relations as synced once no local clients remain
                SQLiteDatabase db = DatabaseHelper.Companion.getInstance(context).getReadableDatabase();

                // Only when the helper's count is zero are the shared flag set and boolChanged
                // called with this context.
                if(DatabaseHelper.Companion.countLocalClients(db) == 0){

                    MainActivity.isRelationSynced = true;
                    MainActivity.boolChanged(context);

                }

            }

            // Chooses the success or error string from result and shows it in a non-cancelable
            // alert with one close button.
            private void showMessage(boolean result){
                if(showMessage) {
                    String message = context.getString(R.string.client_sync_success);

                    if (!result)
                        message = context.getString(R.string.client_sync_error);

                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(SendClientAsyncTask.this.context.getString(R.string.settings_close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alert = dialog.create();
                    alert.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Failure changes no local data; it only closes the spinner and, if enabled, shows
                // the error alert.
                tryToDismissDialog();
                showMessage(false);
            }

            @Override
            public void onRetry(int retryNo) {
                // Closing the spinner on a retry means any further attempts run without it.
                tryToDismissDialog();
            }

            // Any exception from dismiss, such as a dialog that was never created, is logged and
            // ignored.
            private void tryToDismissDialog(){
                try {
                    progDialog.dismiss();
                } catch (Exception e) {
                    Log.d("error", String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /**
     * Renames every KLANTEN row with the old number; a database error is printed and ignored.
     */
    private void updateRelationsWithDebtorNr(String oldDebtorNr, String newDebtorNr) {

        try {
            SQLiteDatabase db = DatabaseHelper.Companion.getInstance(context).getReadableDatabase();
            String query = "UPDATE KLANTEN SET debtorno = ? where debtorno = ?";
            db.execSQL(query, new Object[]{newDebtorNr, oldDebtorNr});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each table is updated in its own try block, so a failure on WORKSHEET_KLANTEN does not stop
     * the update of OBJECTEN.
     */
    private void updateWorkOrderRelationsWithDebtorNr(String oldDebtorNr, String newDebtorNr) {
        try {

            SQLiteDatabase db = DatabaseHelper.Companion.getInstance(context).getReadableDatabase();
            String query = "UPDATE WORKSHEET_KLANTEN SET debtorno = ? where debtorno = ?";
            db.execSQL(query, new Object[]{newDebtorNr, oldDebtorNr});

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            SQLiteDatabase db = DatabaseHelper.Companion.getInstance(context).getReadableDatabase();
            String query = "UPDATE OBJECTEN SET obj_debiteur_nummer = ? where obj_debiteur_nummer = ?";
            db.execSQL(query, new Object[]{newDebtorNr, oldDebtorNr});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
