/*
 * Each run sends a note, given as JSON text, to the server as a form POST, then parses the reply
 * into a Note. The Note is posted on the default EventBus, so any subscriber receives it without a
 * direct reference to this task. On any exception, doInBackground falls through to an empty Note
 * instead of returning the parsed one. The task and its dialog are added to MainActivity's shared
 * lists during onPreExecute and removed in onPostExecute.
 */
package com.cyrebex.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.objects.Note;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;

public class AddNote extends AsyncTask<String, Void, Note> {

    ProgressDialog progDialog;
    Context context;

    /**
     * The context is used for the progress dialog and its message string.
     */
    public AddNote(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        MainActivity.asyncTasks.add(this);
        // A dialog that cannot be shown is ignored, so the note is still sent without a spinner.
        try {
            progDialog = new ProgressDialog(context);
            progDialog.setMessage(context.getString(R.string.busy_sending_temp));
            progDialog.setIndeterminate(false);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setCancelable(false);
            progDialog.show();
            MainActivity.dialogs.add(progDialog);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected Note doInBackground(String... params) {
        String urlString = UrlManager.ADD_NOTE + "?DEVICEID=" + MainActivity.helper.getUDID();

        HttpURLConnection conn = null;

        try {
            // params[0] is the note's JSON; it is URL-encoded for the form body.
            String data = "notesData=" + URLEncoder.encode(params[0], "UTF-8");
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            // The request body must be fully written and closed before the response is read below.
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            // The data is already URL-encoded, so it is plain ASCII, and its byte count equals its
            // character count.
            byte[] dataToBeWritten = data.getBytes(StandardCharsets.UTF_8);
            os.write(dataToBeWritten, 0, dataToBeWritten.length);
            os.close();
            BufferedReader in;

            // An error body is parsed the same way as a success body. If there is no error body,
            // reading throws and the catch below leads to the empty note.
            try {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } catch (IOException ex) {
                in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            }

            StringBuilder sb = new StringBuilder();
            String jsonString;

            while ((jsonString = in.readLine()) != null) {
                sb.append(jsonString);
            }
            in.close();

            jsonString = sb.toString();

            Gson gson = new GsonBuilder().create();
            Type noteType = new TypeToken<Note>() {
            }.getType();
            // The finally block disconnects before the parsed note is handed to onPostExecute.
            return gson.fromJson(jsonString, noteType);
        } catch (Exception ignored) {

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Reached only on a failure: a note without an id tells the notes screens it was not saved.
        return new GsonBuilder().create().fromJson("{}", Note.class);
    }

    @Override
    protected void onPostExecute(Note result) {
        try {
            // The dialog is dismissed only when still showing; the tracking lists are always
            // cleaned up.
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
            MainActivity.dialogs.remove(progDialog);
            MainActivity.asyncTasks.remove(this);
        } catch (Exception ignored) {
        }

        // A failure is posted as a note without an id; an empty reply posts nothing.
        if (result != null) {
            EventBus.getDefault().post(result);
        }
    }
}
