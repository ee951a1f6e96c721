/* Stand-in for Google Mobile Ads (an ad service, not rebuilt): only the members this app calls; no network, no ad is ever served. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class NativeExpressAdView extends FrameLayout {
    private final VideoController videoController = new VideoController();

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setVideoOptions(VideoOptions videoOptions) {
    }

    public final VideoController getVideoController() {
        return videoController;
    }

    public final void setAdListener(AdListener adListener) {
    }

    /**
     * Does nothing, unlike the real view, which fetches and shows an ad.
     */
    public final void loadAd(AdRequest adRequest) {
    }
}
