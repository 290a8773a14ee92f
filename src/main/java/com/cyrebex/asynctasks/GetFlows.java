/*
 * Downloads the flow list, stores it with Helper.setFlows and passes the outcome to an optional
 * AsyncResponse delegate. doInBackground returns the body on a 2xx status. For any other status or
 * any exception it returns the literal string "error", so the value handed on is never null.
 * onPostExecute forwards that value to delegate.processFinish only when a delegate was given,
 * through the two-argument constructor or by setting the public field. The one-argument form only
 * refreshes the stored flows. The finally block shuts the HttpClient down whether the body was
 * returned or not.
 */
package com.cyrebex.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.Helper;
import com.cyrebex.fragments.flowsteps.interfaces.AsyncResponse;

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

public class GetFlows extends AsyncTask<Void, Void, String>
{
	/**
	 * Public and mutable, so it can be set after construction, but it must be set before the task
	 * finishes to be called.
	 */
	public AsyncResponse delegate = null;
	private final Context context;

	public GetFlows(Context context)
	{
		this.context = context;
	}

	public GetFlows(Context context, AsyncResponse delegate)
	{
		this.context = context;
        this.delegate = delegate;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... param)
	{
		try
    	{
    		String link = UrlManager.FLOWS + "?"
    			+ "DEVICEID=" + MainActivity.helper.getUDID()
    			+ "&CUID=" + MainActivity.helper.getBedrijfsID();

    		HttpClient client = new DefaultHttpClient();
    		try
    		{

    		URL formatted = new URL(link);
    		URI uri = new URI(formatted.getProtocol(), formatted.getUserInfo(), formatted.getHost(), formatted.getPort(),
    			formatted.getPath(), formatted.getQuery(), formatted.getRef());

    	    HttpGet request = new HttpGet(uri);
    	    HttpResponse response = client.execute(request);

    	    InputStream inputStream = response.getEntity().getContent();

    	    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
    	    StringBuilder stringBuilder = new StringBuilder();

    	    String line;
    	    while((line = bufferedReader.readLine()) != null)
    	    {
    	    	stringBuilder.append(line + "\n");
    	    }

    	    String result = stringBuilder.toString();

			// The status is checked only after the full body is read; a 404 page, for example,
			// yields "error" and the stored flows stay unchanged.
			if (response.getStatusLine().getStatusCode() / 100 != 2)
			{
				return "error";
			}
			Helper.setFlows(this.context, result);

			return result;
    		}
    		finally
    		{
    			client.getConnectionManager().shutdown();
    		}
    	}
    	catch (Exception ex)
    	{
    		// URL, network and reading failures all give the same "error" string, so the delegate
    		// cannot tell them apart from a non-2xx reply.
    		return "error";
    	}
	}

	@Override
    protected void onProgressUpdate(Void... values)
    {
    }

	@Override
    protected void onPostExecute(String result)
    {
		// onPostExecute runs on the UI thread, so the delegate may update views directly.
		if(this.delegate != null)
		{
			this.delegate.processFinish(result.toString());
		}
	}
}
