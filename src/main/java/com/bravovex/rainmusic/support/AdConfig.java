package com.bravovex.rainmusic.support;

import com.google.android.gms.ads.AdRequest;

/**
 * Ad settings of the app
 */
public class AdConfig {

    private AdConfig() {
    }

    public static class AdRequestFactory {

        /**
         * @return the request for the banner and the interstitial
         */
        public static AdRequest buildAdRequest() {
            return new AdRequest.Builder().build();
        }
    }
}
