// Stand-in for the card-payment SDK (com.fenvevo), written from the app's calls.
package com.fenvevo.merchant.reader.util;

import com.fenvevo.merchant.reader.api.SumUpState;

public final class Utils {
    private Utils() {}

    public static String getString(int resId) { return SumUpState.getContext().getString(resId); }
}
