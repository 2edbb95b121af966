/*
 * Receives each video ad event, as AdMobVideoAd reports them in AdsTest.
 */
package com.pelberex.worldofslots.videoAd

interface VideoAdListener {
    fun onEvent(type: EVideoAdEvents)
}
