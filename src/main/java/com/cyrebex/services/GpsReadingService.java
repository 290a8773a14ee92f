/*
 * Checks each alarm tick against the day and hour limits in the intent extras. It then builds the
 * TRACKTRACE query from the location text and the device and company identifiers, and sends it
 * with one HTTP request on a new thread. goAsync keeps the broadcast open until that thread calls
 * finish.
 */
package com.cyrebex.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyrebex.activities.MainActivity;
import com.cyrebex.asynctasks.UrlManager;
import com.cyrebex.data.LocationHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Woken by MainActivity's repeating alarm: within the working hours (workStartTime to workEndTime,
 * whole hours) of the working days (Calendar day numbers) it sends the device's last known position
 * to the GPS trace (TRACKTRACE).
 */
public class GpsReadingService extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        ArrayList<Integer> days = intent.getIntegerArrayListExtra("workingDays");
        // A missing list allows every day. DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday,
        // so a list of 2 to 6 skips weekends.
        if (days != null && !days.contains(now.get(Calendar.DAY_OF_WEEK))) return;
        // The start hour is inclusive and the end hour exclusive: with the defaults 7 and 17, hour
        // 16 sends and hour 17 does not.
        if (hour < intent.getIntExtra("workStartTime", 7) || hour >= intent.getIntExtra("workEndTime", 17)) return;
        // The shared helper can be null when no activity has run in this process, so it is built
        // here from the receiver's context.
        if (MainActivity.helper == null) MainActivity.helper = new MainActivity.ObjectHelper(context);
        final String location = LocationHelper.getLocationQuery(context);
        if (location.isEmpty() || MainActivity.helper.getUDID().isEmpty()) return;
        final String url = UrlManager.TRACKTRACE + "?DEVICEID=" + MainActivity.helper.getUDID()
                + "&CUID=" + MainActivity.helper.getBedrijfsID() + location;
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Reading the response code makes the request actually go out; the response body
                // is never read.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // finish runs in the finally block, so the broadcast is released even when the
                // request fails.
                pending.finish();
            }
        }).start();
    }
}
