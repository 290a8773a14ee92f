/*
 * Fetches the VAT data for this device and company on a background thread and stores the raw
 * response text with Helper.setVAT. The request URL is UrlManager.VAT with the device ID and
 * company ID from MainActivity.helper added as DEVICEID and CUID query parameters. The whole body
 * is read before the status is checked, and only a 2xx reply is stored. Any exception is
 * swallowed, so a failed fetch leaves the stored value unchanged.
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

public class GetVat extends AsyncTask<Void, Void, Boolean> {

    private final Context context;

    public GetVat(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        String output;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            String url = UrlManager.VAT + "?DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID();

            java.net.URL url2 = new URL(url);
            // Rebuilding through the multi-argument URI constructor quotes characters that are
            // illegal in a URI, so a space in an ID becomes %20 instead of making HttpGet reject
            // the string.
            URI uri = new URI(url2.getProtocol(), url2.getUserInfo(), url2.getHost(), url2.getPort(), url2.getPath(), url2.getQuery(), url2.getRef());
            HttpGet httpGet = new HttpGet(uri);

            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity httpEntity = response.getEntity();

            InputStream inputStream = httpEntity.getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            bufferedReader.close();

            output = stringBuilder.toString();

            // Integer division keeps only the status class: 200 and 204 give 2 and are stored,
            // while 404 gives 4 and returns without storing.
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                return true;
            }
            Helper.setVAT(context, output);
        } catch (Exception ignored) {
        } finally {
            // Runs on every path, including the early return and a swallowed exception, so the
            // client's connections are released each time.
            httpClient.getConnectionManager().shutdown();
        }

        // Both return paths give true whether or not anything was stored, and onPostExecute does
        // nothing with the value.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }

}
