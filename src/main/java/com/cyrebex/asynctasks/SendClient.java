/*
 * Posts one client's data to the client sync endpoint and applies the server's answer to the local
 * KLANT_ADDRESSES table. doInBackground sends the first parameter as the URL-encoded addressData
 * form field and parses the response body with Gson as a CustomerAddress. onPostExecute posts that
 * object on the EventBus, swaps a temporary local code for the server's code and resets the row's
 * local_address column. It then starts GetClientAddresses to reload addresses for the dialog.
 */
package com.cyrebex.asynctasks;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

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

import org.greenrobot.eventbus.EventBus;

public class SendClient extends AsyncTask<String, Void, CustomerAddress> {

    AddWorkAddressDialog context;

    /**
     * Optional second task parameter: the code the address row was saved under locally, replaced
     * by the server's code once the reply arrives; empty means no swap.
     */
    String tempAdrCode = "";

    public SendClient(AddWorkAddressDialog context) {
        this.context = context;
    }

    @Override
    protected CustomerAddress doInBackground(String... params) {
        String urlString = UrlManager.CLIENTS_SYNC + "?DEVICEID=" + MainActivity.helper.getUDID();
        String clientData = params[0];
        // Only the first parameter is required; a missing or null second parameter leaves
        // tempAdrCode empty.
        if (params.length > 1) {
            String tempCodeVal = params[1];

            if (tempCodeVal != null) {
                tempAdrCode = tempCodeVal;
            }
        }
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(urlString);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpURLConnection.setRequestProperty("charset", "utf-8");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);

            DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());

            // The data is URL-encoded as UTF-8, so only ASCII is written and '&' or '=' inside
            // it stay within the form field.
            dataOutputStream.writeBytes("addressData=" + URLEncoder.encode(clientData, "UTF-8"));
            dataOutputStream.flush();
            dataOutputStream.close();

            InputStream inputStream;
            BufferedReader bufferedReader;
            // getInputStream throws an IOException for error statuses such as 400 or 500, so the
            // error body is read instead and still given to Gson; if there is no error body, the
            // reader constructor throws and the outer catch returns null.
            try {
                inputStream = httpURLConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            } catch (IOException e) {
                inputStream = httpURLConnection.getErrorStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            }

            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // Lines are joined without separators, which keeps a JSON body parseable.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();

            String result = stringBuilder.toString();
            // An empty body makes Gson return null, and malformed JSON throws into the catch
            // below; in both cases onPostExecute receives null.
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

        // This rename has to run before the local_address update, which finds the row by the
        // server's code; with a null reply, getCode throws and the catch leaves the row unchanged.
        if (!tempAdrCode.equals("")) {
            try {
                DatabaseHelper databaseHelper = DatabaseHelper.Companion.getInstance(context);
                SQLiteDatabase adressdb = databaseHelper.getReadableDatabase();
                adressdb.execSQL("UPDATE KLANT_ADDRESSES SET " + "code" + " =  ? where " + "code" + " = ?", new Object[]{object.getCode(), tempAdrCode});
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        try {
            DatabaseHelper databaseHelper = DatabaseHelper.Companion.getInstance(context);
            SQLiteDatabase adressdb = databaseHelper.getReadableDatabase();
            // Resets local_address to '0' on the row now stored under the server's code.
            adressdb.execSQL("UPDATE KLANT_ADDRESSES SET " + "local_address" + " =  " + "'0'" + " where " + "code" + " = ?", new Object[]{object.getCode()});
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        if (context != null) {
            // Started after both table updates, so the reload reads the new code and flag.
            new GetClientAddresses(context, false).execute();
        }
    }

}
