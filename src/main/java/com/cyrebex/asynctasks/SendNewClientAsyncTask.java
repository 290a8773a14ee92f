/*
 * Uploads a new customer record, including its KVK and VAT numbers, to the client-sync endpoint
 * and links the local row to the number the server returns. The constructor builds the form
 * parameters and starts the asynchronous POST. The callbacks of the anonymous
 * JsonHttpResponseHandler show a spinner on start and close it on success, failure or retry. On
 * success an optional alert reports the server's result flag. Then the KLANTEN rows that match the
 * name and zip echoed in the reply get the returned debtor number and have local_contact cleared.
 * Failure only shows the error alert.
 */
package com.cyrebex.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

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

public class SendNewClientAsyncTask {

    /**
     * Created in onStart and dismissed by tryToDismissDialog; it is a field so that the callbacks
     * share the same dialog.
     */
    ProgressDialog progDialog;
    Context context;
    /**
     * When false, no alert is shown after the request.
     */
    boolean showMessage;


    /**
     * Construction sends the request at once; there is no execute step.
     */
    public SendNewClientAsyncTask(CustomerClient client, Context context, boolean showMessage) {

        this.context = context;
        this.showMessage = showMessage;

        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();


        params.put("name", client.getName());
        // The local debtor number is sent as it is; the number in the reply is written back to the
        // local row afterwards.
        params.put("debiteur_number", client.getDebtorno());
        params.put("street", client.getStreet());
        params.put("streetno", client.getStreetno());
        params.put("zip", client.getZip());
        params.put("city", client.getCity());
        params.put("contact", client.getContact());
        params.put("phone", client.getPhone());
        params.put("email", client.getEmail());
        params.put("werkbonmailto", client.getWerkbonmailto());
        params.put("extra", client.getExtra());
        params.put("kvk_number", client.getKvkNumber());
        params.put("vat_number", client.getVatNumber());
        params.put("latitude", client.getLatitude());
        params.put("longitude", client.getLongitude());


        // The same sync endpoint is used, with the device id as the DEVICEID query parameter.
        httpClient.post(UrlManager.CLIENTS_SYNC + "?DEVICEID=" + MainActivity.helper.getUDID(), params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                progDialog = new ProgressDialog(SendNewClientAsyncTask.this.context);
                progDialog.setMessage(SendNewClientAsyncTask.this.context.getString(R.string.busy_loading));
                progDialog.setIndeterminate(false);
                progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progDialog.setCancelable(false);
                progDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                tryToDismissDialog();

                // Stays false when the key is missing or is not a boolean, so the error message is
                // shown.
                boolean result = false;
                try{
                    result = response.getBoolean("result");
                } catch (JSONException ignore){}

                // The alert comes before the database update, so it reflects only the server's
                // result flag.
                showMessage(result);



                try {

                    SQLiteDatabase db = DatabaseHelper.Companion.getInstance(context).getReadableDatabase();
                    // Rows are matched by the name and zip echoed in the reply, so only local rows
                    // whose naam and postcode match both get the new number. Example: a reply
                    // client of name Bakker, zip 1234AB and debiteur_number 20017 sets debtorno
                    // 20017 and local_contact 0 on every such row. A missing key throws
                    // JSONException, which the catch reports, and nothing is updated.
                    String query = "UPDATE KLANTEN SET local_contact = 0 ,debtorno = ? where naam = ? AND  postcode = ?";
                    db.execSQL(query, new Object[]{response.getJSONObject("client").getString("debiteur_number"),
                            response.getJSONObject("client").getString("name"), response.getJSONObject("client").getString("zip")});

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Uses the same success or error choice, but show is wrapped so that a failure, such
            // as a context that can no longer show windows, is logged under its tag instead of
            // being thrown.
            private void showMessage(boolean result) {
                if (showMessage) {
                    String message = context.getString(R.string.client_sync_success);

                    if (!result)
                        message = context.getString(R.string.client_sync_error);

                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(SendNewClientAsyncTask.this.context.getString(R.string.settings_close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alert = dialog.create();

                    try {
                        alert.show();
                    }
                    catch (Exception e){
                        Log.d("acmeError",String.valueOf(e.getMessage()));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                tryToDismissDialog();
                // Failure changes no local data; it only closes the spinner and shows the error
                // alert if enabled.
                showMessage(false);

            }

            @Override
            public void onRetry(int retryNo) {
              // Closing the spinner on a retry means later attempts run without it.
              tryToDismissDialog();

            }

            // Exceptions from dismiss, such as a dialog that was never created, are silently
            // ignored.
            private void tryToDismissDialog() {
                try {
                    progDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        });
    }
}
