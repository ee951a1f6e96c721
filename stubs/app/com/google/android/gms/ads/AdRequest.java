/* Stand-in for Google Mobile Ads (an ad service, not rebuilt): only the members this app calls; no network, no ad is ever served. */
package com.google.android.gms.ads;

public final class AdRequest {
    public final AdRequest a() {
        return this;
    }

    public static final class Builder {
        public final AdRequest build() {
            return new AdRequest();
        }
    }
}
