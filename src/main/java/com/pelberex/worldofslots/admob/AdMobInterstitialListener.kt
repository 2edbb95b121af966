package com.pelberex.worldofslots.admob

interface AdMobInterstitialListener {
    fun onReadyChanged()

    /**
     * An interstitial was shown; source is the network that served it.
     */
    fun onEvent(source: String)
}
