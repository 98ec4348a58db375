/*
 * Stand-in for Google Mobile Ads' InterstitialAd, an ad service that is not rebuilt here. No ad
 * network is reachable, so no ad is ever loaded and show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public boolean isLoaded() {
        // This always returns false, whereas the real class reports true once an ad has loaded.
        return false;
    }

    public void show() {
    }
}
