/*
 * Stands in for the Play billing client, com.android.billingclient.api (not served): a plain
 * stand-in that lets the code run. There is no Play store here: the connection is made at once and
 * the account owns no purchases, so the app is told it is unpaid.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

/** The connection to the store's billing service. */
class BillingClient private constructor() {

    private var connected = false

    class Builder internal constructor() {
        fun build() = BillingClient()
    }

    /** Connects and tells [listener] the outcome. */
    fun startConnection(listener: BillingClientStateListener) {
        connected = true
        // Reports OK at once, on the calling thread; Play Billing binds to the Play Store and
        // reports later, sometimes with an error.
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /** The purchases of [productType] the account owns: none here, while connected. */
    suspend fun queryPurchasesAsync(productType: String): PurchasesResult {
        val code = if (connected) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED
        return PurchasesResult(BillingResult(code), emptyList())
    }

    /** Would open the store's purchase screen over [activity]; there is no store here, so it is unavailable. */
    fun launchBillingFlow(activity: Activity): BillingResult = BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE)

    fun endConnection() {
        connected = false
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 2
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    companion object {
        /**
         * The context is ignored here; Play Billing keeps it to reach the Play Store.
         */
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

/** Told when [BillingClient.startConnection] has finished. */
fun interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
}

/** The outcome of a billing call, one of [BillingClient.BillingResponseCode]. */
class BillingResult(val responseCode: Int)

/** The answer to [BillingClient.queryPurchasesAsync]. */
class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

/** A purchase the account owns. */
class Purchase(val purchaseState: Int) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}
