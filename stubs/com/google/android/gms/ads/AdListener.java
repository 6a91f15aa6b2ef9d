// Stand-in for the unavailable Google Mobile Ads SDK (not served on Maven Central).
// AdListener: told by the stand-in InterstitialAd when an ad is loaded and when it is closed.
package com.google.android.gms.ads;

/**
 * The SDK also has onAdFailedToLoad and more.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
