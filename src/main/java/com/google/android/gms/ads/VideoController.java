/*
 * Links a video controller object (acp) with a caller's VideoLifecycleCallbacks, whichever of the
 * two arrives first. Both fields are read and written only while holding the lock object a.
 * Setting callbacks forwards them to any controller already present, and installing a controller
 * re-forwards any stored callbacks, so the two calls can come in either order.
 */
package com.google.android.gms.ads;

import android.os.RemoteException;

import com.google.android.gms.common.internal.z;
import com.google.android.gms.internal.acp;
import com.google.android.gms.internal.adn;
import com.google.android.gms.internal.arg;
import com.google.android.gms.internal.jv;

@arg
public final class VideoController
{
    private final Object a = new Object();
    private VideoLifecycleCallbacks c;
    private acp b;

    public final acp a()
    {
        synchronized (this.a)
        {
            return this.b;
        }
    }

    /**
     * Stores the callbacks even when no controller is present yet, and also when forwarding fails
     * with a RemoteException, so a later a(acp) can try again.
     */
    public final void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks)
    {
        z.a(callbacks, "VideoLifecycleCallbacks may not be null.");
        synchronized (this.a)
        {
            this.c = callbacks;
            if (this.b != null)
                try
                {
                    this.b.a(new adn(callbacks));
                }
                catch (RemoteException e)
                {
                    jv.b("Unable to call setVideoLifecycleCallbacks on video controller.", e);
                }
        }
    }

    /**
     * Passing null clears the controller and makes hasVideoContent() false. The nested call takes
     * the same lock again, which Java monitors allow.
     */
    public final void a(acp controller)
    {
        synchronized (this.a)
        {
            this.b = controller;
            if (this.c != null)
                setVideoLifecycleCallbacks(this.c);
        }
    }

    public final boolean hasVideoContent()
    {
        synchronized (this.a)
        {
            return this.b != null;
        }
    }

    public static class VideoLifecycleCallbacks
    {
        public void a()
        {
        }

        public void a(boolean value)
        {
        }

        public void b()
        {
        }

        public void c()
        {
        }

        public void d()
        {
        }
    }
}
