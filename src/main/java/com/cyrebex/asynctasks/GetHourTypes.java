/*
 * Downloads the hour types for this UDID and CUID and stores them with Helper.setHourTypes. Unlike
 * most sibling tasks it reports the outcome. It returns true only when a 2xx body was saved, and
 * false for a non-2xx status or any exception. The client is shut down in the finally of the
 * reading block, and the status is then taken from the response object already received.
 * onPostExecute does nothing with the result.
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

public class GetHourTypes extends AsyncTask<Void, Void, Boolean>
{
	private final Context context;

	public GetHourTypes(Context context)
	{
		this.context = context;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... param)
	{
		try
		{
			String link = UrlManager.HOURTYPES + "?"
				+ "DEVICEID=" + MainActivity.helper.getUDID()
				+ "&CUID=" + MainActivity.helper.getBedrijfsID();

			// Created inside the try, so a bad link or URI fails before any client exists and
			// needs no shutdown.
			HttpClient client = new DefaultHttpClient();

			URL formatted = new URL(link);
			URI uri = new URI(formatted.getProtocol(), formatted.getUserInfo(), formatted.getHost(), formatted.getPort(),
				formatted.getPath(), formatted.getQuery(), formatted.getRef());

			HttpGet request = new HttpGet(uri);
			HttpResponse response = client.execute(request);

			InputStream inputStream = response.getEntity().getContent();

			StringBuilder stringBuilder = new StringBuilder();
			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8))
			{
				String line;
				while((line = bufferedReader.readLine()) != null)
				{
					stringBuilder.append(line + "\n");
				}
			}
			finally
			{
				// Runs right after reading, so the status check below uses the status line already
				// received rather than an open connection.
				client.getConnectionManager().shutdown();
			}

			String result = stringBuilder.toString();

			if (response.getStatusLine().getStatusCode() / 100 != 2)
			{
				// The body was read but is discarded here, leaving the stored hour types
				// untouched.
				return false;
			}
			Helper.setHourTypes(this.context, result);
		}
		catch (Exception ex)
		{
			// Any failure reports false, so callers can tell the hour types were not stored.
			return false;
		}

		return true;
	}

	@Override
    protected void onProgressUpdate(Void... values)
    {
    }

	@Override
    protected void onPostExecute(Boolean result)
    {
	}
}
