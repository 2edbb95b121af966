/*
 * Receives mediated AdMob ad events along with the network that served each one.
 */
package com.pelberex.worldofslots.admob

import com.pelberex.worldofslots.videoAd.EVideoAdEvents

interface AdMobMediatedAdListener {
    fun onEvent(type: EVideoAdEvents, source: String)
}
