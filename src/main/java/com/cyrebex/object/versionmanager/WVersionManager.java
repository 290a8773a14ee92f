/*
 * Fetches a remote JSON version file on a background thread. When the file names a version code
 * above this build's that the user has not chosen to ignore, it shows an update dialog on the main
 * thread. Configure it with the setters, above all setVersionContentUrl, before calling
 * checkVersion; without a url nothing happens. The dialog's buttons open the store listing,
 * postpone checks for reminderTimer minutes, or store the version code as ignored. Both of these
 * choices live in the private SharedPreferences file PREFS, which checkVersion reads again on
 * every call.
 */
package com.cyrebex.object.versionmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.cyrebex.BuildConfig;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Checks the version file ({"version_code": n, "content": "<html>"}) and, when it names a newer
 * version than this build, asks the user to update: update now opens the store page, remind me
 * later waits reminderTimer minutes, ignore skips that version for good.
 */
public class WVersionManager {
    /**
     * The preference file and keys are shared by checkVersion and the dialog buttons.
     * REMINDER_TIME holds an epoch-millisecond time before which checks are skipped, and
     * IGNORED_VERSION_CODE holds the version the user dismissed.
     */
    private static final String PREFS = "w.versionmanager";
    private static final String REMINDER_TIME = "reminderTime";
    private static final String IGNORED_VERSION_CODE = "ignoredVersionCode";

    private final Activity activity;
    private String versionContentUrl;
    private String title = "";
    private String remindMeLaterLabel = "";
    private String updateNowLabel = "";
    private String ignoreThisVersionLabel = "";
    private boolean dialogCancelable = true;
    /**
     * Default reminder delay of 60 minutes, so remind me later skips checks for one hour (60 ×
     * 60,000 ms = 3,600,000 ms).
     */
    private int reminderTimer = 60;

    public WVersionManager(Activity activity) {
        this.activity = activity;
    }

    public void setVersionContentUrl(String versionContentUrl) { this.versionContentUrl = versionContentUrl; }

    public void setTitle(String title) { this.title = title; }

    public void setRemindMeLaterLabel(String remindMeLaterLabel) { this.remindMeLaterLabel = remindMeLaterLabel; }

    public void setUpdateNowLabel(String updateNowLabel) { this.updateNowLabel = updateNowLabel; }

    public void setIgnoreThisVersionLabel(String ignoreThisVersionLabel) { this.ignoreThisVersionLabel = ignoreThisVersionLabel; }

    public void setDialogCancelable(boolean dialogCancelable) { this.dialogCancelable = dialogCancelable; }

    /** Minutes to wait after "remind me later". */
    public void setReminderTimer(int minutes) { this.reminderTimer = minutes; }

    public void checkVersion() {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Returns at once while the stored reminder time lies in the future; with no stored time
        // the default 0 lets the check run.
        if (System.currentTimeMillis() < prefs.getLong(REMINDER_TIME, 0) || versionContentUrl == null) return;
        // Created on the calling thread but bound to the main looper, so the dialog is built on
        // the UI thread even though the download runs on a new thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(versionContentUrl).openConnection();
                    StringBuilder sb = new StringBuilder();
                    // Lines are joined with no separator, which JSON parsing tolerates because
                    // line breaks between tokens carry no meaning.
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = in.readLine()) != null) sb.append(line);
                    } finally {
                        conn.disconnect();
                    }
                    JSONObject json = new JSONObject(sb.toString());
                    // getInt throws when version_code is missing or not a number; that case, a
                    // network error and invalid JSON all end in the catch below, and no dialog
                    // appears.
                    final int versionCode = json.getInt("version_code");
                    final String content = json.optString("content", "");
                    // Example: with build 40 and a file version_code of 42, a stored ignored code
                    // of 42 gives no dialog, while an ignored code of 41 or none (-1) shows it.
                    if (versionCode > BuildConfig.VERSION_CODE && versionCode != prefs.getInt(IGNORED_VERSION_CODE, -1)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(prefs, versionCode, content);
                            }
                        });
                    }
                } catch (Exception e) {
                    // A failure is only printed, and nothing retries the check until checkVersion
                    // is called again.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void showDialog(final SharedPreferences prefs, final int versionCode, String content) {
        // The activity may have closed while the download ran, so no dialog is built for a
        // finishing activity.
        if (activity.isFinishing()) return;
        // Remind me later stores now plus reminderTimer × 60,000 ms; the long literal keeps the
        // product in long arithmetic, so a large minute count cannot overflow int.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(Html.fromHtml(content))
                .setCancelable(dialogCancelable)
                .setPositiveButton(updateNowLabel, (dialog, which) -> openStore())
                .setNeutralButton(remindMeLaterLabel, (dialog, which) ->
                        prefs.edit().putLong(REMINDER_TIME, System.currentTimeMillis() + reminderTimer * 60_000L).apply());
        // The ignore button is added only when a label has been set, so with the default empty
        // label the dialog has just two buttons.
        if (ignoreThisVersionLabel != null && !ignoreThisVersionLabel.isEmpty()) {
            builder.setNegativeButton(ignoreThisVersionLabel, (dialog, which) ->
                    prefs.edit().putInt(IGNORED_VERSION_CODE, versionCode).apply());
        }
        builder.show();
    }

    private void openStore() {
        String packageName = activity.getPackageName();
        try {
            // Tries the store app's market uri first, and when no activity handles it, falls back
            // to the store's web page.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
