/*
 * Fetches the material types for this device and company from the server in the background and
 * caches the raw response text through Helper.setMaterialTypes. The query carries the device
 * identifier and the getBedrijfsID value. The whole body is read into one string before the status
 * is checked, so only a 2xx reply overwrites the stored value. Exceptions are swallowed, and
 * neither the result nor the end of the task triggers anything further.
 */
package com.cyrebex.asynctasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.Helper;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class GetMaterialTypes extends AsyncTask<Void, Void, Boolean> {
    //Inputs: "DEVICEID" + "CUID"
    @SuppressLint("StaticFieldLeak")
    private final Context context;

    public GetMaterialTypes(Context context){
        this.context = context;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... voids){
        try {
            String deviceInfo = "?" + "DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID();

            URL url = new URL(UrlManager.MATERIALTYPES + deviceInfo);
            // Rebuilding through the multi-argument URI constructor quotes characters in the path
            // and query that are not legal in a URI, which HttpGet would otherwise reject.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(),url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());

            DefaultHttpClient client = new DefaultHttpClient();
            try {
                HttpGet get = new HttpGet(uri);
                HttpResponse response = client.execute(get);

                try (InputStream inputstream = response.getEntity().getContent()) {
                    InputStreamReader inputstreamreader = new InputStreamReader(inputstream, StandardCharsets.UTF_8);
                    BufferedReader bufferedreader = new BufferedReader(inputstreamreader, 8);
                    StringBuilder builder = new StringBuilder();
                    String line = null;

                    while ((line = bufferedreader.readLine()) != null){
                        // Each line is rejoined with "\n", so the stored text ends with a newline
                        // whenever the body is non-empty.
                        builder.append(line + "\n");
                    }

                    String materialTypes = builder.toString();
                    // Dividing by 100 keeps the hundreds digit: 204 / 100 = 2 goes on to save,
                    // while 404 / 100 = 4 returns first and leaves any earlier cached value in
                    // place.
                    if (response.getStatusLine().getStatusCode() / 100 != 2) {
                        return true;
                    }
                    Helper.setMaterialTypes(context, materialTypes);
                }
            } finally {
                // Shutting down the connection manager in finally releases the connection even
                // when execute or reading throws.
                client.getConnectionManager().shutdown();
            }

        } catch (Exception e){

        }

        return true;
    }

    @Override
    protected void onProgressUpdate(Void... values){
    }

    @Override
    protected void onPostExecute(Boolean result){

    }
}
