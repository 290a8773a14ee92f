/*
 * Fetches a KtoResult for one id from the KTO endpoint, stores a non-null result in
 * MainActivity.edit.ktoResult from the background thread and returns it. On the main thread a
 * result makes the given layout visible. It then either shows the rating in the TextView or, when
 * there is no rating, makes the layout open the result's url with an ACTION_VIEW intent. Views and
 * context are held through WeakReferences, so views of a screen that has gone away can be
 * collected and are then simply skipped.
 */
package com.cyrebex.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.objects.KtoResult;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class GetKto extends AsyncTask<Void, Void, KtoResult> {

    private final String id;
    private final WeakReference<Context> context;
    private final WeakReference<LinearLayout> layout;
    private final WeakReference<TextView> resultScore;

    /**
     * context must be an Activity, because the click handler casts it to one.
     */
    public GetKto(Context context, String id, LinearLayout ktoLayout, TextView kTorating) {
        this.id = id;
        this.context = new WeakReference<>(context);
        this.layout = new WeakReference<>(ktoLayout);
        this.resultScore = new WeakReference<>(kTorating);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected KtoResult doInBackground(Void... strings) {
        try {
            String url = UrlManager.KTO + "?DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID() + "&id=" + id;
            DefaultHttpClient httpClient = new DefaultHttpClient();
            URL url_t = new URL(url);
            URI uri = new URI(url_t.getProtocol(), url_t.getUserInfo(), url_t.getHost(), url_t.getPort(), url_t.getPath(), url_t.getQuery(), url_t.getRef());
            HttpGet httpGet = new HttpGet(uri);
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity httpEntity = response.getEntity();
            InputStream is = httpEntity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } finally {
                reader.close();
            }
            String resultstring = sb.toString();
            Gson gson = new Gson();
            Type type = new TypeToken<KtoResult>(){}.getType();
            KtoResult ktoResult = gson.fromJson(resultstring, type);

            // Only a parsed result overwrites the shared value; an empty body, which Gson turns
            // into null, leaves the previous one in place.
            if (ktoResult != null)
                MainActivity.edit.ktoResult = ktoResult;

             return ktoResult;

        }catch (Exception ignored) {
           return null;
        }
    }

    @Override
    protected void onPostExecute(KtoResult result) {

        if (result != null) {

            if (layout != null && layout.get() != null) {
                layout.get().setVisibility(View.VISIBLE);
            }

            if (resultScore != null && resultScore.get() != null) {
                // A rating is shown as text. Without one, the layout becomes a link instead, and
                // the rating view keeps whatever text it had.
                if (result.rating != null) {
                    resultScore.get().setText(result.rating);
                }else {
                    if (layout != null && layout.get() != null) {
                        layout.get().setOnClickListener(v -> {
                            // The activity is re-checked at click time, since the click may come
                            // long after this task finished.
                            if (context != null && context.get() != null && ! ((Activity)context.get()).isFinishing()) {
                                // The intent is started with request code 3, so the activity's
                                // onActivityResult receives its result under that code.
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.url));
                                ((Activity)context.get()).startActivityForResult(intent, 3);
                            }
                        });
                    }
                }
            }

        }
    }
}
