/*
 * Stands in for com.google.android.gms.ads.interstitial.InterstitialAd (Google Mobile Ads, not
 * served): a plain stand-in that lets the code run. There is no ad network here, so every load
 * fails and no interstitial ever exists.
 */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

/** A full-screen ad, shown over an activity once loaded. */
abstract class InterstitialAd {

    abstract fun show(activity: Activity)

    companion object {
        /** Asks for an interstitial of [adUnitId]; none is served, so [callback] hears of the failure. */
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            // Always fails, synchronously; Google Mobile Ads fetches an ad and reports later.
            callback.onAdFailedToLoad(LoadAdError("No ad network: no interstitial for $adUnitId"))
        }
    }
}
