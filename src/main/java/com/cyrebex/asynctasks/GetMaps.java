/*
 * Loads the worksheets for this device and company, works out a map position for each and places
 * markers on a GoogleMap shown by an AdHocMapActivity. doInBackground passes every worksheet to
 * the activity, takes coordinates from the worksheet or geocodes its address, and fills the static
 * lookup maps. onPostExecute then adds a marker for each position within the radius and records
 * marker-to-id pairs. The lookup maps are public static and are replaced by each constructor call.
 * The task and its spinner dialog stay in MainActivity's shared lists from onPreExecute until
 * onPostExecute or the cancel button.
 */
package com.cyrebex.asynctasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.R;
import com.cyrebex.activities.AdHocMapActivity;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.objects.Worksheet;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetMaps extends AsyncTask<String, Void, HashMap<LatLng, String>> {

    ProgressDialog progDialog;
    /**
     * Must be an AdHocMapActivity, because both doInBackground and onPostExecute cast it.
     */
    Activity mActivity;
    GoogleMap map;
    String jsonresult = null;
    Location currLocation;
    /**
     * Either the localized "unlimited" string or a whole number of kilometres, as parsed in
     * onPostExecute.
     */
    String radius;

    /**
     * Marker to worksheet id, filled on the main thread as markers are added.
     */
    public static HashMap<Marker, String> hashMap;
    /**
     * Position to worksheet id. Two worksheets at exactly the same position share a key, so the
     * later one wins and only it gets a marker.
     */
    public static HashMap<LatLng, String> hashMapLatLng;
    public static HashMap<String, String> hashMapTitle;
    public static HashMap<String, Worksheet> hashMapData;

    public GetMaps(Activity activity, GoogleMap map, Location currentLocation, String radius) {
        this.mActivity = activity;
        this.map = map;
        // These use instance syntax but assign the static fields, so creating a task clears the
        // data collected by any earlier one.
        this.hashMap = new HashMap<Marker, String>();
        this.hashMapLatLng = new HashMap<LatLng, String>();
        this.hashMapTitle = new HashMap<String, String>();
        this.hashMapData = new HashMap<String, Worksheet>();
        this.currLocation = currentLocation;
        this.radius = radius;
    }

    /**
     * Asks the Geocoder for up to five matches and uses the first. An empty list makes get(0)
     * throw, and the catch turns that, like any geocoder failure, into a null result. Here it is
     * called from doInBackground, off the main thread.
     */
    public static LatLng getLocationFromAddress(Context context, String strAddress) {

        Geocoder coder = new Geocoder(context);
        List<Address> addresses;
        LatLng latLng = null;
        try {
            addresses = coder.getFromLocationName(strAddress, 5);
            if (addresses == null) {
                return null;
            } else {
                Address location = addresses.get(0);
                Double latitude = location.getLatitude();
                Double longitude = location.getLongitude();
                latLng = new LatLng(latitude, longitude);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return latLng;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        MainActivity.asyncTasks.add(GetMaps.this);
        progDialog = new ProgressDialog(mActivity);
        progDialog.setMessage(mActivity.getString(R.string.busy_loading));
        progDialog.setIndeterminate(false);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setCancelable(false);

        progDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progDialog.dismiss();
                // Cancelling means onPostExecute is not called, so this task and its dialog are
                // removed from the shared MainActivity lists here.
                MainActivity.dialogs.remove(progDialog);
                MainActivity.asyncTasks.remove(GetMaps.this);
                // cancel(true) interrupts the background thread, and after cancellation
                // onPostExecute is not run.
                GetMaps.this.cancel(true);
            }
        });
        progDialog.show();
        MainActivity.dialogs.add(progDialog);
        // The cancel button starts hidden. The Handler, created on the main thread in
        // onPreExecute, reveals it after 5000 ms, so it only appears on slow loads.
        if (progDialog != null && progDialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
            progDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
            progDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#9a9a9a"));
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (progDialog != null && progDialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                    progDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                }
            }
        }, 5000);
    }

    @Override
    protected HashMap<LatLng, String> doInBackground(String... urls) {

        InputStream is = null;

        DefaultHttpClient httpClient = new DefaultHttpClient();
        // The urls parameters are not used; the request is built entirely from the helper's ids.
        String url = UrlManager.MAPS + "?DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID();

        List<WorksheetObj> worksheets = null;

        try {
            URL url_t = new URL(url);
            URI uri = new URI(url_t.getProtocol(), url_t.getUserInfo(),url_t.getHost(),url_t.getPort(), url_t.getPath(), url_t.getQuery(), url_t.getRef());

            HttpGet httpGet = new HttpGet(uri);

            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity httpEntity = response.getEntity();
            is = httpEntity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            jsonresult = sb.toString();

            Gson gson = new GsonBuilder().setPrettyPrinting().create();

            Type listtype = new TypeToken<ArrayList<WorksheetObj>>() {}.getType();

            try {
                worksheets = gson.fromJson(jsonresult, listtype);
            } catch (Exception e) {
                Log.d("ERROR", String.valueOf(e.getMessage()));
            }

            // A parse failure or empty body leaves worksheets null. It becomes an empty list, so
            // the loop is skipped and an empty map is returned.
            if (worksheets == null) {
                worksheets = new ArrayList<WorksheetObj>();
            }

            for (Worksheet worksheet : worksheets) {

                ((AdHocMapActivity) mActivity).setAdhocWorkorders(worksheet);

                try {

                    LatLng location;

                    // Stored coordinates win when both are non-empty: "52.1" and "4.3" give
                    // LatLng(52.1, 4.3). A value that does not parse throws inside the
                    // per-worksheet try, so that worksheet is skipped without being geocoded.
                    if (worksheet.getCustomerLatitude() != null && worksheet.getCustomerLongitude() != null && !worksheet.getCustomerLatitude().isEmpty() && !worksheet.getCustomerLongitude().isEmpty()) {

                        double lat = Double.parseDouble(worksheet.getCustomerLatitude());
                        double lng = Double.parseDouble(worksheet.getCustomerLongitude());

                        location = new LatLng(lat, lng);

                    } else {

                        // The address is built as street, number, comma, city, for example "Street
                        // 12, City", and the same format is used for the marker title.
                        String addressLines = worksheet.getCustomerStreet() + " " + worksheet.getCustomerStreetNo()
                        + ", " + worksheet.getCustomerCity();
                        location = getLocationFromAddress(mActivity, addressLines);

                        if (location != null) {
                            try {
                                // Only a successful geocode is passed on, with the worksheet id
                                // and both coordinates as strings. It runs on the thread pool, so
                                // this loop does not wait for it.
                                new UpdateWorkorderGeo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{worksheet.getWorksheet_id(), Double.toString(location.latitude), Double.toString(location.longitude)});
                            } catch (Exception ignored) {
                            }
                        }

                    }

                    // Worksheets without a position were still handed to the activity above but
                    // get no entry here and therefore no marker.
                    if (location != null) {

                        hashMapLatLng.put(location, worksheet.getWorksheet_id());

                         hashMapTitle.put(worksheet.getWorksheet_id(), worksheet.getCustomerStreet() + " " + worksheet.getCustomerStreetNo() + ", " + worksheet.getCustomerCity());
                         hashMapData.put(worksheet.getWorksheet_id(), worksheet);
                    }

                } catch (Exception ignored) {
                }
            }

        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }

        // The static map is returned even after a failure, holding whatever was collected before
        // it.
        return hashMapLatLng;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(HashMap<LatLng, String> result) {

        // distanceBetween writes the distance in metres into element 0; the one-element array is
        // reused for every entry.
        float[] distance = new float[1];
        ((AdHocMapActivity) mActivity).clusterMap();

        for (Map.Entry<LatLng, String> entry : result.entrySet()) {
            try {
                // Three cases: the "unlimited" choice shows every marker, as do a missing location
                // or radius 0; otherwise only positions within radius kilometres are shown.
                // Example: 12400 m is 12.4 km, shown for radius "15" but not for "10".
                if(radius.equals(mActivity.getString(R.string.unlimited))){

                    Marker marker = this.map.addMarker(new MarkerOptions()
                            .position(entry.getKey())
                            .title(hashMapTitle.get(entry.getValue()))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.adhoc_pointer)));
                    hashMap.put(marker, entry.getValue());

                } else if(currLocation == null || Integer.parseInt(radius) == 0){
                    Marker marker = this.map.addMarker(new MarkerOptions()
                            .position(entry.getKey())
                            .title(hashMapTitle.get(entry.getValue()))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.adhoc_pointer)));
                    hashMap.put(marker, entry.getValue());

                } else {

                    Location.distanceBetween(currLocation.getLatitude(), currLocation.getLongitude(), entry.getKey().latitude, entry.getKey().longitude, distance);

                    if (distance[0] / 1000 <= Integer.parseInt(radius)) {

                        Marker marker = this.map.addMarker(new MarkerOptions()
                                .position(entry.getKey())
                                .title(hashMapTitle.get(entry.getValue()))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.adhoc_pointer)));
                        hashMap.put(marker, entry.getValue());

                    }
                }

            } catch (Exception ignored) {
            }

        }
        ((AdHocMapActivity) mActivity).clusterMap();

        // Dismissal and unregistering happen only after the markers are placed; exceptions here,
        // such as from a dialog whose window is gone, are ignored.
        try {
            progDialog.dismiss();
            MainActivity.dialogs.remove(progDialog);
            MainActivity.asyncTasks.remove(GetMaps.this);
        } catch (Exception ignored) {
        }

    }

    /**
     * In this class it serves only as the element type for Gson list parsing in doInBackground.
     */
    public class WorksheetObj extends Worksheet {
    }

}
