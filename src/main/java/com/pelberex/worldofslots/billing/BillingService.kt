/*
 * Wraps the Play Billing client for one activity and reports results to a listener as JSON
 * strings. Construction lowercases the SKU list, builds the client and connects. A successful
 * setup queries in-app SKU details, sends their prices to the listener, then queries owned
 * purchases. Purchases from that query or from a billing flow keep only the PURCHASED ones and are
 * sent as receipt JSON; cancellations and errors send "[]". The skuDetails map is filled by the
 * details query, and purchase, consume tracking and receipt building all look up SKUs in it, so it
 * must load first.
 */
package com.pelberex.worldofslots.billing

import android.app.Activity
import android.app.Application
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.appsflyer.AppsFlyerLib
import com.pelberex.worldofslots.PelbeRexApplication
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.util.Locale

class BillingService(private val activity: Activity,
                     private var skus: List<String>,
                     private val listener: BillingServiceListener):
        PurchasesUpdatedListener, BillingClientStateListener {

    private val application: Application = activity.application
    /**
     * Replaced as a whole by each successful details query and keyed by the SKU strings that query
     * returns; it stays empty until then.
     */
    private var skuDetails = mapOf<String, SkuDetails>()
    private var playStoreBillingClient: BillingClient
    private val LOG_TAG = "BillingService"

    init {
        // Lowercased so the list matches the lowercase keys used by purchase and updateSkus.
        skus = skus.map { it.lowercase() }
        playStoreBillingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        // Only starts the connection; the rest of the query chain runs from
        // onBillingSetupFinished.
        connectToPlayBillingService()
    }

    fun purchase(sku: String) {
        val skuDetailsObj = skuDetails[sku.lowercase()]
        // An unknown or not-yet-loaded SKU sends the listener an empty receipt list instead of
        // opening a billing flow.
        if (skuDetailsObj == null) {
            this.handlePurchases(null)
            return
        }
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetailsObj)
            .build()
        val billingResult = playStoreBillingClient.launchBillingFlow(activity, billingFlowParams)
        // A failed launch is only logged and the listener is not told; the outcome of a launched
        // flow arrives in onPurchasesUpdated.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.i(LOG_TAG, "launchBillingFlow ERROR: ${billingResult.debugMessage}")
        }
    }

    /**
     * The transactionId is used as the purchase token; tracking and onConsumed run only if the
     * consume returns OK.
     */
    fun consume(sku: String, transactionId: String) {
        Log.i(LOG_TAG, "consume transactionId=$transactionId")

        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(transactionId)
            .build()

        playStoreBillingClient.consumeAsync(consumeParams) { result, _ ->
            Log.i(LOG_TAG, "consume " +
                    "responseCode{${result.responseCode}} debugMessage{${result.debugMessage}}")
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                trackConsume(sku)
            }
        }
    }

    /**
     * Replaces the SKU list and queries details again, which on success also queries purchases
     * again.
     */
    fun updateSkus(skus: List<String>) {
        this.skus = skus.map {
            it.lowercase()
        }
        this.querySkuDetailsAsync()
    }

    private fun trackConsume(sku: String) {
        // If the SKU is not in the details map, both the tracking event and onConsumed are
        // skipped.
        val skuDetail = skuDetails[sku] ?: return
        val price = getPurePriceString(skuDetail)
        Log.i(LOG_TAG, "trackConsume sku=$sku price=$price currency=${skuDetail.priceCurrencyCode}")

        val payload = HashMap<String, Any>()
        payload["af_revenue"] = price
        payload["af_content_type"] = "consumable"
        payload["af_content_id"] = sku
        payload["af_currency"] = skuDetail.priceCurrencyCode
        // The revenue event is sent only when the app is not a dev build; onConsumed is called
        // either way.
        if (PelbeRexApplication.instance.isDev() == false) {
            AppsFlyerLib.getInstance().logEvent(activity.applicationContext, "af_purchase", payload)
        }

        listener.onConsumed(skuDetail)
    }

    private fun querySkuDetailsAsync() {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(this.skus)
            .setType(BillingClient.SkuType.INAPP)

        Log.i(LOG_TAG, "querySkuDetailsAsync skus=$skus")
        this.playStoreBillingClient.querySkuDetailsAsync(params.build()) { result, skuDetailsList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.i(LOG_TAG, "skuDetailsList received:")
                // Asserts the list is non-null whenever the response is OK.
                skuDetailsList!!.forEach {
                    Log.i(LOG_TAG, "  ${it.sku}")
                }

                this.skuDetails = skuDetailsList.map { it.sku to it }.toMap()

                val skuPrices = skuDetailsList.map { sd ->
                    val sku = sd.sku.lowercase(Locale.ROOT)
                    // For example, 4990000 micros becomes an amount of 4.99.
                    val amount = sd.priceAmountMicros / 1e6
                    val currency = sd.priceCurrencyCode
                    SkuPrice(sku, amount, currency)
                }
                val serialized = Json.encodeToString(ListSerializer(SkuPrice.serializer()), skuPrices)
                listener.onSkuPrices(serialized)

                // Purchases are queried only after the details are stored, so getPaymentCurrency
                // can find each purchased SKU.
                queryPurchasesAsync()
            } else {
                Log.e(LOG_TAG, result.debugMessage)
            }
        }
    }

    private fun queryPurchasesAsync() {
        Log.i(LOG_TAG, "queryPurchasesAsync run")
        this.playStoreBillingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build()
        ) { result, purchases ->
            Log.i(LOG_TAG, "queryPurchasesAsync result.responseCode=${result.responseCode} count=${purchases.size}")

            this.handlePurchases(purchases)
        }
    }

    private fun connectToPlayBillingService(): Boolean {
        Log.i(LOG_TAG, "connectToPlayBillingService")
        // Returns true when a connection attempt was started and false when the client is already
        // ready; no caller uses the result.
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            return true
        }
        return false
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Log.i(LOG_TAG, "onBillingSetupFinished successfully")
                querySkuDetailsAsync()
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.i(LOG_TAG, billingResult.debugMessage)
            }
            else -> {
                Log.i(LOG_TAG, billingResult.debugMessage)
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.i(LOG_TAG, "onBillingServiceDisconnected")
        // Reconnects right away, and a successful setup then runs the details and purchases
        // queries again.
        connectToPlayBillingService()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Log.i(LOG_TAG, "onPurchasesUpdated responseCode=${billingResult.responseCode} purchases.count=${purchases?.size}")

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Both OK and ITEM_ALREADY_OWNED assert that the purchase list is non-null.
                handlePurchases(purchases!!)
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                handlePurchases(null)
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                handlePurchases(purchases!!)
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                // Reconnects without notifying the listener, so no receipt JSON is sent for this
                // result.
                connectToPlayBillingService()
            }
            else -> {
                handlePurchases(null)
            }
        }
    }

    private fun handlePurchases(purchases: List<Purchase>?) {
        // A null list sends the string "[]" rather than serializing anything.
        purchases?.let {
            val receipts = this.toReceipts(purchases)
            val json = Json.encodeToString(ListSerializer(BankReceipt.serializer()), receipts)
            Log.i(LOG_TAG, "handlePurchases receipts: $json")
            listener.onPurchasesUpdated(json)
        } ?: run {
            Log.i(LOG_TAG, "handlePurchases receipts: null")
            listener.onPurchasesUpdated("[]")
        }
    }

    private fun toReceipts(purchases: List<Purchase>): List<BankReceipt> {
        // Pending or other purchase states are dropped, and each receipt uses only the first SKU
        // of its purchase.
        return purchases.filter { p ->
            p.purchaseState == Purchase.PurchaseState.PURCHASED
        }.map { p ->
            BankReceipt(
                p.skus[0],
                PurchaseInfo("google", p.originalJson, p.signature, getPaymentCurrency(p.skus[0])),
                p.purchaseToken
            )
        }
    }

    private fun getPaymentCurrency(sku: String): PaymentCurrency {
        // getValue throws if the SKU is not in the details map.
        val skuDetail = this.skuDetails.getValue(sku)
        return PaymentCurrency(skuDetail.priceCurrencyCode, getPurePriceString(skuDetail))
    }

    // Formats the micros price as whole units with two decimal digits, e.g. "4.99"
    private fun getPurePriceString(sd: SkuDetails): String {
        // For example, 4990000 gives "4.99", and 1050000 gives "1" plus 50000/10000 = 5, padded to
        // "05", so "1.05".
        return "${sd.priceAmountMicros/1000000}.${(sd.priceAmountMicros%1000000/10000).toString().padStart(2, '0')}"
    }
}
