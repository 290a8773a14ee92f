/*
 * Loads one week's hours from the server, shows them in a RecyclerView sorted by date and start
 * time, and reports a formatted total to the timesheet fragment. onPreExecute shows a
 * non-cancellable spinner. doInBackground takes week and year as its two Integer params, reads the
 * body and parses it with Gson into hourList. onPostExecute dismisses the spinner, binds a new
 * TimeSheetHourAdapter, toggles the empty view and sets the total. The displayed total counts only
 * hours with status 1 or 2, formatted as HH:MM by decimalToTime. A failed request or parse is only
 * logged, and the screen then shows whatever hourList holds.
 */
package com.cyrebex.asynctasks;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.TimeSheetHourAdapter;
import com.cyrebex.fragments.TimesheetHoursFragment;
import com.cyrebex.objects.Hour;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import devs.mulham.horizontalcalendar.HorizontalCalendar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GetHours extends AsyncTask<Integer, Void, ArrayList<Hour>>
{
	/**
	 * Running sum of hours whose status is not 3, filled in doInBackground.
	 */
	double amount = 0;
	/**
	 * Starts as an empty list so onPostExecute can sort and count it even when the request fails
	 * before parsing.
	 */
	ArrayList<Hour> hourList = new ArrayList<>();

	private final ListView listView;
	private final Context context;
	private final HorizontalCalendar calendar;
	private TimeSheetHourAdapter hoursAdapter;

	LinearLayout emptyView;
	TimesheetHoursFragment fragment;
	RecyclerView recyclerView;

	Handler handler;
	Runnable snackBarRunnable;
	ProgressDialog progDialog;

	public GetHours(Context context, ListView view, HorizontalCalendar calendar, LinearLayout emptyView, RecyclerView recyclerView, TimesheetHoursFragment fragment)
	{
		this.context = context;
		this.listView = view;
		this.calendar = calendar;
		this.emptyView = emptyView;
		this.fragment = fragment;
		this.recyclerView = recyclerView;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		// A failure while building or showing the dialog is swallowed so the load still goes ahead
		// without a spinner.
		try
		{
			this.progDialog = new ProgressDialog(context);
			this.progDialog.setMessage(context.getString(R.string.busy_loading));
			this.progDialog.setIndeterminate(false);
			this.progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progDialog.setCancelable(false);
			this.progDialog.show();
		}
		catch (Exception e)
		{

		}
	}

	@SuppressLint("NewApi")
	@Override
	protected ArrayList<Hour> doInBackground(Integer... param)
	{
		try
		{
			// param[0] is the week and param[1] the year, so execute must get two Integers in that
			// order; fewer throws inside the try, is logged, and leaves the list empty.
			String link = UrlManager.HOURS_GET + "?"
				+ "DEVICEID=" + MainActivity.helper.getUDID()
				+ "&CUID=" + MainActivity.helper.getBedrijfsID()
				+ "&week=" + param[0]
				+ "&year=" + param[1];

			HttpClient client = new DefaultHttpClient();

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
			bufferedReader.close();
			client.getConnectionManager().shutdown();

			String result = stringBuilder.toString();

			Type type = new TypeToken<List<Hour>>(){}.getType();
			// Gson returns null for an empty body, which the following check turns into an empty
			// list.
			hourList = new Gson().fromJson(result, type);
			if(hourList == null)
			{
				hourList = new ArrayList<>();
			}
			for(Hour hour: hourList)
			{
				// Status 3 entries are left out of amount; the on-screen total in onPostExecute
				// uses its own rule, statuses 1 and 2 only.
				if(hour.getHrsStatus() != 3)
				{
					// A value that cannot be parsed ends the loop through the catch, but hourList
					// is already assigned, so the parsed list is still shown.
					amount = amount + Double.parseDouble(hour.getHrsAmount());
				}
			}
		}
		catch (Exception ex)
		{
			Log.d("Error", String.valueOf(ex.getMessage()));
		}

		return hourList;
	}

	private String decimalToTime(Double decimal)
	{
		// 7.25 hours becomes 435 minutes, split into 7 and 15 and shown as "07:15".
		decimal *= 60;
		long totalMinutes = Math.round(decimal);
		// Minutes are rounded before splitting: 1.999 hours is 119.94 minutes, shown as 02:00.
		int hours = (int) (totalMinutes / 60);
		int minutes = (int) (totalMinutes % 60);
		String time = String.format(Locale.getDefault(), "%02d:%02d", hours,minutes);
		return context.getString(R.string.timesheet_total_submitted_approved, time);
	}

	@Override
    protected void onPostExecute(ArrayList<Hour> result)
    {
		if(progDialog != null && progDialog.isShowing())
		{
			progDialog.dismiss();
		}

		// Sorts by date, then by start time, with entries whose date or start time is null placed
		// after the rest.
		hourList.sort(Comparator.comparing(Hour::getHrsDate, Comparator.nullsLast(Comparator.naturalOrder())).thenComparing(Hour::getHrsStartTime, Comparator.nullsLast(Comparator.naturalOrder())));
		hoursAdapter = new TimeSheetHourAdapter(context);
		hoursAdapter.setItems(hourList);
		recyclerView.setAdapter(hoursAdapter);
		recyclerView.getAdapter().notifyDataSetChanged();

		Double totalHours = 0.0;
		// For hours of 7.5 (status 1), 2 (status 3) and 0.5 (status 2), the total is 8.0, shown as
		// "08:00".
		for(int i=0; i<hourList.size();i++)
		{
			if(hourList.get(i).getHrsStatus() == 1 || hourList.get(i).getHrsStatus() == 2)
			{
				totalHours += Double.parseDouble(hourList.get(i).getHrsAmount());
			}
		}
		Log.d("TotalHours", totalHours.toString());

		// An empty list, including one left by a failed request, shows the empty view instead of a
		// blank list.
		if(hourList.size() == 0)
		{
			emptyView.setVisibility(View.VISIBLE);
		}
		else
		{
			emptyView.setVisibility(View.GONE);
		}

		// The list and empty view above are always updated, but the fragment is touched only while
		// it is still attached to its activity.
		if(fragment.isAdded())
		{
			fragment.stopRefreshing();

			fragment.setTotalHours(decimalToTime(totalHours));
		}
	}
}
