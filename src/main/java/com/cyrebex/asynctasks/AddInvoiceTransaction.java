package com.cyrebex.asynctasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.activities.InvoiceActivity;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.objects.Invoice;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.protocol.HTTP;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Each run sends one payment transaction for an invoice as a form POST, with the device and
 * company ids in the query string. A reply of "0", or any exception, becomes a null result.
 * Otherwise the reply is parsed as the whole updated Invoice. On the UI thread the task stores
 * that invoice in InvoiceActivity.invoice and redraws, or shows an error toast. The task and its
 * dialog are registered in MainActivity's shared lists during onPreExecute and removed in
 * onPostExecute.
 */
public class AddInvoiceTransaction extends AsyncTask<Void, Void, Invoice> {

    ProgressDialog progDialog;
    String inv_id, int_external_transaction_id, int_description, int_type, int_type_description, int_amount;
    private final InvoiceActivity mActivity;

    /**
     * The parameter order here (amount before type and type description) differs from both the
     * field order and the order of the sent pairs. Callers must follow this signature.
     */
    public AddInvoiceTransaction(InvoiceActivity activity, String inv_id, String int_external_transaction_id, String int_description, String int_amount, String int_type, String int_type_description) {
        this.mActivity = activity;
        this.inv_id = inv_id;
        this.int_external_transaction_id = int_external_transaction_id;
        this.int_description = int_description;
        this.int_type = int_type;
        this.int_type_description = int_type_description;
        this.int_amount = int_amount;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The task is added to the shared list before the dialog is built, so it is still tracked
        // if the dialog fails.
        MainActivity.asyncTasks.add(this);
        try {
            progDialog = new ProgressDialog(mActivity);
            progDialog.setMessage("Bezig met het toevoegen van de transactie.");
            progDialog.setIndeterminate(false);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setCancelable(false);
            progDialog.show();
            // The dialog is registered only once show() has returned.
            MainActivity.dialogs.add(progDialog);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected Invoice doInBackground(Void... params) {
        try {
            // The device and company ids are placed in the query string as they are, without
            // encoding.
            String urlString = UrlManager.INVOICING_ADD_TRANSACTION + "?DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID();
            HttpClient httpClient = new DefaultHttpClient();

            URL url = new URL(urlString);
            // The multi-argument URI constructor quotes illegal characters such as spaces before
            // HttpPost receives the address.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());

            HttpPost httpPost = new HttpPost(uri);
            List<NameValuePair> nameValues = new ArrayList<>(6);
            nameValues.add(new BasicNameValuePair("inv_id", inv_id));
            nameValues.add(new BasicNameValuePair("int_external_transaction_id", int_external_transaction_id));
            nameValues.add(new BasicNameValuePair("int_description", int_description));
            nameValues.add(new BasicNameValuePair("int_type", int_type));
            nameValues.add(new BasicNameValuePair("int_type_description", int_type_description));
            nameValues.add(new BasicNameValuePair("int_amount", int_amount));
            // The body is sent as UTF-8 application/x-www-form-urlencoded.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValues, HTTP.UTF_8));
            try {
                HttpResponse response = httpClient.execute(httpPost);
                InputStream is = response.getEntity().getContent();
                StringBuilder sb = new StringBuilder();
                // The response is read with an 8-character buffer, and its lines are joined
                // without newlines.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 8)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }
                String responseJson = sb.toString();

                // A reply of exactly "0" means the transaction was refused. Anything else must
                // parse as an Invoice, or the outer catch turns it into null.
                if (responseJson.equals("0")) {
                    return null;
                } else {
                    Gson gson = new Gson();
                    return gson.fromJson(responseJson, new TypeToken<Invoice>() {
                    }.getType());
                }
            } finally {
                // The client is shut down whether the reply is parsed, is "0", or the request
                // throws.
                httpClient.getConnectionManager().shutdown();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(Invoice invoice) {
        try {
            // Errors from a missing or already closed dialog are ignored, so both shared lists are
            // still cleaned up.
            progDialog.dismiss();
        } catch (Exception ignored) {
        }
        MainActivity.dialogs.remove(progDialog);
        MainActivity.asyncTasks.remove(this);

        // The parsed invoice replaces the static one before the screen is redrawn from it.
        if (invoice != null) {
            InvoiceActivity.invoice = invoice;
            mActivity.setInvoiceDetails();
        } else {
            ToastHelper.makeText(mActivity, "Er is iets fout gegaan bij het toevoegen!");
        }
    }
}
