/*
 * Wraps a myTarget rewarded ad in the AdUnit cycle. reload creates a fresh RewardedAd and attaches
 * a listener that reports load success or failure back through onAdLoaded and onAdFailedToLoad.
 * The listener ends the video through finishVideo with false on dismiss and true on reward, and
 * reload then calls super.reload. executeAdLoad and executeAdShow act on whichever instance the
 * latest reload created.
 */
package com.pelberex.worldofslots.myTarget

import android.content.Context
import android.util.Log
import com.pelberex.worldofslots.ads.AdListener
import com.pelberex.worldofslots.ads.AdUnit
import com.my.target.ads.Reward
import com.my.target.ads.RewardedAd
import com.my.target.common.models.IAdLoadingError

class MyTargetRewarded(private val context: Context, listener: AdListener) :
    AdUnit(TAG, SUSPEND_DELAY_SECONDS, listener) {
    private var ad: RewardedAd
    override fun reload() {
        ad = RewardedAd(SLOT_ID, context)
        ad.setListener(object : RewardedAd.RewardedAdListener {
            override fun onLoad(rewardedAd: RewardedAd) {
                onAdLoaded()
            }

            override fun onNoAd(error: IAdLoadingError, rewardedAd: RewardedAd) {
                onAdFailedToLoad(error)
            }

            override fun onClick(rewardedAd: RewardedAd) {
                Log.i(TAG, "onClick")
            }

            override fun onDisplay(rewardedAd: RewardedAd) {
                Log.i(TAG, "onDisplay")
            }

            override fun onDismiss(rewardedAd: RewardedAd) {
                Log.i(TAG, "onDismiss")
                finishVideo(false)
            }

            override fun onReward(reward: Reward, rewardedAd: RewardedAd) {
                Log.i(TAG, "onRewarded type=" + reward.type)
                finishVideo(true)
            }
        })
        super.reload()
    }

    override fun onAdFailedToLoadDescription(loadingError: Any): String {
        // The cast holds because onNoAd passes its IAdLoadingError here; any other type throws
        // ClassCastException.
        return (loadingError as IAdLoadingError).message
    }

    override fun executeAdLoad() {
        ad.load()
    }

    override fun executeAdShow() {
        ad.show()
    }

    companion object {
        const val TAG = "MyTargetRewarded"
        const val SLOT_ID = 1429751
        const val PROVIDER_ID = "MyTarget"
        const val SUSPEND_DELAY_SECONDS = 30
    }

    init {
        // ad has no initializer, so it must be assigned before reload runs; reload then replaces
        // this instance with a new one.
        ad = RewardedAd(SLOT_ID, context)
        reload()
    }
}
