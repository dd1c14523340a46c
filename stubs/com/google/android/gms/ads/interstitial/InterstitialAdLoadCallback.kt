/*
 * Stands in for com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback (Google Mobile
 * Ads, not served): a plain stand-in that lets the code run.
 */
package com.google.android.gms.ads.interstitial

import com.google.android.gms.ads.LoadAdError

/** Told how [InterstitialAd.load] ended. */
abstract class InterstitialAdLoadCallback {
    /**
     * Abstract here; in Google Mobile Ads both callbacks have empty defaults.
     */
    abstract fun onAdLoaded(interstitialAd: InterstitialAd)
    abstract fun onAdFailedToLoad(loadAdError: LoadAdError)
}
