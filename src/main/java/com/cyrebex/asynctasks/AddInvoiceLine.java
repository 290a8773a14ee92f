/*
 * Each run sends one invoice line to the server as a form POST and shows the updated invoice that
 * comes back. The device and company ids go in the query string, and the six line values go in the
 * body. A reply of "0", or any exception, becomes a null result. onPostExecute then either stores
 * the parsed invoice in InvoiceActivity.invoice and redraws the screen, or shows an error toast.
 * The task and its dialog are added to MainActivity's shared lists when it starts and removed when
 * it finishes.
 */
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

public class AddInvoiceLine extends AsyncTask<Void, Void, Invoice> {

    ProgressDialog progDialog;
    /**
     * These values are sent exactly as the caller passed them, with no parsing or checking here.
     */
    String inv_id, iln_description, iln_amount, iln_price, iln_vat_percentage, iln_discount;
    private final InvoiceActivity mActivity;

    public AddInvoiceLine(InvoiceActivity activity, String inv_id, String iln_description, String iln_amount, String iln_price, String iln_vat_percentage, String iln_discount) {
        mActivity = activity;
        this.inv_id = inv_id;
        this.iln_description = iln_description;
        this.iln_amount = iln_amount;
        this.iln_price = iln_price;
        this.iln_vat_percentage = iln_vat_percentage;
        this.iln_discount = iln_discount;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The task is added to the shared list before the dialog is built, so it is tracked even
        // if the dialog fails.
        MainActivity.asyncTasks.add(this);
        try {
            progDialog = new ProgressDialog(mActivity);
            progDialog.setMessage("Bezig met het toevoegen van de factuurregel.");
            progDialog.setIndeterminate(false);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setCancelable(false);
            progDialog.show();
            // The dialog joins the shared list only after show() has succeeded.
            MainActivity.dialogs.add(progDialog);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected Invoice doInBackground(Void... params) {
        HttpClient httpClient = new DefaultHttpClient();
        try {
            // The two ids are appended to the query string without any encoding of their own.
            String urlString = UrlManager.INVOICING_ADD_LINE + "?DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID();

            URL url = new URL(urlString);
            // The multi-argument URI constructor quotes characters that are illegal in a URI. For
            // example, a space in the query becomes %20, so HttpPost gets a valid URI.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());

            HttpPost httpPost = new HttpPost(uri);
            List<NameValuePair> nameValues = new ArrayList<>(6);
            nameValues.add(new BasicNameValuePair("inv_id", inv_id));
            nameValues.add(new BasicNameValuePair("iln_description", iln_description));
            nameValues.add(new BasicNameValuePair("iln_amount", iln_amount));
            nameValues.add(new BasicNameValuePair("iln_price", iln_price));
            nameValues.add(new BasicNameValuePair("iln_vat_percentage", iln_vat_percentage));
            nameValues.add(new BasicNameValuePair("iln_discount", iln_discount));
            // The six pairs are sent as a UTF-8 application/x-www-form-urlencoded body.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValues, HTTP.UTF_8));
            HttpResponse response = httpClient.execute(httpPost);
            InputStream is = response.getEntity().getContent();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            String responseJson = sb.toString();

            // The server's reply "0" means nothing was added. Any other body is parsed as an
            // Invoice, and a body that is not valid JSON throws into the catch below.
            if (responseJson.equals("0")) {
                return null;
            } else {
                Gson gson = new Gson();
                return gson.fromJson(responseJson, new TypeToken<Invoice>() {
                }.getType());
            }
        } catch (Exception ex) {
            return null;
        } finally {
            // This runs on every path, including the early returns, so the client's connections
            // are always shut down.
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(Invoice invoice) {
        // If the dialog is missing or cannot be dismissed, the error is swallowed, so the cleanup
        // of both lists still runs.
        try {
            progDialog.dismiss();
        } catch (Exception ignored) {
        }
        MainActivity.dialogs.remove(progDialog);
        MainActivity.asyncTasks.remove(this);
        // The invoice is stored in the static field before setInvoiceDetails is called. The same
        // check-then-update path is also taken for transactions.
        if (invoice != null) {
            InvoiceActivity.invoice = invoice;
            mActivity.setInvoiceDetails();
        } else {
            ToastHelper.makeText(mActivity, "Er is iets fout gegaan bij het toevoegen!");
        }
    }
}
