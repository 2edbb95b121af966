/*
 * Serializable record that pairs a purchase's name and info with a hash.
 */
package com.pelberex.worldofslots.billing

import kotlinx.serialization.Serializable

@Serializable
public data class BankReceipt(
	val name: String,
	val info: PurchaseInfo,
	val hash: String
)
