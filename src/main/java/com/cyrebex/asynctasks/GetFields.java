/*
 * Fetches the field definitions for the current worker and saves them with Helper.setFields. The
 * GET URL adds the worker's EmployeeNr to the UDID and CUID. The body is read in full, and only a
 * 2xx status leads to the save. The inner finally shuts the client down after any outcome of the
 * request, and the outer catch swallows every exception. The method returns the body after a
 * successful save, and null for a non-2xx status or for a failure before the body is fully read.
 * onPostExecute ignores the value.
 */
package com.cyrebex.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.Helper;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class GetFields extends AsyncTask<Void, Void, String>
{
	private final Context context;

	public GetFields(Context context)
	{
        this.context = context;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... param)
	{
		// Starts as null so that a failure before the body is read makes the task return null.
		String result = null;
		try
    	{
    		// Any exception while building this link, including one from getWorker(), lands in the
    		// empty catch below and yields null.
    		String link = UrlManager.FIELDS + "?"
    			+ "DEVICEID=" + MainActivity.helper.getUDID()
    			+ "&CUID=" + MainActivity.helper.getBedrijfsID()
				+ "&EmployeeNr=" + MainActivity.helper.getWorker().getEmployeeNr();

    		HttpClient client = new DefaultHttpClient();
    		try
    		{

    		URL formatted = new URL(link);
    		URI uri = new URI(formatted.getProtocol(), formatted.getUserInfo(), formatted.getHost(), formatted.getPort(),
    			formatted.getPath(), formatted.getQuery(), formatted.getRef());

    	    HttpGet request = new HttpGet(uri);
    	    HttpResponse response = client.execute(request);

    	    InputStream inputStream = response.getEntity().getContent();

    	    try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8))
    	    {
    	    StringBuilder stringBuilder = new StringBuilder();

    	    String line;
    	    while((line = bufferedReader.readLine()) != null)
    	    {
    	    	stringBuilder.append(line + "\n");
    	    }

    	    result = stringBuilder.toString();

			// The body is already in result when this check runs, but a non-2xx reply returns
			// null, so callers never get an error page as field data.
			if (response.getStatusLine().getStatusCode() / 100 != 2)
			{
				return null;
			}
			// If saving throws, result already holds the body, so the empty catch falls through
			// and the body is still returned.
			Helper.setFields(this.context, result);
    	    }
    		}
    		finally
    		{
    			// Also runs after the return null above, so the client is shut down on every path
    			// once it exists.
    			client.getConnectionManager().shutdown();
    		}
    	}
    	catch (Exception ex)
    	{
    	}

		return result;
	}

	@Override
    protected void onProgressUpdate(Void... values)
    {
    }

	@Override
    protected void onPostExecute(String result)
    {
	}
}
