/*
 * Fetches the forms for this device with OkHttp and stores them through Helper.setForms when the
 * reply holds any. doInBackground returns true for any successful response, even an empty or "[]"
 * body. It returns false for a failed status or an IOException, and the exception is recorded to
 * Crashlytics. After a success, onPostExecute asks the optional FormSelectedListener to add its
 * needed fields.
 */
package com.cyrebex.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.Helper;
import com.cyrebex.fragments.flowsteps.interfaces.FormSelectedListener;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetForms extends AsyncTask<Void, Void, Boolean>
{
    private final Context context;
    private FormSelectedListener listener;

    public GetForms(Context context)
    {
        this.context = context;
    }

    public GetForms(Context context, FormSelectedListener formSelectedListener)
    {
        this.context = context;
        this.listener = formSelectedListener;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            OkHttpClient okHttpClient = new OkHttpClient();

            // Only the UDID is sent here; there is no CUID parameter as in the sibling tasks.
            String url = UrlManager.GETFORMS + "?DEVICEID=" + MainActivity.helper.getUDID();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = okHttpClient.newCall(request).execute();

            if (response.isSuccessful())
            {
                if(response.body() != null)
                {
                    // string() reads the whole body and closes it, so the success path needs no
                    // close; the close below serves only the unsuccessful path.
                    String string = response.body().string();

                    // An empty JSON array skips the save, so previously stored forms are kept, yet
                    // the method still reports success.
                    if(!string.equals("[]"))
                    {
                        Helper.setForms(this.context, string);
                    }
                }

                return true;
            }
            response.close();
        }
        catch (IOException e)
        {
            // Only I/O failures are recorded here and turned into a false result.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(Void... values)
    {
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // The listener call is wrapped so an exception in addNeededFields is recorded to
        // Crashlytics rather than crashing the UI thread.
        try
        {
            if(result)
            {
                if(this.listener != null)
                {
                    this.listener.addNeededFields();
                }
            }
        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
}
