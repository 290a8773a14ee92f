/*
 * Requests a login link for the stored username and then restores the login form. A spinner is
 * shown while a GET with the username as a query parameter goes to the login-link URL and the body
 * is read. doInBackground returns an empty string when the call completes and "io_failed" when any
 * exception occurs. onPostExecute resets the button and link texts, shows the password field and
 * its layout again, and closes the spinner if it is still showing.
 */
package com.cyrebex.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrebex.R;
import com.cyrebex.data.Helper;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class SendLoginLink extends AsyncTask<Void, Void, String>
{
    /**
     * The context and the three views come from the caller and are changed in onPostExecute on the
     * UI thread.
     */
    private final Context context;
    private final EditText passwordField;
    private final Button loginButton;
    private final TextView lostPassword;
    private ProgressDialog progressDialog;

    public SendLoginLink(Context context, Button loginButton, EditText passwordField, TextView lostPassword)
    {
        this.context                = context;
        this.passwordField          = passwordField;
        this.loginButton            = loginButton;
        this.lostPassword           = lostPassword;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(context.getString(R.string.busy_sending));
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Void... unused)
    {
        HttpClient httpClient = new DefaultHttpClient();
        try {
            String url = UrlManager.LOGIN_LINK;
            Uri.Builder builder = Uri.parse(url).buildUpon();
            // appendQueryParameter encodes the username, so characters such as spaces or @ are
            // escaped in the URL.
            builder.appendQueryParameter("username", Helper.getUsername(context));

            HttpResponse response = httpClient.execute(new HttpGet(builder.build().toString()));
            InputStream inputStream = response.getEntity().getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
            StringBuilder total = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                total.append(line);
            }
            bufferedReader.close();

            String result = total.toString();

            if (result.equals("1")) {
                return "";
            }

            return "";
        } catch (Exception e) {
            // Any exception, such as a network failure, gives "io_failed"; the finally block still
            // runs.
            return "io_failed";
        } finally {
            // The client is created for each call, so its connection manager is shut down on every
            // path.
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(String message)
    {
        loginButton.setText(context.getString(R.string.login));
        lostPassword.setText(context.getString(R.string.forgot_password));
        passwordField.setVisibility(View.VISIBLE);
        // and its label, the TextInputLayout that holds the field
        passwordField.getRootView().findViewById(R.id.passwordInputLayout).setVisibility(View.VISIBLE);

        // The dialog is only dismissed when it exists and is showing, and any exception, such as a
        // detached window, is ignored.
        if(progressDialog != null && progressDialog.isShowing())
        {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }
}
