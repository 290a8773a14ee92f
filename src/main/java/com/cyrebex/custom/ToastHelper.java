/*
 * Shows a toast safely from any thread when given an Activity, and otherwise shows it directly.
 * Any exception raised while showing is dropped. The returned object is one lazily created shared
 * instance; the toast has already been shown by then, and its show method only returns a fixed
 * string.
 */
package com.cyrebex.custom;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    public static ToastHelper instance;

    public static ToastHelper makeText(final Context context, final String content) {
        return makeText(context, content, Toast.LENGTH_SHORT);
    }

    private static ToastHelper makeText(final Context context, final String content, final int duration) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Finishing activities get no toast.
                    if (!((Activity) context).isFinishing()) {
                        try {
                            Toast.makeText(context, content, duration).show();
                        }
                        catch (Exception e)
                        {
                            // a toast that cannot be shown is ignored
                        }
                    }
                }
            });
        } else {
            // Without an activity the toast is created on the caller's thread. If that fails,
            // nothing is shown.
            try {
                Toast.makeText(context, content, duration).show();
            }
            catch (Exception e)
            {
                // a toast that cannot be shown is ignored
            }
        }

        if (instance == null) {
            instance = new ToastHelper();
        }

        return instance;
    }

    public String show() {
        return "nothing to show here";
    }
}
