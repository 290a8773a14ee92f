/*
 * Downloads the category list for this device on a background thread and replaces the categories
 * stored in the local SQLite database with it. It then resets the category selection on the given
 * view. doInBackground builds the request URL, reads the whole response body into one string and
 * parses it with Gson as a list of Category. It rewrites the table only when parsing yields a
 * list. Errors in the request or parsing are swallowed, so onPostExecute still refreshes the view
 * from whatever the database holds.
 */
package com.cyrebex.asynctasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.fragments.CyrebexView;
import com.cyrebex.objects.Category;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GetCategories extends AsyncTask< Void, Integer, Boolean>
{		
	private final Context context;
	private final CyrebexView view;
	
	public GetCategories(Context context, CyrebexView view)
	{
		this.context = context;
		this.view = view;
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();		
	}

	@Override
	protected Boolean doInBackground(Void... arg0)
	{
		HttpEntity entity = null;
		DefaultHttpClient httpClient = null;
		
		try 
    	{	
			httpClient = new DefaultHttpClient();
			
			String urlstring = UrlManager.CATEGORIES+"?DEVICEID="+MainActivity.helper.getUDID();
			URL url = new URL(urlstring);
			// The URL is parsed and split into parts so that the multi-argument URI constructor
			// can quote characters that are illegal in a URI, such as spaces; HttpGet(String)
			// would reject them.
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
					url.getPath(), url.getQuery(), url.getRef());
			HttpGet httpGet = new HttpGet(uri);
			
			HttpResponse response = httpClient.execute(httpGet);
			
			//the response, actually container for InputStream
			entity = response.getEntity();
			
			StringBuilder outputbuilder;
			outputbuilder = new StringBuilder();
			
			try 
			{
				    // A failed read is only logged, so parsing below still runs on whatever text
				    // was collected, possibly an empty string.
				    BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
				    String output = null;

				    while ((output = reader.readLine()) != null) 
				    {
				    	outputbuilder.append(output);
				    }	
				    reader.close();
			} 
			catch (IOException e) 
			{
			    e.printStackTrace();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			
			Gson gson = new GsonBuilder().create();
			Type type = new TypeToken<ArrayList<Category>>() {}.getType();

	        SQLiteDatabase db = DatabaseHelper.Companion.getInstance(context).getWritableDatabase();
	        // Gson returns null for an empty body, and the null check below then keeps the old
	        // categories.
	        List<Category> categories = gson.fromJson(outputbuilder.toString(), type);
	        // only replace the stored categories when the response could be parsed
	        if (categories != null) {
				DatabaseHelper.Companion.getInstance(context).clearCategories(db);
				for (Category category : categories) {
					DatabaseHelper.Companion.addCategory(category, db);
				}
			}
			
    	}
		catch (Exception e) 
    	{
		}
		finally
		{
			if (httpClient != null) {
				// Runs on every outcome, releasing the client's connections.
				httpClient.getConnectionManager().shutdown();
			}
		}
		// True is returned even when the download or parsing failed, so the result carries no
		// success information.
		return true;
	}
	
	protected void onPostExecute(Boolean result)  
	{
		if (view != null){
			try {
				// Resets the shared static selection to exactly one empty code before the adapter
				// is reloaded.
				CyrebexView.selectedCatCode = new ArrayList<String>();
				CyrebexView.selectedCatCode.add("");
				view.loadCategoryAdapter(null);

			} catch (Exception e) {
			}
		}
	}

}
