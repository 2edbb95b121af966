// Stand-in for the Google Mobile Ads SDK's rewarded format (com.google.android.gms.ads.rewarded):
// only the members that the app calls.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.ResponseInfo

class RewardedAd private constructor() {
    val responseInfo = ResponseInfo.ADMOB
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * This stub grants the reward and dismisses with no viewing; in the real SDK the reward
     * follows the user watching the ad.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) =
        MobileAds.show(fullScreenContentCallback, listener::onUserEarnedReward)

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            MobileAds.load(adUnitId, RewardedAd(), callback::onAdLoaded, callback::onAdFailedToLoad)
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
