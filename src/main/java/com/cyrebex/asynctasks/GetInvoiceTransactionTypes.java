/*
 * Fetches the invoice transaction types for this device and company on a background thread and,
 * only for a 2xx response, stores the raw response body through Helper.setTransactionTypes. Every
 * path, including failures, returns true and onPostExecute does nothing, so a caller learns
 * nothing about the outcome.
 */
package com.cyrebex.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.Helper;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class GetInvoiceTransactionTypes extends AsyncTask<Void, Void, Boolean> {
    private final Context context;

    public GetInvoiceTransactionTypes(Context c) {
        this.context = c;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... strings) {
        try {

            String url = UrlManager.INVOICING_TRANSACTION_TYPES + "?DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID();
            DefaultHttpClient httpClient = new DefaultHttpClient();
            URL url_t = new URL(url);
            URI uri = new URI(url_t.getProtocol(), url_t.getUserInfo(),url_t.getHost(),url_t.getPort(), url_t.getPath(), url_t.getQuery(), url_t.getRef());
            HttpGet httpGet = new HttpGet(uri);
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity httpEntity = response.getEntity();
            InputStream is = httpEntity.getContent();
            StringBuilder sb = new StringBuilder();
            // Try-with-resources closes the reader, and with it the response stream, once the body
            // is read.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 8)) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            }
            String resultstring = sb.toString();
            // Integer division keeps the status class: 204 / 100 is 2, so the body is stored; 404
            // / 100 is 4, so the stored types stay unchanged.
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                return true;
            }
            Helper.setTransactionTypes(context, resultstring);

        }catch(Exception e){
        }

        // Exceptions are swallowed above, so a network failure also ends here with true.
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

}
