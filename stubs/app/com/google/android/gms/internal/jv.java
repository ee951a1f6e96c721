/* Stand-in for Google Mobile Ads (an ad service, not rebuilt): only the members this app calls; no network, no ad is ever served. */
package com.google.android.gms.internal;

import android.util.Log;

public final class jv {
    public static void b(String message, Throwable t) {
        Log.w("Ads", message, t);
    }
}
