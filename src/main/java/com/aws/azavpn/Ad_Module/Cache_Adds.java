/*
 * Holds one process-wide interstitial ad: getInstance creates the holder lazily, setAd replaces
 * the stored ad, and containsAd reports whether it can be shown.
 */
package com.aws.azavpn.Ad_Module;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Holds the interstitial ad that Constant.init_adds() loaded, for the screens that show it.
 */
public class Cache_Adds {

    private static Cache_Adds instance;
    private InterstitialAd interstitialAd;

    /**
     * Synchronized so two threads calling first at the same time still get one instance.
     */
    public static synchronized Cache_Adds getInstance() {
        if (instance == null) {
            instance = new Cache_Adds();
        }
        return instance;
    }

    public void setAd(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    public InterstitialAd getAd() {
        return interstitialAd;
    }

    /**
     * False both when no ad was stored and when the stored ad has not finished loading.
     */
    public boolean containsAd() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }
}
