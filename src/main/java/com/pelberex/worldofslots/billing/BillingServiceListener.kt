package com.pelberex.worldofslots.billing

import com.android.billingclient.api.SkuDetails

interface BillingServiceListener {
	/** A JSON array of SkuPrice. */
	fun onSkuPrices(prices: String)

	/** A JSON array of BankReceipt, "[]" when nothing was bought. */
	fun onPurchasesUpdated(receipts: String)

	fun onConsumed(skuDetails: SkuDetails)
}
