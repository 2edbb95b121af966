// Stand-in for the Google Mobile Ads SDK's interstitial format
// (com.google.android.gms.ads.interstitial): only the members that the app calls.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.ResponseInfo

class InterstitialAd private constructor() {
    val responseInfo = ResponseInfo.ADMOB
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * This stub ignores the activity and reports shown, then dismissed, at once; the real SDK
     * waits for the user to close the ad.
     */
    fun show(activity: Activity) = MobileAds.show(fullScreenContentCallback, null)

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            MobileAds.load(adUnitId, InterstitialAd(), callback::onAdLoaded, callback::onAdFailedToLoad)
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
