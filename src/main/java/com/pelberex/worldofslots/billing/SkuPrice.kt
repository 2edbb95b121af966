/*
 * One priced product as it is sent to the page, e.g. coins_100 at 0.99 USD.
 */
package com.pelberex.worldofslots.billing

import kotlinx.serialization.Serializable

@Serializable
data class SkuPrice(val sku: String, val amount: Double, val currency: String)
