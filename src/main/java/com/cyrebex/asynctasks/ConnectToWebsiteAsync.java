/*
 * Asks the registration endpoint to connect the employee on this device and toggles two layouts by
 * the outcome. onPreExecute shows only the progress bar. doInBackground sends a GET carrying the
 * device id and four string arguments, and reduces the reply to "true : body", "false : body" or
 * "unknown". onPostExecute hides the bar, shows one of the two layouts and may toast a notice.
 */
package com.cyrebex.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.custom.ToastHelper;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ConnectToWebsiteAsync extends AsyncTask<String, Void, String> {

    Context context;

    LinearLayout connect,notconnected;

    ProgressBar showDialog;

    /**
     * Takes notconnected before connect, the reverse of the field order; swapping them at a call
     * site inverts the displayed state.
     */
    public ConnectToWebsiteAsync(Context con, LinearLayout notconnected, LinearLayout connect, ProgressBar showDialog){
        this.context = con;

        this.connect = connect;
        this.notconnected = notconnected;

        this.showDialog = showDialog;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        showDialog.setVisibility(View.VISIBLE);
        connect.setVisibility(View.GONE);
        notconnected.setVisibility(View.GONE);
    }

    /**
     * tag must carry four values in order: company id, employee number, first name and last name;
     * they are read before the try block.
     */
    protected String doInBackground(String... tag) {
        String url_select = UrlManager.REGISTER;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet;
        HttpResponse httpResponse;
        HttpEntity httpEntity;
        InputStream is = null;
        String result = "";
        StringBuilder sb;
        BufferedReader reader;
        // Values are concatenated unescaped here; escaping happens when the URI is built below.
        String urlString = url_select + "?DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" +tag[0] + "&EmployeeNr=" +
            tag[1] + "&EmployeeName=" + tag[2] + "&EmployeeLastname=" + tag[3];
        try {
            URL url = new URL(urlString);
            // The seven-argument URI constructor quotes characters illegal in a URI, so a space in
            // a name becomes %20 instead of making HttpGet fail.
            URI myUrl = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            httpGet = new HttpGet(myUrl);

            // Making HTTP Request
            httpResponse = httpClient.execute(httpGet);

            httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();

            reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 8);
            sb = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null){
                sb.append(line + "\n");
            }
            result = sb.toString();

            // Success means the body contains the activation phrase anywhere or starts with
            // "Success"; the body is kept after the prefix.
            if(!result.contains("License activated on device") && !result.startsWith("Success")){
                return "false : " + result;
            }else{
                return "true : " + result;
            }
        }catch(Exception ex){
            // Any failure, including a malformed URL or network error, yields "unknown".
            return "unknown";
        }
        finally {
            // The stream is closed and the client shut down on every path, including the early
            // returns above.
            if(is != null){
                try{
                    is.close();
                }catch(Exception ignore){}
            }
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(String res) {
        showDialog.setVisibility(View.GONE);

        // "unknown" is treated like success: the connected layout is shown with the locked notice.
        if(res.startsWith("true") || res.startsWith("unknown")){
            connect.setVisibility(View.VISIBLE);
            notconnected.setVisibility(View.GONE);
            ToastHelper.makeText(context, context.getString(R.string.account_locked_notification)).show();
        }else if (res.contains("false")) {
            connect.setVisibility(View.GONE);
            notconnected.setVisibility(View.VISIBLE);
            // The notice is toasted only once a company id is known, i.e. the helper's value is
            // non-empty.
            if (!MainActivity.helper.getBedrijfsID().equals("")) {
                ToastHelper.makeText(context, context.getString(R.string.account_unlocked_notification)).show();
            }
        } else {
            connect.setVisibility(View.GONE);
            notconnected.setVisibility(View.VISIBLE);

            if (!MainActivity.helper.getBedrijfsID().equals("")) {
                ToastHelper.makeText(context, context.getString(R.string.account_problem_login_notification)).show();
            }
        }
    }
}
