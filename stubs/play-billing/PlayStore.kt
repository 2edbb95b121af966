// Stand-in for the Play Store's side of billing, for the Play Billing stand-in: its product list
// and the purchases that this user owns until they are consumed. The store answers unpaid; only a
// test sets paid.
package com.android.billingclient.api

import android.content.Context

object PlayStore {
    var paid = false

    val products = listOf(
        SkuDetails("coins_100", 990_000, "USD"),
        SkuDetails("coins_500", 4_990_000, "USD"),
        SkuDetails("coins_1200", 9_990_000, "USD")
    )

    internal fun owned(context: Context): List<Purchase> =
        prefs(context).getStringSet("owned", emptySet())!!.map { Purchase(it, "") }

    internal fun setOwned(context: Context, owned: List<Purchase>) {
        prefs(context).edit().putStringSet("owned", owned.map { it.originalJson }.toSet()).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences("play_store", Context.MODE_PRIVATE)
}
