/*
 * Stand-in for an ad SDK's interstitial ad. Ads are not part of this build: no ad ever loads.
 */
package com.facebook.ads;

public class InterstitialAd {
    /** Whether an ad is loaded: never here. */
    public boolean isAdLoaded() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void show() {
    }
}
