/* Stand-in for Google Mobile Ads (an ad service, not rebuilt): only the members this app calls; no network, no ad is ever served. */
package com.google.android.gms.internal;

import android.os.RemoteException;

/** The video controller behind VideoController. */
public interface acp {
    void a(adn callbacks) throws RemoteException;
}
