/*
 * Asks the server to send an invoice by id and loads the invoice it returns into InvoiceActivity.
 * onPreExecute registers the task and its spinner in MainActivity's shared lists. doInBackground
 * POSTs the inv_id form field, with the device and company ids in the query, reads the body and
 * parses it into an Invoice with Gson. onPostExecute removes both from the lists and, if parsing
 * gave an invoice, stores it in InvoiceActivity's static field and refreshes the details;
 * otherwise the screen is left as it was.
 */
package com.cyrebex.asynctasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.activities.InvoiceActivity;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.objects.Invoice;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SendInvoice extends AsyncTask<Void, Void, Invoice> {
    private final InvoiceActivity mActivity;
    private final String inv_id;
    ProgressDialog progDialog;

    public SendInvoice(InvoiceActivity activity, String inv_id)
    {
        this.mActivity = activity;
        this.inv_id = inv_id;
    }

    protected void onPreExecute()
    {
        super.onPreExecute();
        // Registered in MainActivity's shared list for the task's lifetime; onPostExecute removes
        // it.
        MainActivity.asyncTasks.add(this);
        try {
            progDialog = new ProgressDialog(mActivity);
            progDialog.setMessage("Bezig met het verzenden van de factuur");
            progDialog.setIndeterminate(false);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setCancelable(false);
            progDialog.show();

            // The dialog is only registered if building and showing it did not throw.
            MainActivity.dialogs.add(progDialog);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected Invoice doInBackground(Void... unused)
    {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            String url = UrlManager.INVOICING_SEND_INVOICE + "?DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID();

            URL requestUrl = new URL(url);
            // The multi-argument URI constructor quotes characters that are not allowed in a URI,
            // such as spaces in the query values, which would make the raw string unusable for
            // HttpPost.
            URI uri = new URI(requestUrl.getProtocol(), requestUrl.getUserInfo(), requestUrl.getHost(), requestUrl.getPort(),
                    requestUrl.getPath(), requestUrl.getQuery(), requestUrl.getRef());
            HttpPost request = new HttpPost(uri);

            List<NameValuePair> nameValuePairs = new ArrayList<>(1);
            nameValuePairs.add(new BasicNameValuePair("inv_id", inv_id));
            // The form body is URL-encoded as UTF-8.
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse response = httpClient.execute(request);
            InputStream inputStream = response.getEntity().getContent();
            // Lines are joined without separators; for a JSON body this only drops whitespace.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
            StringBuilder total = new StringBuilder();

            //convert response to String
            String line;

            while ((line = reader.readLine()) != null) {
                total.append(line);
            }
            reader.close();

            String result;
            result = total.toString();

            Gson gson = new Gson();
            java.lang.reflect.Type invoiceType = new TypeToken<Invoice>() {
            }.getType();

            // Gson returns null for an empty body and throws on malformed JSON; in both cases the
            // task ends with null.
            return gson.fromJson(result, invoiceType);
        } catch (Exception e) {
            return null;
        } finally {
            // The client is created for each call, so its connection manager is shut down on every
            // path.
            httpClient.getConnectionManager().shutdown();
        }
    }

    protected void onProgressUpdate(Void... progress) {
    }

    protected void onPostExecute(Invoice invoice)
    {
        try {
            progDialog.dismiss();
        } catch (Exception e) {
        }

        // These removals run even when dismiss threw.
        MainActivity.dialogs.remove(progDialog);
        MainActivity.asyncTasks.remove(this);

        if (invoice != null) {
            InvoiceActivity.invoice = invoice;
            mActivity.setInvoiceDetails();
        }
    }
}
