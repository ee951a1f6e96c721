/* Stand-in for Google Mobile Ads (an ad service, not rebuilt): only the members this app calls; no network, no ad is ever served. */
package com.google.android.gms.internal;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/** The rewarded-video ad behind h: it takes what it is given and never loads an ad. */
public final class adc {
    public adc(Context context) {
    }

    public final void a() {
    }

    public final void a(AdListener adListener) {
    }

    public final void a(aak listener) {
    }

    public final void a(AdRequest adRequest) {
    }

    public final void a(RewardedVideoAdListener listener) {
    }

    public final void a(String adUnitId) {
    }

    public final void a(boolean immersive) {
    }

    public final void b(boolean muted) {
    }
}
