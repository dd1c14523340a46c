/*
 * Starts the purchase flow through the home activity's billing manager, which must already exist
 * when the button is clicked.
 */
package base

import android.view.View

import com.callaza.horizon.ui.home.NewHomeActivity

/** The buy-premium button (shown only outside the pro build): offers the premium purchase through billing. */
class BuyPremiumClickListener(private val activity: NewHomeActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.billingManager!!.launchPurchaseFlow(activity)
    }
}
