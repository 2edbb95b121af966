/*
 * Serializable currency code and formatted price string attached to receipts.
 */
package com.pelberex.worldofslots.billing

import kotlinx.serialization.Serializable

@Serializable
data class PaymentCurrency(val currency: String, val amount: String)
