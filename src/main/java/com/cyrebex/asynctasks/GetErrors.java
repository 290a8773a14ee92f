/*
 * Downloads the error list for this device and stores it through Helper.setErrors, as a background
 * task whose result nobody reads. doInBackground builds a GET URL from the UDID and CUID held by
 * MainActivity.helper and runs it with a new HttpClient. On a 2xx status it reads the whole body
 * before saving it. A non-2xx status or any exception skips the save, and the finally block closes
 * the reader and shuts the client down on every path. The method returns true on every path and
 * onPostExecute is empty.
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class GetErrors extends AsyncTask<Void, Void, Boolean>
{
	private final Context context;

	public GetErrors(Context context)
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
		// Both start as null outside the try so the finally block can tell which of them was
		// created before a failure.
		HttpClient client = null;
		BufferedReader bufferedReader = null;
		try
		{
			String link = UrlManager.ERRORS + "?"
				+ "DEVICEID=" + MainActivity.helper.getUDID()
				+ "&CUID=" + MainActivity.helper.getBedrijfsID();

			client = new DefaultHttpClient();

			URL formatted = new URL(link);
			// The multi-argument URI constructor quotes characters that are illegal in a URI, such
			// as a space in an id, which a raw string passed to HttpGet would reject.
			URI uri = new URI(formatted.getProtocol(), formatted.getUserInfo(), formatted.getHost(), formatted.getPort(),
				formatted.getPath(), formatted.getQuery(), formatted.getRef());

			HttpGet request = new HttpGet(uri);
			HttpResponse response = client.execute(request);

			int status = response.getStatusLine().getStatusCode();
			// Any status outside 200–299 returns before the body is read, so the stored errors
			// stay as they were.
			if (status < 200 || status >= 300)
			{
				return true;
			}

			InputStream inputStream = response.getEntity().getContent();

			bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
			StringBuilder stringBuilder = new StringBuilder();

			String line;
			while((line = bufferedReader.readLine()) != null)
			{
				// readLine drops line endings, so each line gets "\n" back; a body "a\r\nb" is
				// stored as "a\nb\n".
				stringBuilder.append(line + "\n");
			}

			String result = stringBuilder.toString();

			Helper.setErrors(this.context, result);
		}
		catch (Exception ex)
		{
			return true;
		}
		finally
		{
			if (bufferedReader != null)
			{
				try
				{
					bufferedReader.close();
				}
				catch (IOException ignored)
				{
				}
			}
			if (client != null)
			{
				client.getConnectionManager().shutdown();
			}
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
