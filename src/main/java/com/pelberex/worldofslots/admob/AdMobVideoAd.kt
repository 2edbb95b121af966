/*
 * Keeps one AdMob rewarded ad loaded from a single fixed unit id and shows it on request. The
 * constructor initializes the SDK, and setup starts reload, which clears the ad and moves to
 * LOADING. A successful load moves to READY; a failure moves to SUSPENDED and retries after
 * SUSPEND_DELAY_SECONDS. show moves to SHOWING, and finishVideo reports a reward or a close and
 * then reloads.
 */
package com.pelberex.worldofslots.admob

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.pelberex.worldofslots.videoAd.EVideoAdEvents
import com.pelberex.worldofslots.videoAd.VideoAdListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdMobVideoAd(private val activity: Activity,
                   placementID: String,
                   private val listener: VideoAdListener) {
    private var rewardedAd: RewardedAd? = null
    private var _state = EAdMobStates.NONE

    init {
        MobileAds.initialize(activity)
    }

    /**
     * Because of the else-if, READY to SHOWING sends only SHOW_STARTED, and entering SUSPENDED
     * from LOADING sends nothing since the ad was not ready before.
     */
    private var state: EAdMobStates
        get() = _state
        set(state) {
            if (state != _state) {
                Log.i(TAG, "state: " + _state.name + "->" + state.name)

                val prevReady = _state == EAdMobStates.READY
                _state = state
                if (_state == EAdMobStates.SHOWING)
                    listener.onEvent(EVideoAdEvents.SHOW_STARTED)
                else if (_state == EAdMobStates.READY || prevReady)
                    listener.onEvent(EVideoAdEvents.READY_CHANGED)
            }
        }

    val ready: Boolean
        get() = state == EAdMobStates.READY

    /**
     * There is no guard here, so each call starts another load and clears any ad already loaded.
     */
    fun setup() {
        reload()
    }

    fun show() {
        if (!ready)
            return

        rewardedAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.i(TAG, "Ad was dismissed.")
                finishVideo(false)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when ad fails to show.
                Log.i(TAG, "Ad failed to show.")
                finishVideo(false)
            }

            override fun onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.i(TAG, "Ad showed fullscreen content.")
            }
        }

        // Set before the ad is shown so that ready turns false and finishVideo accepts the first
        // callback for this show.
        state = EAdMobStates.SHOWING
        activity.runOnUiThread {
            rewardedAd?.show(activity, OnUserEarnedRewardListener {
                Log.d(TAG, "User earned the reward.")
                finishVideo(true)
            })
        }
    }

    private fun finishVideo(needReward: Boolean) {
        // The reward and the dismissal of one show both arrive here; only the first one counts.
        if (state != EAdMobStates.SHOWING)
            return
        if (needReward) {
            listener.onEvent(EVideoAdEvents.SHOW_COMPLETED)
        } else {
            listener.onEvent(EVideoAdEvents.SHOW_CLOSED)
        }

        // The next ad is requested right after the outcome is reported, so ready stays false until
        // that load finishes.
        reload()
    }

    private fun reload() {
        rewardedAd = null
        state = EAdMobStates.LOADING

        val adLoadCallback = object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.i(TAG, "onRewardedAdFailedToLoad(" + adError.code + ")")
                // Suspending is posted to the main looper so the state change and any listener
                // event happen on the main thread.
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post { suspend() }
            }

            override fun onAdLoaded(ad: RewardedAd) {
                Log.i(TAG, "onRewardedAdLoaded")
                rewardedAd = ad
                state = EAdMobStates.READY
            }
        }
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(activity, "ca-app-pub-0000000000000000/0000000001", adRequest, adLoadCallback)
    }

    private fun suspend() {
        state = EAdMobStates.SUSPENDED
        // A wait of SUSPEND_DELAY_SECONDS before the next reload.
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            // If the activity is destroyed, no further reload is tried and the object stays
            // SUSPENDED.
            if (!activity.isDestroyed)
                reload()
        }, SUSPEND_DELAY_SECONDS * 1000L)
    }

    companion object {
        const val TAG = "AdMobVideoAd"
        const val SUSPEND_DELAY_SECONDS = 30
    }
}
