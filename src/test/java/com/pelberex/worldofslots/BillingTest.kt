/*
 * Exercises billing through the bridge, with PlayStore's paid flag deciding whether a purchase
 * goes through. One test follows a SKU from its price to a receipt, then a re-init that answers
 * the owned receipt, a consume and a second consume. The other tests cover unpaid and unknown SKUs
 * and updated SKU lists. Callbacks carry JSON inside a JSON string, so argument() unquotes once
 * before the content is parsed.
 */
package com.pelberex.worldofslots

import com.android.billingclient.api.PlayStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val page = Page().apply { heard() }
    private val bridge = page.bridge

    @After
    fun unpaid() {
        // paid is static on PlayStore, so it is reset after each test to keep it from leaking into
        // the next one.
        PlayStore.paid = false
    }

    /** The text that a callback heard, its one argument decoded. */
    private fun argument(call: String) = JSONArray("[" + call.substringAfter("(").removeSuffix(")") + "]").getString(0)

    @Test
    fun paidPurchaseIsOwnedUntilConsumed() {
        PlayStore.paid = true // a test alone pays
        bridge.billingInit("[\"COINS_500\"]")
        // COINS_500 comes back priced as coins_500, followed by an empty receipt list because
        // nothing is owned yet.
        assertEquals(listOf("onSkuPrices(\"[{\\\"sku\\\":\\\"coins_500\\\",\\\"amount\\\":4.99,\\\"currency\\\":\\\"USD\\\"}]\")",
            "onPurchasesUpdated(\"[]\")"), page.heard())

        // The mixed-case id still buys coins_500.
        bridge.billingPurchase("Coins_500")
        val receipt = JSONArray(argument(page.heard().single())).getJSONObject(0)
        assertEquals("coins_500", receipt.getString("name"))
        val info = receipt.getJSONObject("info")
        assertEquals("google", info.getString("store"))
        // The receipt's hash is the purchaseToken inside the store's original JSON.
        assertEquals(receipt.getString("hash"), JSONObject(info.getString("originalJson")).getString("purchaseToken"))
        // The paid amount is the text "4.99" here, while the price list gives the number 4.99.
        assertEquals("{\"currency\":\"USD\",\"amount\":\"4.99\"}", info.getJSONObject("payment").toString())

        bridge.billingInit("[\"coins_500\"]") // a new connection answers what is owned
        assertEquals(receipt.toString(), JSONArray(argument(page.heard().last())).getJSONObject(0).toString())

        bridge.billingConsume("coins_500", receipt.getString("hash"))
        assertEquals(listOf("onConsumed(\"coins_500\")"), page.heard())
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerLib").any { it.msg.startsWith("logEvent af_purchase") })

        bridge.billingConsume("coins_500", receipt.getString("hash")) // no longer owned
        assertEquals(emptyList<String>(), page.heard())
    }

    @Test
    fun unpaidAndUnknownPurchasesAnswerNoReceipts() {
        bridge.billingInit("[\"coins_100\"]")
        page.heard()
        bridge.billingPurchase("coins_100")
        bridge.billingPurchase("no_such_sku")
        // Each failed purchase, unpaid or unknown, answers its own empty receipt list.
        assertEquals(listOf("onPurchasesUpdated(\"[]\")", "onPurchasesUpdated(\"[]\")"), page.heard())
    }

    @Test
    fun updatedSkusAnswerTheirPricesInLowerCase() {
        bridge.billingInit("[]")
        page.heard()
        bridge.billingUpdateSkus("[\"COINS_1200\", \"coins_100\", \"unknown\"]")
        // Only the first callback is read.
        val prices = JSONArray(argument(page.heard().first()))
        // coins_100 comes before coins_1200 even though they were asked for in the other order,
        // and the unknown id is dropped.
        assertEquals("[{\"sku\":\"coins_100\",\"amount\":0.99,\"currency\":\"USD\"},{\"sku\":\"coins_1200\",\"amount\":9.99,\"currency\":\"USD\"}]",
            prices.toString())
    }
}
