/* Stand-in for Google Mobile Ads (an ad service, not rebuilt): only the members this app calls; no network, no ad is ever served. */
package com.google.android.gms.internal;

import com.google.android.gms.ads.VideoController;

/** Wraps VideoLifecycleCallbacks for an acp controller. */
public final class adn {
    public adn(VideoController.VideoLifecycleCallbacks callbacks) {
    }
}
