/*
 * Starts the Audience Network ads SDK only when it is not already initialized, optionally turning
 * on its debugger first. A new helper instance is registered as the init listener and logs the
 * result message.
 */
package com.pelberex.worldofslots.utils

import android.content.Context
import android.util.Log
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds

internal class AudienceNetworkInitializeHelper : AudienceNetworkAds.InitListener {
    companion object {
        internal fun initialize(context: Context, debug: Boolean = false) {
            if (!AudienceNetworkAds.isInitialized(context)) {
                if (debug) AdSettings.turnOnSDKDebugger(context)
                AudienceNetworkAds.buildInitSettings(context)
                    .withInitListener(AudienceNetworkInitializeHelper())
                    .initialize()
            }
        }
    }

    override fun onInitialized(result: AudienceNetworkAds.InitResult) {
        Log.d("FBAudienceNetwork", result.message)
    }
}
