/*
 * Requests the client information records for one customer debtor number, passed as the first
 * execute argument, and shows them as a list whose rows open their PDF when tapped. The caller
 * supplies the progress dialog. The task registers that dialog and itself in MainActivity's shared
 * lists before starting, then dismisses and unregisters them when done. doInBackground returns
 * null on any failure, and onPostExecute treats null and an empty list alike by showing a
 * not-found toast instead of the list.
 */
package com.cyrebex.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.ClientInfoAdapter;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.objects.ClientInfo;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class GetClientInfo extends AsyncTask<String, Void, List<ClientInfo>> {

	private final Activity context;
	private final LinearLayout target;
	private final ProgressDialog dialog;

	public GetClientInfo(Activity context, ProgressDialog dialog, LinearLayout target) {
		this.context = context;
		this.dialog = dialog;
		this.target = target;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		MainActivity.asyncTasks.add(this);
		MainActivity.dialogs.add(dialog);

	}

	@Override
	protected List<ClientInfo> doInBackground(String... params) {
		try {
			// The debtor number from params[0] is appended as it is; the URI built below quotes
			// characters that are illegal in a URI, so spaces and similar characters survive.
			String urlstring = UrlManager.CLIENT_INFO+"?DEVICEID="+MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID() + "&CustomerDebtorNr=" + params[0];
			DefaultHttpClient httpClient = new DefaultHttpClient();
			URL url = new URL(urlstring);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
					url.getPath(), url.getQuery(), url.getRef());
			HttpGet httpget = new HttpGet(uri);
			HttpResponse response = httpClient.execute(httpget);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			// The body is decoded as UTF-8, and each line gets a trailing newline, which Gson
			// treats as whitespace.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} finally {
				reader.close();
			}
			String resString = sb.toString();
			Type type = new TypeToken<List<ClientInfo>>() {}.getType();
			// An empty body makes Gson return null, which onPostExecute handles like a failure.
			return new Gson().fromJson(resString, type);

		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings({ "deprecation" })
	protected void onPostExecute(List<ClientInfo> result) {
		// Errors here are ignored so that the result is still shown.
		try {
			dialog.dismiss();
			MainActivity.dialogs.remove(dialog);
			MainActivity.asyncTasks.remove(this);
		} catch (Exception e) {
		}
		if (result != null && result.size() != 0){
			ListView listView = showClientInfoPopup(result);
			// With no target layout the list is built but never attached, so nothing appears.
			if (target != null) {
				target.addView(listView);
			}
		}else{
			ToastHelper toast = ToastHelper.makeText(context, context.getString(R.string.no_client_info_found));
			toast.show();
		}
	}

	private ListView showClientInfoPopup(List<ClientInfo> result){
		ListView listView = new ListView(context);
		// Inflated against the list for its layout parameters but not attached, because
		// addHeaderView inserts it as the first row.
		ViewGroup header = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.client_info_header_row, listView, false);
		listView.addHeaderView(header);
		listView.setCacheColorHint(0);
		listView.setBackgroundColor(Color.WHITE);
		ClientInfoAdapter adapter = new ClientInfoAdapter(context, result);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Positions include the header row; getItemAtPosition maps them through the
			// header-aware adapter, so position 1 is the first ClientInfo.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tablet setting DISABLE_PDF_PREVIEWS set to "1" blocks opening; any other
				// value or an absent setting allows it.
				if (Helper.getTabletSetting(context, "DISABLE_PDF_PREVIEWS") != null && Helper.getTabletSetting(context, "DISABLE_PDF_PREVIEWS").equals("1")){
					Toast.makeText(context, context.getResources().getString(R.string.preview_switched_off), Toast.LENGTH_LONG).show();
				} else {
					try {
						ClientInfo clientInfo = (ClientInfo) parent.getItemAtPosition(position);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(clientInfo.Pdf), "application/pdf");
						System.out.println(clientInfo.Pdf);
						// Throws if no installed app handles a PDF view intent, and the catch
						// below only logs that.
						context.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		return listView;
	}

	@Override
	protected void onProgressUpdate(Void... progress) {
	}

}
