package com.pelberex.worldofslots.billing

import kotlinx.serialization.Serializable

/**
 * The store's own record of a purchase, as BankReceipt carries it.
 */
@Serializable
data class PurchaseInfo(
	val store: String,
	val originalJson: String,
	val signature: String,
	val payment: PaymentCurrency
)
