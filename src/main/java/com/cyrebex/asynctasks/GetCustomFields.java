/*
 * Downloads the custom fields response for the current device, company id and employee number, and
 * stores the raw body through Helper.setCustomFields. Only a 2xx status leads to reading and
 * storing the body. Other statuses and any exception leave the stored value alone, and
 * onPostExecute does nothing with the result.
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

public class GetCustomFields extends AsyncTask<Void, Void, String> {

	private final Context context;
	
	public GetCustomFields(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();	
	}

	@Override
	protected String doInBackground(Void... params) {
		String resString = null;
		try 
    	{
    		// Any exception, including one while building this URL, ends in the empty catch below.
    		String urlstring = UrlManager.CUSTOM_FIELDS+"?DEVICEID="+MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID() + "&EmployeeNr=" + (MainActivity.helper.getWorker().getEmployeeNr());
    		DefaultHttpClient httpClient = new DefaultHttpClient();
    		try {
            URL url = new URL(urlstring);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
					url.getPath(), url.getQuery(), url.getRef());

            HttpGet httpget = new HttpGet(uri);
    		HttpResponse response = httpClient.execute(httpget);
            int status = response.getStatusLine().getStatusCode();
            // Non-2xx statuses return null before the body is read. For example, 404 returns null
            // and stores nothing, while 200 goes on to store the body.
            if (status < 200 || status >= 300) {
                return null;
            }
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            reader.close();
            resString = sb.toString();
			// The raw body is stored as it is, but only when the server answered with a success
			// status.
			Helper.setCustomFields(context, resString);
			return resString;
    		} finally {
    			// Also runs for the early return, so the connection manager is shut down on every
    			// path after its creation.
    			httpClient.getConnectionManager().shutdown();
    		}
    	}
    	catch (Exception e) 
    	{
		}
		// Reached only after an exception; resString is then null unless storing failed after the
		// body was read.
		return resString;
	}
	
	protected void onPostExecute(String result)  
	{
	}

	@Override
	protected void onProgressUpdate(Void... arg0) {
	}

}
