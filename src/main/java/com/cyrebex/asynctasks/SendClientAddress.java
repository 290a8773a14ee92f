/*
 * Sends one address to the address sync endpoint and applies the returned CustomerAddress locally,
 * in the same way as SendClient but with a callback and a sync-completion check. It can be built
 * from an Activity or from AddWorkAddressDialog, and only the dialog form sets the database
 * context and the callback. After the POST and Gson parsing, onPostExecute posts the result on the
 * EventBus, hands it to the callback, renames a temporary local code and resets local_address. It
 * then sets MainActivity.isAddressSynced once no local addresses remain and reloads addresses for
 * whichever caller created the task.
 */
package com.cyrebex.asynctasks;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.fragments.AddWorkAddressDialog;
import com.cyrebex.objects.CustomerAddress;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;

public class SendClientAddress extends AsyncTask<String, Void, CustomerAddress> {

    /**
     * Exactly one of clientContext and context is set, depending on the constructor used.
     */
    Activity clientContext;
    AddWorkAddressDialog context;
    String tempAdrCode = "";
    private AddressCallback callback;

    public SendClientAddress(Activity context) {
        this.clientContext = context;
    }

    public SendClientAddress(AddWorkAddressDialog context) {
        this.context = context;
        // The dialog also serves as the callback, so it receives the parsed reply even when that
        // reply is null.
        callback = context;
    }

    @Override
    protected CustomerAddress doInBackground(String... params) {
        String urlString = UrlManager.SYNC_ADDRESS + "?DEVICEID=" + MainActivity.helper.getUDID();
        String addressData = params[0];
        if (params.length > 1) {
            String tempCodeVal = params[1];
            if (tempCodeVal != null) {
                tempAdrCode = tempCodeVal;
            }
        }

        HttpURLConnection httpURLConnection = null;
        try {
            // Encoding happens before the connection opens, so a failure here, such as a null
            // addressData, returns null before any request is made.
            String requestData = "addressData=" + URLEncoder.encode(addressData, "UTF-8");
            URL url = new URL(urlString);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpURLConnection.setRequestProperty("charset", "utf-8");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);

            DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
            // The encoded form text is ASCII only, so its UTF-8 bytes match its characters one to
            // one; for example, "a b" is sent as addressData=a+b.
            byte[] bytes = requestData.getBytes(StandardCharsets.UTF_8);
            dataOutputStream.write(bytes, 0, bytes.length);
            dataOutputStream.close();

            InputStream inputStream;
            BufferedReader bufferedReader;
            // Error statuses make getInputStream throw, so the error body is parsed instead; a
            // missing error body makes the reader constructor throw, and the task returns null.
            try {
                inputStream = httpURLConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            } catch (IOException e) {
                inputStream = httpURLConnection.getErrorStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            }

            StringBuilder stringBuilder = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();

            String result = stringBuilder.toString();
            return new GsonBuilder().create().fromJson(result, new TypeToken<CustomerAddress>() {
            }.getType());

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(CustomerAddress object) {
        if (object != null) {
            EventBus.getDefault().post(object);
        }

        // Only set when created from AddWorkAddressDialog
        if (callback != null) {
            callback.onAddressReceived(object);
        }

        if (!tempAdrCode.equals("")) {
            try {
                DatabaseHelper databaseHelper = DatabaseHelper.Companion.getInstance(context);
                SQLiteDatabase adressdb = databaseHelper.getReadableDatabase();
                // Must run before the next update, which matches rows by the server's code; a null
                // reply makes getCode throw and the catch skips the rename.
                adressdb.execSQL("UPDATE KLANT_ADDRESSES SET " + "code" + " =  ? where " + "code" + " = ?", new Object[]{object.getCode(), tempAdrCode});
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        try {
            DatabaseHelper databaseHelper = DatabaseHelper.Companion.getInstance(context);
            SQLiteDatabase adressdb = databaseHelper.getReadableDatabase();
            adressdb.execSQL("UPDATE KLANT_ADDRESSES SET " + "local_address" + " =  " + "'0'" + " where " + "code" + " = ?", new Object[]{object.getCode()});
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        DatabaseHelper dbh = DatabaseHelper.Companion.getInstance(context);
        SQLiteDatabase sdb = dbh.getReadableDatabase();
        // When no local-only address rows remain, the shared flag is set and
        // MainActivity.boolChanged is notified; otherwise the flag keeps its value.
        if (DatabaseHelper.Companion.countLocalAddresses(sdb) == 0) {
            MainActivity.isAddressSynced = true;
            MainActivity.boolChanged(context);
            Log.d("BoolChangedStatus", "SEVEN");
        }

        if (context != null) {
            new GetClientAddresses(context, false).execute();
        }

        // Both checks are needed because only one of the two context fields is filled, so the
        // refresh goes to whichever caller created the task.
        if (clientContext != null) {
            new GetClientAddresses(clientContext, false).execute();
        }
    }

    /**
     * Implemented by AddWorkAddressDialog, which the second constructor assigns to callback.
     */
    public interface AddressCallback {
        void onAddressReceived(CustomerAddress object);
    }

}
