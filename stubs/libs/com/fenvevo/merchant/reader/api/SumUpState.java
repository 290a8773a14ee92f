// Stand-in for the card-payment SDK (com.fenvevo), written from the app's calls.
package com.fenvevo.merchant.reader.api;

import android.content.Context;

public final class SumUpState {
    private static Context appContext;

    private SumUpState() {}

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        if (appContext == null) throw new IllegalStateException("SumUpState.init(Context) was not called");
        return appContext;
    }
}
