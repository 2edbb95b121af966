// Stand-in for the Facebook SDK's app events (com.facebook.appevents): only the members that the
// app calls. Each event is written to the log, not sent.
package com.facebook.appevents

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.math.BigDecimal
import java.util.Currency

class AppEventsLogger private constructor() {
    fun logEvent(eventName: String) = logEvent(eventName, null)

    fun logEvent(eventName: String, parameters: Bundle?) {
        Log.i(TAG, "logEvent $eventName ${parameters?.keySet()?.associateWith { parameters.get(it) }.orEmpty()}")
    }

    fun logPurchase(purchaseAmount: BigDecimal, currency: Currency, parameters: Bundle) {
        parameters.putString("fb_currency", currency.currencyCode)
        parameters.putDouble("_valueToSum", purchaseAmount.toDouble())
        logEvent("fb_mobile_purchase", parameters)
    }

    companion object {
        private const val TAG = "AppEventsLogger"

        fun newLogger(context: Context) = AppEventsLogger()
    }
}
