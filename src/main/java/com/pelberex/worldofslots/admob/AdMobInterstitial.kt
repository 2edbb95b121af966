/*
 * Loads and shows one interstitial at a time, moving through a list of ad unit ids in order. setup
 * must be called once first: it initializes the SDK, registers test devices and requests the unit
 * at loadingIndex. When a load fails, the next unit is tried; once every unit has failed, loading
 * is suspended for SUSPEND_DELAY_SECONDS and then restarts at the first unit. show attaches
 * callbacks that funnel into onShown exactly once per show, and onShown reports the ad's source
 * and starts the next load. The listener hears onReadyChanged whenever state enters or leaves
 * READY, and also from onShown.
 */
package com.pelberex.worldofslots.admob

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import java.io.IOException

internal class AdMobInterstitial(private val activity: Activity, private val listener: AdMobInterstitialListener, private val isDev: Boolean) {
    companion object {
        const val TAG = "AdMobInterstitial"
        /**
         * Converted to milliseconds when scheduling the retry, so 30 gives a 30000 ms delay.
         */
        const val SUSPEND_DELAY_SECONDS = 30
        val UNIT_IDS_PROD = arrayOf("YOUR_ADMOB_INTERSTITIAL_UNIT_ID")
        val UNIT_IDS_DEV = arrayOf("YOUR_ADMOB_INTERSTITIAL_UNIT_ID")
    }

    val ready: Boolean
        get() {
            return state == EAdMobInsterstitialStates.READY
        }

    private var state: EAdMobInsterstitialStates = EAdMobInsterstitialStates.NONE
        set(value) {
            if (value != field) {
                Log.i(TAG, "state: " + field.name + "->" + value.name)
                // Fires only on transitions into or out of READY, for example LOADING to READY or
                // READY to LOADING, but not LOADING to SUSPENDED.
                val onReadyStateChanged = value == EAdMobInsterstitialStates.READY || field == EAdMobInsterstitialStates.READY
                field = value
                if (onReadyStateChanged) {
                    listener.onReadyChanged()
                }
            }
        }
    private var unitIds = if (isDev) UNIT_IDS_DEV else UNIT_IDS_PROD
    /**
     * Position in unitIds of the unit being requested; -1 means the next loadNext starts again at
     * index 0.
     */
    private var loadingIndex: Int = 0
    private var wasSetup = false
    private var interstitialAd: InterstitialAd? = null
    /**
     * Short adapter name of the most recently loaded ad, passed to listener.onEvent after that ad
     * is shown.
     */
    private var curSource: String = ""

    fun setup() {
        // Repeat calls do nothing; the flag is set only after the first load has been requested.
        if (wasSetup) {
            return
        }
        MobileAds.initialize(activity)
        val testDeviceIds = listOf("93088AB9C125530B2128FFAC5EE85F7D", "B3AF6AC3E4AD28AA64E991F4E7158487")
        val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        MobileAds.setRequestConfiguration(configuration)
        loadCurrent()
        wasSetup = true
    }

    @Throws(GooglePlayServicesNotAvailableException::class, GooglePlayServicesRepairableException::class, IOException::class)
    fun show() {
        // The advertising id lookup here is what can raise the declared exceptions, and it runs
        // even when no ad is ready.
        Log.i(TAG, "ready=$ready isDev=$isDev adId=${AdvertisingIdClient.getAdvertisingIdInfo(activity).id}")
        if (!ready) {
            return
        }
        // NOTE: We should get FullScreenContentCallback called assync. And cant
        //       know if any callback was is progress. We suppose only one will be
        //       but just for safety purposes using the flag here
        var wasShow = false
        interstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.i(TAG, "Ad was dismissed.")
                if (!wasShow) {
                    wasShow = true
                    onShown()
                }
            }
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.i(TAG, "Ad failed to show.")
                if (!wasShow) {
                    wasShow = true
                    onShown()
                }
            }
            override fun onAdShowedFullScreenContent() {
                Log.i(TAG, "Ad showed fullscreen content.")
                if (!wasShow) {
                    wasShow = true
                    onShown()
                }
            }

        }
        // The content callback is attached before the show is posted to the UI thread, so no
        // display event is missed.
        activity.runOnUiThread {
            interstitialAd?.show(activity)
        }
    }

    internal
    /**
     * Runs once per show, whether the ad displayed or failed to display, and then starts loading a
     * replacement.
     */
    fun onShown() {
        listener.onEvent(curSource)
        listener.onReadyChanged()
        // A negative index means loading restarts from the first unit
        if (loadingIndex < 0) {
            loadNext()
        } else {
            // In dev builds loadingIndex still points at the unit that just loaded, so that same
            // unit is requested again.
            loadCurrent()
        }
    }

    private fun loadNext() {
        // From -1 this yields 0 and restarts at the first unit; from k it moves on to unit k+1.
        loadingIndex += 1
        loadCurrent()
    }

    private fun loadCurrent() {
        Log.i(TAG, "loadNext " + loadingIndex + " / " + unitIds.size)
        // The previous ad is released before any new request is made.
        interstitialAd = null
        // With a single unit id: index 0 fails, the index becomes 1, which equals the size, and
        // loading suspends.
        if (loadingIndex < unitIds.size) {
            state = EAdMobInsterstitialStates.LOADING
            val adRequest = AdRequest.Builder().build()
            Log.i(TAG, "isTestDevice=" + adRequest.isTestDevice(activity))
            InterstitialAd.load(activity, unitIds[loadingIndex], adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.i(TAG, "InterstitialAd.onAdLoaded: className=" + interstitialAd.responseInfo.mediationAdapterClassName)
                    this@AdMobInterstitial.interstitialAd = interstitialAd
                    // An adapter class name such as a.b.SomeAdapter becomes "Some"; the !! throws
                    // if the response reports no adapter class name.
                    curSource = interstitialAd.responseInfo.mediationAdapterClassName?.split(".")?.last()?.replace("Adapter", "")!!
                    if (!isDev) {
                        // Production builds restart at the first unit after every successful show.
                        loadingIndex = -1
                    }
                    state = EAdMobInsterstitialStates.READY
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.i(TAG, "InterstitialAd.onAdFailedToLoad(" + adError.code + ": " + adError.message + ")")
                    // The next attempt is posted to the main looper instead of being run directly
                    // inside the load callback.
                    val mainHandler = Handler(Looper.getMainLooper())
                    val myRunnable = Runnable {
                        loadNext()
                    }
                    mainHandler.post(myRunnable)
                }
            })
        } else {
            // Set to -1 so that loadNext after the delay begins again at unit 0.
            loadingIndex = -1
            suspend()
        }
    }

    private fun suspend() {
        state = EAdMobInsterstitialStates.SUSPENDED
        val mainHandler = Handler(Looper.getMainLooper())
        val loadNextRunnable = Runnable {
            // When the activity is already destroyed, no retry happens and state stays SUSPENDED.
            if (!activity.isDestroyed)
                loadNext()
        }
        mainHandler.postDelayed(loadNextRunnable, (SUSPEND_DELAY_SECONDS * 1000).toLong())
    }
}
