/*
 * Fetches the customer record for this device from the INFO endpoint on a background thread,
 * parses the JSON into a Customer with Gson, then downloads the customer's logo to logo.png in the
 * app's external pictures directory. onPreExecute registers the task in MainActivity.asyncTasks
 * and, when showDialog is set, shows a progress dialog tracked in MainActivity.dialogs.
 * doInBackground fills the customer and logopath fields and returns "true" or "false". On "true",
 * onPostExecute hands both fields to MainActivity.helper; it then unregisters the task and clears
 * MainActivity.triggerConnect.
 */
package com.cyrebex.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.fenvevo.merchant.reader.util.Utils;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.objects.Customer;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class GetInfo extends AsyncTask<String, Integer, String> {

    ProgressDialog progressDialog;
    String info = "", logopath;
    int i = 0;
    Activity mActivity;
    /**
     * progressDialog is only created when this flag is true, so every later use of it sits behind
     * the same check.
     */
    private final Boolean showDialog;

    Customer customer;
    Gson gson;

    public GetInfo(Activity activity,Boolean showDialog) {
        this.mActivity = activity;
        this.showDialog = showDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        MainActivity.asyncTasks.add(this);
        if (showDialog) {
            progressDialog = new ProgressDialog(mActivity, R.style.ProgressDialog);
            progressDialog.setTitle(R.string.fragment_InstellingenView_fetch_Data);
            progressDialog.setIcon(R.drawable.ic_launcher);
            progressDialog.setMessage(Utils.getString(R.string.fragment_InstellingenView_synchronise_general_busy_wait));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(0);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            // The dialog is not cancelable, so only this button closes it. It merely dismisses the
            // dialog while the download keeps running, which is why onPostExecute checks isShowing
            // before dismissing.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getString(R.string.do_in_background),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.dismiss();
                    }
                });
            if (!mActivity.isFinishing()) {progressDialog.show();}
            // Added to the shared dialog list even when the activity is finishing and show() was
            // skipped.
            MainActivity.dialogs.add(progressDialog);
            // getButton returns a button only after show(); if the activity is finishing, show()
            // is skipped, so the button is only styled while the dialog is showing.
            if (progressDialog.isShowing()) {
                progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mActivity.getResources().getColor(R.color.outsmart_secondary));
            }
        }
    }

    @Override
    protected String doInBackground(String... params) {
        gson = new GsonBuilder().create();
        DefaultHttpClient httpClient;
        HttpGet httpGet;
        HttpEntity httpEntity;
        String url;
        DatabaseHelper dbhelper = DatabaseHelper.Companion.getInstance(mActivity);
        dbhelper.getWritableDatabase();

        InputStream is = null;
        try {
            url = UrlManager.INFO + "?DEVICEID=" + MainActivity.helper.getUDID();
            URL url_t = new URL(url);
            // The multi-argument URI constructor quotes characters that are illegal in each
            // component, so a device id containing a space is sent percent-encoded instead of
            // making HttpGet reject the URL.
            URI uri = new URI(url_t.getProtocol(), url_t.getUserInfo(),url_t.getHost(),url_t.getPort(), url_t.getPath(), url_t.getQuery(), url_t.getRef());
            httpClient = new DefaultHttpClient();
            httpGet = new HttpGet(uri);
            httpEntity = httpClient.execute(httpGet).getEntity();
            is = httpEntity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line endings, so each line is re-terminated with a newline; Gson
            // ignores the trailing whitespace this leaves.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            info = sb.toString();

            Type type = new TypeToken<Customer>() {}.getType();
            customer = gson.fromJson(info, type);

            // The logo step has its own catch, so an exception while saving the logo does not turn
            // the result into "false"; logopath then stays null.
            try {
                logopath = saveLogo(customer.getLogosrc());
            } catch (Exception e) {
                Log.d("ERROR",e.getMessage().toString());
            }

            return "true";
        } catch (Exception e) {
            Log.d("ERROR",e.getMessage().toString());
            return "false";
        }
        finally{
            if(is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Downloads logourl into logo.png and returns its path only when the byte count matches the
     * server's Content-Length, or when no length was sent. It returns an empty string for a
     * malformed URL or a size mismatch and null on any other I/O failure, so callers get three
     * kinds of value.
     */
    public String saveLogo(String logourl) {

        String filepath = "";

        try {
            URL url = new URL(logourl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Asks for an unencoded body; Android's HttpURLConnection otherwise requests gzip,
            // decompresses it transparently and clears Content-Length, which would defeat the size
            // check below.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.connect();

            // getExternalFilesDir gives an app-specific directory. If it returns null, the
            // resulting NullPointerException is not an IOException, so it leaves this method and
            // is caught around the call in doInBackground.
            File SDCardRoot =  mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsoluteFile();
            // The name is fixed, so each download replaces the previous logo; FileOutputStream
            // truncates an existing file.
            File file = new File(SDCardRoot, "logo.png");
            if (file.createNewFile()) {
                file.createNewFile();
            }
            int totalSize = urlConnection.getContentLength();
            int downloadedSize = 0;
            byte[] buffer = new byte[1024];
            int bufferLength = 0; //used to store a temporary size of the buffer

            try (FileOutputStream fos = new FileOutputStream(file);
                 InputStream is = urlConnection.getInputStream()) {
                while ((bufferLength = is.read(buffer)) > 0)
                {
                    fos.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;
                    Log.i("Progress:", "downloadedSize:" + downloadedSize + "totalSize:" + totalSize);
                }
            } finally {
                urlConnection.disconnect();
            }

            // Example: a Content-Length of 2048 with 2048 bytes read gives the path; 1500 bytes
            // read leaves the empty string; -1 (no length sent) accepts whatever arrived.
            if (totalSize == -1 || downloadedSize == totalSize)
            {
                filepath = file.getPath();
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            filepath = null;
        }

        Log.i("filepath:"," "+filepath);
        return filepath;

    }

    @Override
    protected void onPostExecute(String result) {
        // If the activity is finishing, everything below is skipped, including the dialog
        // dismissal, the removal from MainActivity.asyncTasks and the triggerConnect reset.
        if (mActivity.isFinishing()) {
            return;
        }
        if(showDialog) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                MainActivity.dialogs.remove(progressDialog);
                progressDialog = null;
            }
        }
        // Customer and logo are only handed to the helper when doInBackground returned "true"; on
        // "false" the helper keeps its earlier values.
        if(result.equals("true")){
            MainActivity.helper.setCustomer(customer);
            Log.d("CUSTOMERSET","CUSTOMER IS SET!");
            try{
                // setLogo can receive a path, an empty string or null from saveLogo, and any
                // exception it throws is ignored.
                MainActivity.helper.setLogo(logopath);
            }catch(Exception ignored){}

            if (!mActivity.isFinishing()) {
                try {
                    // The completion dialog is shown only for runs that also showed a progress
                    // dialog, so a run without dialogs stays silent.
                    if(this.showDialog) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(Utils.getString(R.string.settings_sync_complete));
                        builder.setCancelable(false)
                                .setPositiveButton(Utils.getString(R.string.fragment_InstellingenView_syn_complete_close), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        if (!mActivity.isFinishing()) {
                            alert.show();
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        if(this.showDialog) {
            MainActivity.dialogs.remove(progressDialog);
        }
        MainActivity.asyncTasks.remove(GetInfo.this);
        MainActivity.triggerConnect = false;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if(this.showDialog) {
            progressDialog.setProgress(progress[0]);
        }
    }



}
