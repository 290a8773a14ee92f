/*
 * Downloads the employee list for the current device and company id. It stores the raw body
 * through Helper.setEmployees when the response is successful and the tablet setting allows it.
 * Failures are swallowed, and the task reports true whenever it returns.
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

public class GetEmployees extends AsyncTask<Void, Void, Boolean> {

	private final Context context;
	
	public GetEmployees(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();	
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try 
    	{
    		String urlstring = UrlManager.EMPLOYEES+"?DEVICEID="+MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID();
    		DefaultHttpClient httpClient = new DefaultHttpClient();
            URL url = new URL(urlstring);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
					url.getPath(), url.getQuery(), url.getRef());

            HttpGet httpget = new HttpGet(uri);
    		HttpResponse response = httpClient.execute(httpget);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                // The whole body is read before the status is checked. The reader and the
                // connection manager are closed in the finally whether reading succeeds or not.
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } finally {
                reader.close();
                httpClient.getConnectionManager().shutdown();
            }
            String resString = sb.toString();
			// status / 100 == 2 accepts every 2xx code, such as 200 and 201, and rejects 302 or
			// 404. The SEND_EMPLOYEES setting must also be absent or exactly "1" for the body to
			// be stored.
			if(response.getStatusLine().getStatusCode() / 100 == 2 && (Helper.getTabletSetting(context, "SEND_EMPLOYEES") == null || Helper.getTabletSetting(context, "SEND_EMPLOYEES").equals("1"))){
			    Helper.setEmployees(context, resString);
            }
    	}
    	catch (Exception e) 
    	{
		}
		// True even after a failed request, so callers cannot tell success from failure by the
		// result.
		return true;
	}
	
	protected void onPostExecute(Boolean result)  
	{
	}

	@Override
	protected void onProgressUpdate(Void... arg0) {
	}

}
