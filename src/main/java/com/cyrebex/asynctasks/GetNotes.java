/*
 * Loads the notes attached to the entity, column and primary key held by the given Note and
 * broadcasts them on the default EventBus. doInBackground builds a GET query from the device id
 * and those three fields, reads the reply and parses it with Gson as a list of Note. onPostExecute
 * posts that list only when parsing produced one. The String arguments passed to execute are not
 * read.
 */
package com.cyrebex.asynctasks;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.objects.Note;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class GetNotes extends AsyncTask<String, Integer, ArrayList<Note>> {
    private final Note note;

    public GetNotes(Note note){
        this.note = note;
    }

    @Override
    protected ArrayList<Note> doInBackground(String... params){
        String deviceInfo = "?" + "DEVICEID=" + MainActivity.helper.getUDID();
        String noteExtras = "&nte_entity=" + note.getEntity() + "&nte_column=" + note.getColumn() + "&nte_primary=" + note.getPrimary();

        ArrayList<Note> result = null;
        HttpURLConnection urlConnection = null;
        BufferedReader bufferedreader = null;

        try {
            URL url = new URL(UrlManager.GET_NOTES + deviceInfo + noteExtras);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setDoInput(true);

            // HttpURLConnection throws from getInputStream on error status codes, so the error
            // body is read instead and sent to the same parser; if that body is not a note list,
            // parsing throws and the result stays null.
            try {
                bufferedreader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            } catch (IOException e){
                bufferedreader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
            }
            StringBuilder buffer = new StringBuilder();

            String line;
            while ((line = bufferedreader.readLine()) != null){
                // Lines are joined without separators, which JSON parsing does not need.
                buffer.append(line);
            }

            String jsonString = buffer.toString();

            Gson gson = new GsonBuilder().create();
            result = gson.fromJson(jsonString, new TypeToken<ArrayList<Note>>(){}.getType());
        } catch (Exception e){

        } finally {
            // Closing the reader also closes the underlying connection stream; disconnect then
            // releases the connection itself.
            if (bufferedreader != null){
                try {
                    bufferedreader.close();
                } catch (IOException ignored){
                }
            }
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<Note> result){
        // A null result, from any exception or from an empty body (Gson returns null for it),
        // means nothing is posted, so subscribers get no signal of the failure.
        if (result != null){
            EventBus.getDefault().post(result);
        }
    }
}
