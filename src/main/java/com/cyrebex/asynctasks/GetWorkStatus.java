/*
 * Downloads the work status list for this device and company on a background thread and saves the
 * raw response text with Helper.setWorkStatusses. It sends a GET to UrlManager.WORKSTATUS with
 * DEVICEID and CUID query parameters and reads the full body. It then checks for a 2xx status
 * before storing. Errors are caught and ignored, and both return paths give true.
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

public class GetWorkStatus extends AsyncTask<Void, Void, Boolean> {

    private final Context context;

    public GetWorkStatus(Context context) {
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
        // Declared null outside the try and created inside it, so the finally block must check for
        // null before shutting the connection manager down.
        DefaultHttpClient httpClient = null;
        try {
            String url = UrlManager.WORKSTATUS + "?DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID();
            httpClient = new DefaultHttpClient();

            java.net.URL url2 = new URL(url);
            URI uri = new URI(url2.getProtocol(), url2.getUserInfo(), url2.getHost(), url2.getPort(), url2.getPath(), url2.getQuery(), url2.getRef());
            HttpGet httpGet = new HttpGet(uri);

            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity httpEntity = response.getEntity();

            InputStream inputStream = httpEntity.getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // The inner try closes the reader even when readLine throws, before the outer catch
            // swallows the error.
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
            } finally {
                bufferedReader.close();
            }

            output = stringBuilder.toString();

            // A non-2xx status returns early and leaves the previously saved statuses in place;
            // for example, 500 / 100 = 5.
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                return true;
            }
            Helper.setWorkStatusses(context, output);

        } catch (Exception ignored) {
        } finally {
            // Skips the shutdown when building the URL threw before the client was created.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }

}
