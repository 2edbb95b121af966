// Stand-in for Google Play Billing's parameters and records (com.android.billingclient.api): only
// the members that the app calls.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * SkuDetails is built straight from id, micros price and currency, not from the store's JSON.
 */
class SkuDetails(val sku: String, val priceAmountMicros: Long, val priceCurrencyCode: String)

/** A purchase as the store records it: its JSON and the store's signature. */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val skus = listOf(json.getString("productId"))
    val purchaseToken: String = json.getString("purchaseToken")
    /**
     * Every nonzero state reads as PENDING here; the real library gives PENDING only for state 4.
     */
    val purchaseState = if (json.getInt("purchaseState") == 0) PurchaseState.PURCHASED else PurchaseState.PENDING

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(skuDetails!!)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class ConsumeParams(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams(val productType: String) {
    class Builder {
        private var productType = ""

        fun setProductType(productType: String) = apply { this.productType = productType }

        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class SkuDetailsParams(val skus: List<String>, val type: String) {
    class Builder {
        private var skus = emptyList<String>()
        private var type = ""

        fun setSkusList(skus: List<String>) = apply { this.skus = skus }

        fun setType(type: String) = apply { this.type = type }

        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
