/*
 * Fetches the documents linked to one object and shows them as a tappable list, with a progress
 * dialog kept open around the request. onPreExecute registers the task and dialog in
 * MainActivity's shared lists. doInBackground requests the documents for the object id passed as
 * the first execute argument and parses them with Gson. onPostExecute dismisses the dialog, either
 * adds a list view to target or shows the empty feedback, then deregisters both. Tapping an entry
 * checks connectivity and starts a DownloadFileFromURL task for that document's url.
 */
package com.cyrebex.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.ObjectsDocumentsAdapter;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.objects.ObjectDocument;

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
import java.util.List;

public class GetObjectDocuments extends AsyncTask<String, Void, List<ObjectDocument>> {
    private final Activity context;
    private final ProgressDialog dialog;
    private final LinearLayout target;
    private final LinearLayout emptyView;
    AlertDialog dialogSelectClient = null;

    public GetObjectDocuments(Activity context, ProgressDialog dialog, LinearLayout target, LinearLayout emptyView){
        this.context = context;
        this.dialog = dialog;
        this.target = target;
        this.emptyView = emptyView;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();

        // These additions pair with the removals at the end of onPostExecute, which AsyncTask
        // skips when the task is cancelled.
        MainActivity.asyncTasks.add(this);
        MainActivity.dialogs.add(dialog);
    }

    @Override
    protected List<ObjectDocument> doInBackground(String... inputData){
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            // inputData[0] is the object identifier; calling execute with no arguments throws
            // inside the try and yields null, which onPostExecute handles like an empty list.
            String deviceInfo = "?DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID() +  "&object=" + inputData[0];
            URL url = new URL(UrlManager.OBJECTS_DOCUMENTS + deviceInfo);
            // The URI is rebuilt as in the other tasks so that characters illegal in a URI are
            // quoted before HttpGet receives it.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(),url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());

            HttpGet get = new HttpGet(uri);
            HttpResponse response = client.execute(get);

            InputStream inputstream = response.getEntity().getContent();
            InputStreamReader inputstreamreader = new InputStreamReader(inputstream, StandardCharsets.UTF_8);
            BufferedReader bufferedreader = new BufferedReader(inputstreamreader, 8);
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = bufferedreader.readLine()) != null){
                builder.append(line + "\n");
            }
            String jsonDocuments = builder.toString();
            Type listType = new TypeToken<List<ObjectDocument>>(){}.getType();

            Gson gson = new Gson();
            // Gson returns null for an empty body, and a non-JSON reply throws into the catch
            // below, so both reach onPostExecute as null.
            return gson.fromJson(jsonDocuments, listType);
        } catch (Exception e){
            return null;
        } finally {
            // The client is shut down on every path, including the early returns above.
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(List<ObjectDocument> response){
        // Close progress spinner
        try {
            // The dismiss is guarded because the dialog may already be closed, or its window gone,
            // once the activity has finished.
            dialog.dismiss();
        } catch (Exception e){
        }

        // Only a non-null, non-empty list builds the view; a reply of "[]" parses to size 0 and
        // takes the empty branch just like null.
        if (response != null && (response == null || response.size() != 0)){
            // Setup listview
            ListView listView = buildDocumentsList(response);

            // If a target was provided, add listview to target
            if (target != null){
                // With no target, the list is built but never attached.
                target.addView(listView);
            }
        } else {
            // Show no documents feedback
            if (emptyView != null){
                emptyView.setVisibility(View.VISIBLE);
            } else {
                // The toast is used only when the caller supplied no emptyView.
                ToastHelper.makeText(context, context.getString(R.string.no_documents)).show();
            }
        }

        // Remove task from memory
        MainActivity.dialogs.remove(dialog);
        MainActivity.asyncTasks.remove(this);
    }

    @Override
    protected void onProgressUpdate(Void... values){
    }

    /**
     * Builds a list view of the documents; selecting one downloads it.
     */
    private ListView buildDocumentsList(List<ObjectDocument> documents){
        // Create the listview
        ListView listView = new ListView(context);
        // A transparent cache hint keeps the list from drawing the default dark fill while
        // scrolling over the white background.
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setBackgroundColor(Color.WHITE);

        ObjectsDocumentsAdapter adapter = new ObjectsDocumentsAdapter(context, documents);
        listView.setAdapter(adapter);

        // Listen for document selection
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                try {
                    // Passing true makes an offline tap show the no-internet dialog instead of
                    // starting a download.
                    if (checkInternet(true)){
                        // Document has been clicked, so get url and execute download
                        ObjectDocument document = (ObjectDocument) parent.getItemAtPosition(position);
                        DownloadFileFromURL task = new DownloadFileFromURL(context, null, document);
                        // The download runs as a separate task with the document's url as its only
                        // parameter.
                        task.execute(document.url);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        return listView;
    }

    /**
     * Returns true only when an active network exists and reports connected. When report is set
     * and there is no connection, it also shows a non-cancelable dialog whose one button closes
     * it, so it must be called on the UI thread.
     */
    public boolean checkInternet(boolean report){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (!(networkInfo != null && networkInfo.isConnected())){
            if (report){
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setMessage(context.getString(R.string.no_internet_message))
                        .setCancelable(false)
                        .setPositiveButton(context.getString(R.string.main_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // This dialog parameter shadows the local created below; it is the
                                // shown alert, and dismissing it is the only way to close it.
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }

            return false;
        } else {
            return true;
        }
    }
}
