/*
 * Loads and shows AdMob rewarded ads, trying a list of unit ids picked at construction from the
 * isDev flag and the app's installer. setup initializes the SDK once and calls loadNext. Each
 * failed load moves to the next id, and after the last one the object goes SUSPENDED for
 * SUSPEND_DELAY_SECONDS before starting again from the first. A successful load stores the ad and
 * its network name in curSource and moves to READY. show moves to SHOWING, and finishVideo reports
 * the outcome to the listener and starts the next load; every listener event carries curSource.
 */
package com.pelberex.worldofslots.admob

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.pelberex.worldofslots.videoAd.EVideoAdEvents
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdMobMediatedAd(private val activity: Activity,
                      private val listener: AdMobMediatedAdListener,
                      private val isDev: Boolean) {
    /**
     * Set to null at the start of each load attempt and filled only by onAdLoaded.
     */
    private var rewardedAd: RewardedAd? = null
    private var wasSetup = false
    private var unitIds: Array<String>
    /**
     * Position in unitIds of the current attempt; loadNext increments before use, so -1 means the
     * next attempt uses index 0.
     */
    private var loadingIndex = -1
    /**
     * Network name of the most recently loaded ad, sent with every event; it stays empty until the
     * first load succeeds and is not cleared when a new load starts.
     */
    private var curSource = ""
    private var _state = EAdMobMedStates.NONE

    init {
        Log.i(TAG, "+")
        // The dev list wins whatever the installer is; installer detection only decides between
        // the two production lists.
        unitIds = when {
            isDev -> UNIT_IDS_DEV
            isInstalledFromGooglePlay(activity) -> UNIT_IDS_PROD
            else -> UNIT_IDS_PROD_NOT_GOOGLE_PLAY
        }
        Log.i(TAG, "-")
    }

    /**
     * Fires events only on a real change, and SHOW_STARTED comes before READY_CHANGED; e.g. READY
     * to SHOWING sends both, because prevReady is true, and LOADING to SUSPENDED sends
     * READY_CHANGED even though ready stays false.
     */
    private var state: EAdMobMedStates
        get() = _state
        set(state) {
            if (state != _state) {
                Log.i(TAG, "state: " + _state.name + "->" + state.name)

                val prevReady = _state == EAdMobMedStates.READY
                _state = state
                if (_state == EAdMobMedStates.SHOWING)
                    listener.onEvent(EVideoAdEvents.SHOW_STARTED, curSource)
                if (_state == EAdMobMedStates.READY || prevReady || _state == EAdMobMedStates.SUSPENDED)
                    listener.onEvent(EVideoAdEvents.READY_CHANGED, curSource)
            }
        }

    val ready: Boolean
        get() = state == EAdMobMedStates.READY

    fun setup() {
        // Repeated calls do nothing, so the SDK is initialized and the load cycle started only
        // once.
        if (wasSetup)
            return

        Log.i(TAG, "setup+")
        MobileAds.initialize(activity)

        loadNext()

        wasSetup = true
        Log.i(TAG, "setup-")
    }

    fun show() {
        if (!ready)
            return

        // The callback is attached before showing, so a dismissal or a failure to show both end in
        // finishVideo(false).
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

        // Set before the ad is shown so that ready turns false, a second show call returns early,
        // and finishVideo's SHOWING check can pass.
        state = EAdMobMedStates.SHOWING
        activity.runOnUiThread {
            // The reward path reports SHOW_COMPLETED; a dismissal without a reward reports
            // SHOW_CLOSED through the callback above.
            rewardedAd?.show(activity, OnUserEarnedRewardListener {
                Log.d(TAG, "User earned the reward.")
                finishVideo(true)
            })
        }
    }

    private fun finishVideo(needReward: Boolean) {
        // The reward and the dismissal of one show both arrive here; only the first one counts.
        if (state != EAdMobMedStates.SHOWING)
            return
        if (needReward) {
            listener.onEvent(EVideoAdEvents.SHOW_COMPLETED, curSource)
        } else {
            listener.onEvent(EVideoAdEvents.SHOW_CLOSED, curSource)
        }

        // In production loadingIndex was reset to -1 when this ad loaded, so the reload starts
        // again from the first unit id.
        loadNext()
    }

    // Tries the unit ids in order; after the last one fails, waits and starts over.
    private fun loadNext() {
        loadingIndex++
        Log.i(TAG, "loadNext " + loadingIndex + " / " + unitIds.size)
        if (loadingIndex < unitIds.size) {

            rewardedAd = null
            state = EAdMobMedStates.LOADING

            val adRequest = AdRequest.Builder().build()
            RewardedAd.load(activity, unitIds[loadingIndex], adRequest, object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.i(TAG, "onRewardedAdFailedToLoad(" + adError.code + ")")
                    // The retry is posted to the main looper instead of recursing inside the load
                    // callback, so state changes and listener events happen on the main thread.
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.post { loadNext() }
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    Log.i(TAG, "onRewardedAdLoaded: className=" + ad.responseInfo.mediationAdapterClassName)
                    rewardedAd = ad
                    // Network name: simple adapter class name without the "Adapter" suffix
                    curSource = ad.responseInfo.mediationAdapterClassName!!.split(".").last().replace("Adapter", "")
                    // In dev builds the index is kept, so the load after a show moves on to the
                    // next id; e.g. an ad loaded from index 2 is followed by an attempt at index
                    // 3.
                    if (!isDev)
                        loadingIndex = -1
                    state = EAdMobMedStates.READY
                }
            })

        }
        else {
            // The list is exhausted, e.g. the index reaches 9 with nine production ids; resetting
            // to -1 makes the delayed loadNext start again at index 0.
            loadingIndex = -1
            suspend()
        }
    }

    private fun suspend() {
        state = EAdMobMedStates.SUSPENDED
        // A pause of SUSPEND_DELAY_SECONDS before the list is tried again.
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            // Once the activity is destroyed the delayed retry does nothing and the load cycle
            // ends.
            if (!activity.isDestroyed)
                loadNext()
        }, SUSPEND_DELAY_SECONDS * 1000L)
    }

    fun onPause()
    {

    }

    fun onResume()
    {

    }

    companion object {
        private const val TAG = "AdMobMediatedAd"
        private const val SUSPEND_DELAY_SECONDS = 30
        private val UNIT_IDS_PROD = arrayOf(
            "ca-app-pub-0000000000000000/0000000001",
            "ca-app-pub-0000000000000000/0000000002",
            "ca-app-pub-0000000000000000/0000000003",
            "ca-app-pub-0000000000000000/0000000004",
            "ca-app-pub-0000000000000000/0000000005",
            "ca-app-pub-0000000000000000/0000000006",
            "ca-app-pub-0000000000000000/0000000007",
            "ca-app-pub-0000000000000000/0000000008",
            "ca-app-pub-0000000000000000/0000000009",
        )
        private val UNIT_IDS_PROD_NOT_GOOGLE_PLAY = arrayOf(
            "ca-app-pub-0000000000000000/0000000010",
        )
        private val UNIT_IDS_DEV = arrayOf (
            "ca-app-pub-0000000000000000/0000000011",
            "ca-app-pub-0000000000000000/0000000012",
            "ca-app-pub-0000000000000000/0000000013",
            "ca-app-pub-0000000000000000/0000000014",
            "ca-app-pub-0000000000000000/0000000015",
            "ca-app-pub-0000000000000000/0000000016",
            "ca-app-pub-0000000000000000/0000000017"
        )

        private const val INSTALLER_GOOGLE_PLAY = "com.android.vending"

        /**
         * A null installer or a missing package gives a name that does not match the store
         * package, so the non-Play list is used.
         */
        private fun isInstalledFromGooglePlay(ctx: Context): Boolean {
            return INSTALLER_GOOGLE_PLAY == getInstallerPackageName(ctx)
        }

        private fun getInstallerPackageName(ctx: Context): String? {
            return try {
                val pkgName = ctx.packageName
                val pkgManager = ctx.packageManager
                // API 30 and later read the installer from getInstallSourceInfo; older versions
                // use the deprecated call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val info = pkgManager.getInstallSourceInfo(pkgName)
                    info.installingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    pkgManager.getInstallerPackageName(pkgName)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                ""
            }
        }
    }
}
