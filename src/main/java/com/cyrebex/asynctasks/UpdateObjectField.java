/*
 * Pushes one field of an object to the server in the background with a POST request and discards
 * the reply. execute takes three strings in order: field name, new content and object id. The task
 * adds itself to MainActivity.asyncTasks at the start of doInBackground, and onPostExecute removes
 * it, so the shared list holds the task until onPostExecute runs. Image content is sent in the
 * form-encoded body, and every other field sends its content in the query string.
 */
package com.cyrebex.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.cyrebex.activities.MainActivity;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UpdateObjectField extends AsyncTask<String, Void, Integer> {

    Context context;

    public UpdateObjectField(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... strings) {
        // Every failure is caught inside updateObject, so the result is always 1 and says nothing
        // about whether the update reached the server.
        updateObject(strings[0], strings[1], strings[2]);
        return 1;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        MainActivity.asyncTasks.remove(this);
    }

    private void updateObject(String field, String content, String objectId) {
        try {
            MainActivity.asyncTasks.add(this);
            String address = UrlManager.UPDATE_OBJECTS + "?DEVICEID="+MainActivity.helper.getUDID()+"&field="+field+"&object="+ URLEncoder.encode(objectId, "UTF-8");
            // For obj_image the content is left out of the URL and written to the body below;
            // every other field carries its encoded content here, e.g. content "a b" becomes
            // &content=a+b.
            if (!field.equals("obj_image")) address += "&content="+URLEncoder.encode(content, "UTF-8");

            HttpURLConnection connection = null;
            BasicNameValuePair basicParams = null;
            Gson gson = new Gson();
            try {
                URL url = new URL(address);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");

                // Image content goes in the request body instead of the query string
                if (field.equals("obj_image")) {
                    basicParams = new BasicNameValuePair("content", content);
                }

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // The output stream is opened even when there is no body, so non-image updates are
                // sent as a POST with an empty body.
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream ());
                if (basicParams != null)
                    wr.writeBytes(getQuery(basicParams));
                wr.flush ();
                wr.close ();

                BufferedReader in;
                //Get error if object not found!
                try {
                    in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                }catch (IOException e) {
                    in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                }
                StringBuilder builder = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    builder.append(inputLine);
                }

                int responseCode=connection.getResponseCode();
            }
            catch(Exception e){
                e.printStackTrace();
            }
            finally {
                if (connection != null)
                    connection.disconnect();
            }
        }catch (Exception e){}
    }

    private String getQuery(NameValuePair pair) throws UnsupportedEncodingException
    {
        // Builds a single name=value pair with both parts URL-encoded as UTF-8, e.g. ("content",
        // "a b&c") gives content=a+b%26c; the encoded & keeps the value from being split into a
        // second parameter.
        StringBuilder result = new StringBuilder();

        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
        result.append("=");
        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        return result.toString();
    }
}
