/*
 * Generates an invoice for one work order on the server and opens InvoiceActivity with the parsed
 * result. onPreExecute registers the task and a blocking spinner in MainActivity's shared lists.
 * doInBackground posts the request and parses the JSON reply, returning null on any failure.
 * onPostExecute removes both registrations and either opens the invoice screen or shows a failure
 * toast.
 */
package com.cyrebex.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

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

public class GenerateInvoice extends AsyncTask<Void, Void, Invoice> {

    private final String workorderId;
    private final Activity mActivity;


    public GenerateInvoice(Activity activity, String workorderId) {
        this.mActivity = activity;
        this.workorderId = workorderId;
    }


    ProgressDialog progDialog;
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Registered so other code can reach running tasks through MainActivity; it is removed
        // again in onPostExecute.
        MainActivity.asyncTasks.add(this);

        // If building the dialog fails, progDialog stays null; the dismiss in onPostExecute is
        // guarded for that case.
        try {
            progDialog = new ProgressDialog(mActivity);
            progDialog.setMessage("Bezig met het genereren van de factuur");
            progDialog.setIndeterminate(false);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Non-cancelable, so the user waits until onPostExecute dismisses it.
            progDialog.setCancelable(false);
            progDialog.show();
            MainActivity.dialogs.add(progDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Invoice doInBackground(Void... voids) {

        try {
            String url_select = UrlManager.INVOICING_GENERATE;

            // The device id and company id go in the query string, while the work order id goes in
            // the form body below.
            String urlString = url_select + "?DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID();

            DefaultHttpClient httpClient = new DefaultHttpClient();
            URL url = new URL(urlString);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            HttpPost httpPost = new HttpPost(uri);

            int count = 1;
            List<NameValuePair> nameValuePairs = new ArrayList<>(count);

            nameValuePairs.add(new BasicNameValuePair("workorder_id", this.workorderId));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            String response = "";
            // The finally block shuts the client down even when execute or the read throws; that
            // exception then reaches the outer catch and gives null.
            try {
                HttpResponse execute = httpClient.execute(httpPost);
                InputStream content = execute.getEntity().getContent();

                BufferedReader buffer = new BufferedReader(new InputStreamReader(content, StandardCharsets.UTF_8), 8);
                String s = "";
                while ((s = buffer.readLine()) != null) {
                    response += s + "\n";
                }
                buffer.close();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }


            // Gson returns null for an empty body, which onPostExecute treats the same as a failed
            // request.
            return new Gson().fromJson(response, new TypeToken<Invoice>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Void... voids) {

    }

    @Override
    protected void onPostExecute(final Invoice invoice) {
        try {
            // Wrapped in a try because the dialog may be null or its window already gone.
            progDialog.dismiss();
        } catch (Exception ignore) {}
        MainActivity.dialogs.remove(progDialog);
        MainActivity.asyncTasks.remove(this);
        if(invoice != null) {
            // The invoice is passed through the static field rather than through the intent.
            InvoiceActivity.invoice = invoice;
            Intent intent = new Intent(this.mActivity, InvoiceActivity.class);

            this.mActivity.startActivity(intent);
        } else {
            Toast.makeText(this.mActivity, "Het genereren van de factuur is mislukt", Toast.LENGTH_LONG).show();
        }
    }
}
