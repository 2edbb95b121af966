// Stand-in for Google Play Billing (com.android.billingclient.api), which is not rebuilt here: only
// the members that the app calls, answering as the store would, on the main looper, from the
// call's input and PlayStore.kt. It answers unpaid: a launched purchase ends in USER_CANCELED.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.UUID

/**
 * The connection never fails or drops here, so onBillingServiceDisconnected is never called, and
 * purchases made here carry an empty signature, unlike the real store's signed ones.
 */
class BillingClient private constructor(private val context: Context, private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) = post {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, ""))
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) = post {
        // Only INAPP queries find products, taken from PlayStore's fixed list, so any other type
        // answers an empty list.
        val details = PlayStore.products.filter { params.skus.contains(it.sku) && params.type == SkuType.INAPP }
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK, ""), details)
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val sku = params.skuDetails.sku
        post {
            val owned = PlayStore.owned(context).filter { it.skus.contains(sku) }
            when {
                !PlayStore.paid -> listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null)
                owned.isNotEmpty() -> listener.onPurchasesUpdated(BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Owned"), owned.toMutableList())
                else -> {
                    val json = JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", context.packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("purchaseToken", UUID.randomUUID().toString()).toString()
                    PlayStore.setOwned(context, PlayStore.owned(context) + Purchase(json, ""))
                    listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK, ""), mutableListOf(Purchase(json, "")))
                }
            }
        }
        return BillingResult(BillingResponseCode.OK, "")
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) = post {
        val owned = PlayStore.owned(context)
        val rest = owned.filter { it.purchaseToken != params.purchaseToken }
        PlayStore.setOwned(context, rest)
        val code = if (rest.size < owned.size) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        listener.onConsumeResponse(BillingResult(code, if (code == BillingResponseCode.OK) "" else "Not owned"), params.purchaseToken)
    }

    /**
     * The asked product type is ignored here, unlike the real library, which answers only
     * purchases of that type.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) = post {
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK, ""), PlayStore.owned(context))
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(context, listener!!)
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    companion object {
        fun newBuilder(context: Context) = Builder(context)
    }
}

private fun post(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

class BillingResult(val responseCode: Int, val debugMessage: String)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}
