/* Stand-in for Google Mobile Ads (an ad service, not rebuilt): only the members this app calls; no network, no ad is ever served. */
package com.google.android.gms.common.internal;

public final class z {
    /** Throws NullPointerException with the message when the reference is null. */
    public static <T> T a(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
