/*
 * Wraps a Play billing client. The connection comes first, and only a successful connection leads
 * to a purchase query, whose outcome goes to the callback.
 */
package billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Connects to Play billing for [activity] and tells [onResult] whether the premium purchase is
 * owned: true when a purchase is in the purchased state, false when there is none.
 */
class BillingManager(
    private val scope: CoroutineScope,
    activity: Activity,
    private val onResult: (Boolean) -> Unit
) {
    val billingClient: BillingClient = BillingClient.newBuilder(activity).build()

    /** Connects; once connected, looks up the owned purchases in [scope]. */
    fun startConnection() {
        // Any response other than OK ends here, and onResult is not called.
        billingClient.startConnection(BillingClientStateListener { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // The suspending query runs in the given scope, so it stops if that scope is
                // cancelled.
                scope.launch { queryPurchases() }
            }
        })
    }

    /** Opens the store's purchase screen for the premium purchase over [activity]. */
    fun launchPurchaseFlow(activity: Activity) {
        billingClient.launchBillingFlow(activity)
    }

    private suspend fun queryPurchases() {
        val result = billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP)
        if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Pending purchases don't count, and an empty list gives false; a failed query calls
            // nothing.
            onResult(result.purchasesList.any { it.purchaseState == Purchase.PurchaseState.PURCHASED })
        }
    }
}
