/*
 * Fetches the work type list for this device and company on a background thread and replaces the
 * locally saved work types with it. After a GET to UrlManager.WORKTYPES and a 2xx check, a body
 * starting with "Customer not found" is discarded. Otherwise the old types are cleared and the new
 * text is saved. The save goes under the active administration, or, when none is active, through
 * the Helper overloads that take no administration. Exceptions are swallowed and both return paths
 * give true.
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

public class GetWorkTypes extends AsyncTask<Void, Void, Boolean> {

    private final Context context;

    public GetWorkTypes(Context context) {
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
            String url = UrlManager.WORKTYPES + "?DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID();

            java.net.URL url2 = new URL(url);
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

            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                return true;
            }
            // Only 2xx replies reach this point; a body starting with this text is skipped, so the
            // saved work types are not cleared and replaced with it.
            if (!output.startsWith("Customer not found")) {
                // An empty active administration selects the overloads without an administration
                // argument; a non-empty one scopes both the clear and the save to it.
                if (!MainActivity.helper.getActiveAdministration().equals("")) {
                    // Clearing before saving makes the new list replace the old one rather than
                    // add to it, in both branches.
                    Helper.clearWorkTypes(context, MainActivity.helper.getActiveAdministration());
                    Helper.setWorkTypes(context, output, MainActivity.helper.getActiveAdministration());
                } else {
                    Helper.clearWorkTypes(context);
                    Helper.setWorkTypes(context, output);
                }
            }

        } catch (Exception ignored) {
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return true;

    }

    @Override
    protected void onPostExecute(Boolean result) {
    }

}
