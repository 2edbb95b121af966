// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not rebuilt here:
// only the members that the app calls, answering on the main looper from the call's own input.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

object MobileAds {
    fun initialize(context: Context) {
        Log.i("MobileAds", "initialize ${context.packageName}")
    }

    fun setRequestConfiguration(configuration: RequestConfiguration) {
        Log.i("MobileAds", "test devices ${configuration.testDeviceIds}")
    }

    /** Loads answer later, on the main looper: a non-empty unit id fills, an empty one fails. */
    internal fun <T> load(adUnitId: String, ad: T, onLoaded: (T) -> Unit, onFailed: (LoadAdError) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            if (adUnitId.isNotEmpty()) onLoaded(ad) else onFailed(LoadAdError(1, "Invalid ad unit id: empty"))
        }
    }

    /** Shows an ad: shown, then (rewarded) the reward, then dismissed, each on the main looper. */
    internal fun show(callback: FullScreenContentCallback?, onReward: (() -> Unit)?) {
        Handler(Looper.getMainLooper()).post {
            callback?.onAdShowedFullScreenContent()
            onReward?.invoke()
            callback?.onAdDismissedFullScreenContent()
        }
    }
}

class RequestConfiguration(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds = emptyList<String>()

        fun setTestDeviceIds(ids: List<String>) = apply { testDeviceIds = ids }

        fun build() = RequestConfiguration(testDeviceIds)
    }
}

class AdRequest private constructor() {
    /** This host is no registered test device. */
    fun isTestDevice(context: Context) = false

    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

/** The network that served an ad, named by its mediation adapter class. */
class ResponseInfo(val mediationAdapterClassName: String?) {
    internal companion object {
        /** Every ad here is served by the AdMob network itself. */
        val ADMOB = ResponseInfo("com.google.ads.mediation.admob.AdMobAdapter")
    }
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}

    open fun onAdShowedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward()
}
