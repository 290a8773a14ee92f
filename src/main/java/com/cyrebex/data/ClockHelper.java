/*
 * Tracks one running work-time registration, kept as Gson JSON in private shared preferences under
 * STARTCLOCK. The constructor attaches a click listener to the clock image and restores the icon
 * and ongoing notification from that stored state. A click starts a clock when nothing is stored
 * and pauses it otherwise. Pausing reads the stored object, empties STARTCLOCK, keeps the object
 * under PAUSECLOCK, cancels notifications and writes a row to WORKSHEET_UREN. Starting depends on
 * the static MainActivity.edit being set.
 */
package com.cyrebex.data;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.UrenListItem;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.objects.RegistrationObject;

import java.lang.reflect.Type;
import java.util.Calendar;

public class ClockHelper {

	public static String CLOCKING = "CLOCKING";
	public static String PAUSECLOCK = "PAUSECLOCK";
	public static String STARTCLOCK = "STARTCLOCK";

	Activity activity;
	String klantnaam;
	int id;

	ImageView clockImage;

	/**
	 * Every read here passes remove false, so it leaves preferences unchanged. The active icon and
	 * the notification appear only when the stored object has both a name and a start time.
	 */
	public ClockHelper(Activity act, ImageView image) {
		activity = act;
		clockImage = image;
		clockImage.setOnClickListener(ClockClickListener);


		if(getActiveClock(act, false) != null && getActiveClock(act, false).name != null){
			if (getActiveClock(act, false).startDateTime != null) {
				clockImage.setImageResource(R.drawable.clockactive);
				showNoti(act, getActiveClock(act, false));
			} else clockImage.setImageResource(R.drawable.clockinactive);
		}else clockImage.setImageResource(R.drawable.clockinactive);
	}

	public static void startHours() {
	}

	/**
	 * Returns without writing for a null registration or an id of 0, which startClock leaves when
	 * the database id fails to parse. Values come from a UrenListItem built with the start time
	 * twice and the current Calendar. Only the remark goes through sqlEscapeString, and the ja/nee
	 * value from isChecked goes into ReisTijd.
	 */
	public static void insertWorkRow(Context context, RegistrationObject object){
		if(object == null || object.id == 0) return;

		SQLiteDatabase db = DatabaseHelper.Companion.getInstance(context).getReadableDatabase();
		UrenListItem item = new UrenListItem(1, object.startDateTime, object.startDateTime, Calendar.getInstance(),"", "", null);

		String goedgekeurd;
		if (item.isChecked()) goedgekeurd = "ja";
		else goedgekeurd = "nee";

		db.execSQL("INSERT INTO WORKSHEET_UREN (worksheet_id, rowId, BeginTime, TotalTime, " +
				"WorkRemark, WorkDate, EndTime, ReisTijd, objectCode) values " +
				"('" + object.id + "', '" + item.getRowId() + "', " +
				"'" + item.getBeginCalField() + "', '" + item.getTotaal() + "', " +
				"" + DatabaseUtils.sqlEscapeString(item.getOpmerking()) + ", '" + item.getDatumCalField() + "', " +
				"'" + item.getEindCalField() + "', '" + goedgekeurd + "', '" + item.getObjCode() + "')"
		);
	}

	/**
	 * Any stored registration counts as a running clock, so a click pauses it; otherwise it starts
	 * a new one.
	 */
	View.OnClickListener ClockClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RegistrationObject activeClock = getActiveClock(activity, false);
			if (activeClock != null) {
				pauseClock(activity, (ImageView) v);
			} else {
				startClock(activity, (ImageView) v);
			}
		}
	};

	/**
	 * Takes the name from MainActivity.edit's getKlant and parses its database id. A parse failure
	 * is swallowed and id stays 0, so the later pause writes no work row.
	 */
	public static void startClock(Activity act, ImageView image) {
		RegistrationObject clockObj = new RegistrationObject();
		clockObj.name = MainActivity.edit.getKlant().getName();
		try {
			clockObj.id = Integer.parseInt(MainActivity.edit.getDatabaseId());
		} catch (Exception ignore) {
		}
		clockObj.startDateTime = Calendar.getInstance();

		Gson gson = new Gson();
		SharedPreferences prefs = act.getSharedPreferences(CLOCKING, Context.MODE_PRIVATE);

		prefs.edit().putString(STARTCLOCK, gson.toJson(clockObj)).commit();

		image.setImageResource(R.drawable.clockactive);
		showNoti(act, clockObj);
	}

	/**
	 * Expects a stored registration with a start time; it is read before removal so the elapsed
	 * time and the work row use it. For example, 150000 ms gives 150000/1000/60 = 2 minutes,
	 * because integer division drops the remainder.
	 */
	public static void pauseClock(Activity act, ImageView image) {
		Gson gson = new Gson();
		RegistrationObject clockObj = getActiveClock(act, false);

		// Calculate amount of minutes
		long timeActive = Calendar.getInstance().getTimeInMillis() - clockObj.startDateTime.getTimeInMillis();
		long minutesActive = (timeActive / 1000 / 60);

		ToastHelper.makeText(act, act.getString(R.string.clock_helper_number_of_minutes) + minutesActive).show();

		SharedPreferences prefs = act.getSharedPreferences(CLOCKING, Context.MODE_PRIVATE);
		// Re-reads with remove true, which empties STARTCLOCK and saves the same object under
		// PAUSECLOCK.
		prefs.edit().putString(PAUSECLOCK, gson.toJson(getActiveClock(act, true))).commit();

		image.setImageResource(R.drawable.clockinactive);

		NotificationManager nMgr = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels every notification of the app, not only the one posted under this registration's
		// id.
		nMgr.cancelAll();
		insertWorkRow(act.getApplicationContext(), clockObj);
	}

	/**
	 * When remove is true, an empty string is written over STARTCLOCK after the read, so the
	 * returned object is still the one that was stored.
	 */
	public static RegistrationObject getActiveClock(Activity act, boolean remove) {
		Gson gson = new Gson();
		Type objectType = new TypeToken<RegistrationObject>() {
		}.getType();
		SharedPreferences prefs = act.getSharedPreferences(CLOCKING, Context.MODE_PRIVATE);

		RegistrationObject sp = gson.fromJson(prefs.getString(STARTCLOCK, ""), objectType);
		if (remove) {
			prefs.edit().putString(STARTCLOCK, "").commit();
		}

		return sp;
	}

	public static void showNoti(Activity act, RegistrationObject object) {
		final NotificationManager mgr = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);

		String titel = act.getString(R.string.clock_helper_registration_started);
		String message = act.getString(R.string.clock_helper_hours_for_work_order) + object.name + act.getString(R.string.clock_helper_have_been_registered);

		Intent notificationIntent = new Intent(act, MainActivity.class);
		notificationIntent.putExtra("message", message);
		notificationIntent.putExtra("titel", titel);
		notificationIntent.setAction("CLOCK");

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse one pending intent and
		// replace its message and title extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(act, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mgr.createNotificationChannel(new NotificationChannel(CLOCKING, titel, NotificationManager.IMPORTANCE_LOW));
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(act, CLOCKING)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(titel)
				.setAutoCancel(false)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(message)
				.setOngoing(true);

		builder.setContentIntent(pendingIntent);

		// The registration id doubles as the notification id, and setOngoing keeps it shown until
		// pauseClock calls cancelAll.
		mgr.notify(object.id, builder.build());
	}


}
