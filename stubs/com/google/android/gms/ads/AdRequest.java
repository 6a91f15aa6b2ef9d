// Stand-in for the unavailable Google Mobile Ads SDK (not served on Maven Central).
// AdRequest: the request the app builds for its banner and interstitial; it carries nothing to any ad network.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    /**
     * Builds a request
     */
    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
