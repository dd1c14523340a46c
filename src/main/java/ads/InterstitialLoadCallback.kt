/*
 * Passes an interstitial ad request's result back to the caller through a Ref.ObjectRef that the
 * caller also holds, so any code holding the same ref sees the ad once onAdLoaded writes it. The
 * ad is shown at once, without waiting. On failure the ref is left as it was and only a debug line
 * is logged.
 */
package ads

import android.app.Activity
import android.util.Log
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import kotlin.jvm.internal.Ref

/**
 * Receives an interstitial load: a loaded ad is kept in [adRef] and shown over [activity]; a failed
 * load is logged and leaves [adRef] empty.
 */
class InterstitialLoadCallback(
    private val adRef: Ref.ObjectRef<InterstitialAd>,
    private val activity: Activity
) : InterstitialAdLoadCallback() {

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        adRef.element = interstitialAd
        interstitialAd.show(activity)
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Log.d(TAG, loadAdError.message)
    }

    private companion object {
        const val TAG = "InterstitialLoadCallback"
    }
}
