// Stand-in for the card-payment SDK (com.fenvevo), written from the app's calls.
// Host stand-in: there is no card reader or payment service, so login and checkout answer failure (unpaid).
package com.fenvevo.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.math.RoundingMode;

public final class SumUpAPI {
    static final int RESULT_SUCCESSFUL = 1, RESULT_ERROR_TRANSACTION_FAILED = 2;

    private SumUpAPI() {}

    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        deliver(activity, requestCode, RESULT_ERROR_TRANSACTION_FAILED, "Card reader login is not available on this device");
    }

    public static void prepareForCheckout() {}

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        deliver(activity, requestCode, RESULT_ERROR_TRANSACTION_FAILED, "Payment of " + payment.total.setScale(2, RoundingMode.HALF_UP)
                + " " + payment.currency + " not made: no card reader available");
    }

    private static void deliver(final Activity activity, final int requestCode, int resultCode, String message) {
        final Intent data = new Intent();
        data.putExtra("smp-result-code", resultCode);
        data.putExtra("smp-message", message);
        // The library starts an activity for a result; here a main-thread post calls the
        // activity's own onActivityResult by reflection with RESULT_CANCELED, and drops the result
        // if the activity is finishing by then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (activity.isFinishing()) return;
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, requestCode, Activity.RESULT_CANCELED, data);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
