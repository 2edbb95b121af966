/*
 * Adapts a myTarget InterstitialAd to AdUnit: it supplies the load and show actions and maps the
 * ad's load, no-ad and dismiss callbacks onto AdUnit's onAdLoaded, onAdFailedToLoad and onShown,
 * while clicks and displays are only logged.
 */
package com.pelberex.worldofslots.myTarget

import android.content.Context
import android.util.Log
import com.pelberex.worldofslots.ads.AdListener
import com.pelberex.worldofslots.ads.AdUnit
import com.my.target.ads.InterstitialAd
import com.my.target.common.models.IAdLoadingError

/**
 * Interstitial ad unit: a dismissed interstitial ends in onShown().
 */
class MyTargetInterstitial(private val context: Context, listener: AdListener) :
    AdUnit(TAG, SUSPEND_DELAY_SECONDS, listener) {
    private var ad: InterstitialAd

    /**
     * A fresh InterstitialAd with its own listener is built on every reload, before super.reload
     * runs, so any load that the base starts from there uses the new object.
     */
    override fun reload() {
        ad = InterstitialAd(SLOT_ID, context)
        ad.setListener(object : InterstitialAd.InterstitialAdListener {
            override fun onLoad(interstitialAd: InterstitialAd) {
                onAdLoaded()
            }

            override fun onNoAd(error: IAdLoadingError, interstitialAd: InterstitialAd) {
                onAdFailedToLoad(error)
            }

            override fun onClick(interstitialAd: InterstitialAd) {
                Log.i(TAG, "onClick")
            }

            override fun onDisplay(interstitialAd: InterstitialAd) {
                Log.i(TAG, "onDisplay")
            }

            override fun onDismiss(interstitialAd: InterstitialAd) {
                Log.i(TAG, "onDismiss")
                onShown()
            }
        })
        super.reload()
    }

    /**
     * Expects the error that onNoAd handed to onAdFailedToLoad; an error of any other type throws
     * ClassCastException here.
     */
    override fun onAdFailedToLoadDescription(loadingError: Any): String {
        return (loadingError as IAdLoadingError).message
    }

    override fun executeAdLoad() {
        ad.load()
    }

    override fun executeAdShow() {
        ad.show()
    }

    companion object {
        const val TAG = "MyTargetInterstitial"
        // A placeholder: the first commit names no interstitial slot.
        const val SLOT_ID = 1429752
        const val SUSPEND_DELAY_SECONDS = 30
    }

    /**
     * ad has no initializer, so Kotlin needs it assigned here; reload then replaces it with the
     * instance that is actually used.
     */
    init {
        ad = InterstitialAd(SLOT_ID, context)
        reload()
    }
}
