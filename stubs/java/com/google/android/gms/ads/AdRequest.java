// Stand-in for the Google Mobile Ads SDK ad request: carries nothing, as no ad is fetched; it decides
// for banners and interstitials alike whether an ad loads.
package com.google.android.gms.ads;

public class AdRequest {
    private static final int ERROR_INVALID_REQUEST = 3;

    private AdRequest() {
    }

    // An ad loads when it has an ad unit id; the listener, if any, is told either way.
    boolean load(String adUnitId, AdListener listener) {
        boolean loaded = adUnitId != null && !adUnitId.isEmpty();
        if (listener != null) {
            if (loaded) {
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(ERROR_INVALID_REQUEST);
            }
        }
        return loaded;
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
