/*
 * Thin facade over one adc created from the context. Each method hands its argument straight to
 * adc, except that a listener and a request get an extra step.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.internal.z;
import com.google.android.gms.internal.aak;
import com.google.android.gms.internal.adc;

public final class h
{
    private final adc a;

    public h(Context context)
    {
        this.a = new adc(context);
        z.a(context, "Context cannot be null");
    }

    public final void a()
    {
        this.a.a();
    }

    /**
     * A listener that is also an aak is registered a second time in that role. Null clears both
     * registrations. A non-null listener that is not an aak leaves the earlier aak registration
     * unchanged.
     */
    public final void a(AdListener adListener)
    {
        this.a.a(adListener);
        if ((adListener instanceof aak))
            this.a.a((aak)adListener);
        else if (adListener == null)
            this.a.a((aak)null);
    }

    public final void a(AdRequest adRequest)
    {
        // Only the value returned by adRequest.a() reaches adc, not the request itself.
        this.a.a(adRequest.a());
    }

    public final void a(RewardedVideoAdListener rewardedVideoAdListener)
    {
        this.a.a(rewardedVideoAdListener);
    }

    public final void a(String adUnitId)
    {
        this.a.a(adUnitId);
    }

    public final void a(boolean immersive)
    {
        this.a.a(immersive);
    }

    public final void b(boolean muted)
    {
        this.a.b(muted);
    }
}
