/*
 * Stands in for com.google.android.gms.ads.AdView (Google Mobile Ads, not served): a plain stand-in
 * that lets the code run. There is no ad network here, so a banner never fills.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/** The place of a banner ad in a layout. */
class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /** Asks for a banner; none is served here, so the empty banner takes no room. */
    fun loadAd(request: AdRequest) {
        // Hides the view at once; Google Mobile Ads fetches a banner asynchronously.
        visibility = View.GONE
    }
}
