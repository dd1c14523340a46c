/*
 * Decides for each ad view whether to request a banner or hide the view, based on a premium flag
 * fixed at construction.
 */
package billing

import android.view.View
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

/** Puts banner ads into the free build's ad views, unless [isPremium]: a paid user sees none. */
class AdManager(private val isPremium: Boolean) {

    fun loadAd(adView: AdView) {
        if (isPremium) {
            adView.visibility = View.GONE
        } else {
            adView.loadAd(AdRequest.Builder().build())
        }
    }
}
