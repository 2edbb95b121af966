// Stand-in for the myTarget SDK (com.my.target), which is not rebuilt here: only the members that
// the app calls, answering on the main looper from the call's own input. A load fills for a slot
// id above 0 and fails for any other; showing an ad displays it, grants a rewarded ad's reward,
// then dismisses it.
package com.my.target.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.my.target.common.models.IAdLoadingError

class Reward(val type: String)

class RewardedAd(private val slotId: Int, private val context: Context) {
    private var listener: RewardedAdListener? = null

    fun setListener(listener: RewardedAdListener) {
        this.listener = listener
    }

    fun load() = post {
        if (slotId > 0) listener?.onLoad(this) else listener?.onNoAd(NoAd(slotId), this)
    }

    fun show() = post {
        listener?.onDisplay(this)
        listener?.onReward(Reward("default"), this)
        listener?.onDismiss(this)
    }

    interface RewardedAdListener {
        fun onLoad(rewardedAd: RewardedAd)
        fun onNoAd(error: IAdLoadingError, rewardedAd: RewardedAd)
        fun onClick(rewardedAd: RewardedAd)
        fun onDisplay(rewardedAd: RewardedAd)
        fun onDismiss(rewardedAd: RewardedAd)
        fun onReward(reward: Reward, rewardedAd: RewardedAd)
    }
}

class InterstitialAd(private val slotId: Int, private val context: Context) {
    private var listener: InterstitialAdListener? = null

    fun setListener(listener: InterstitialAdListener) {
        this.listener = listener
    }

    fun load() = post {
        if (slotId > 0) listener?.onLoad(this) else listener?.onNoAd(NoAd(slotId), this)
    }

    fun show() = post {
        listener?.onDisplay(this)
        listener?.onDismiss(this)
    }

    interface InterstitialAdListener {
        fun onLoad(interstitialAd: InterstitialAd)
        fun onNoAd(error: IAdLoadingError, interstitialAd: InterstitialAd)
        fun onClick(interstitialAd: InterstitialAd)
        fun onDisplay(interstitialAd: InterstitialAd)
        fun onDismiss(interstitialAd: InterstitialAd)
    }
}

private class NoAd(slotId: Int) : IAdLoadingError {
    override val message = "No ad for slot $slotId"
}

private fun post(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
