/*
 * Stands in for com.google.android.gms.ads.MobileAds and its initialisation listener (Google Mobile
 * Ads, not served): a plain stand-in that lets the code run. There is no ad SDK to start.
 */
package com.google.android.gms.ads

import android.content.Context

/** Starts the ads SDK. */
object MobileAds {

    /** Nothing has to start here, so [listener] hears at once that initialisation is complete. */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // Runs synchronously; Google Mobile Ads calls back later with an InitializationStatus.
        listener.onInitializationComplete()
    }
}

/** Told when [MobileAds.initialize] has finished. */
fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}
