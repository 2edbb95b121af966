/*
 * Keeps a process-wide reference to the running application and starts the ad and attribution SDKs
 * when the process starts. Attribution starts only when the is_dev_build string resource is not
 * "true". Its callbacks cache each result in the companion fields and then forward it to
 * afListerner. Setting afListerner replays whatever is already cached, so a listener attached
 * after data arrived still receives it. instance and getLaunchIntent both throw until onCreate has
 * stored the application.
 */
package com.pelberex.worldofslots

import android.app.Application
import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.pelberex.worldofslots.utils.AudienceNetworkInitializeHelper

class PelbeRexApplication : Application() {
    /**
     * The resource is compared literally, so any value other than exactly "true" (including
     * "True") counts as a production build.
     */
    fun isDev(): Boolean {
        return getString(R.string.is_dev_build) == "true"
    }

    override fun onCreate() {
        Log.i(TAG, "onCreate")
        // Stored before anything else so that instance works for the SDK setup below and for every
        // later caller.
        instanceVar = this
        super.onCreate()
        // In dev builds no attribution callbacks ever arrive, so both cached maps stay null and
        // afListerner never receives data.
        if (!isDev()) {
            initAppsFlyer()
        }
        initAudienceNetwork()
    }

    private fun initAppsFlyer() {
        Log.i(TAG, "initAppsFlyer")
        val conversionDataListener = object : AppsFlyerConversionListener {
            @JavascriptInterface
            override fun onConversionDataSuccess(map: Map<String, Any>) {
                Log.i(TAG, "onInstallConversionDataLoaded")
                // Cached before forwarding so that a listener assigned later still gets this map
                // through the setter's replay.
                afonConversionDataSuccessParam = map
                afListerner?.onConversionDataSuccess(map)
            }

            @JavascriptInterface
            override fun onConversionDataFail(error: String) {
                Log.e(TAG, "onInstallConversionFailure error=$error")
            }

            @JavascriptInterface
            override fun onAppOpenAttribution(map: Map<String, String>) {
                Log.i(TAG, "onAppOpenAttribution")
                afonAppOpenAttributionParam = map
                afListerner?.onAppOpenAttribution(map)
            }

            @JavascriptInterface
            override fun onAttributionFailure(error: String) {
                Log.e(TAG, "onAttributionFailure error=$error")
            }
        }
        // The listener must be registered through init before start begins attribution.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener, applicationContext)
        AppsFlyerLib.getInstance().start(this)
    }

    private fun initAudienceNetwork() {
        AudienceNetworkInitializeHelper.initialize(this, isDev())
    }

    companion object {
        private const val TAG = "PelbeRexApplication"
        private const val AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"
        private var instanceVar: PelbeRexApplication? = null
        val instance: PelbeRexApplication
            get() = instanceVar
                ?: throw IllegalStateException("Application not initialized")
        // Data that arrived before a listener was set is replayed to it on assignment
        var afListerner: AppsFlyerConversionListener? = null
            set(value) {
                field = value
                // The replay runs on every assignment, so setting a listener twice delivers the
                // cached maps twice; assigning null replays nothing.
                afonConversionDataSuccessParam?.let { value?.onConversionDataSuccess(it) }
                afonAppOpenAttributionParam?.let {
                    value?.onAppOpenAttribution(it)
                }
            }
        internal var afonConversionDataSuccessParam: Map<String, Any>? = null
        internal var afonAppOpenAttributionParam: Map<String, String>? = null

        /**
         * Throws when called before onCreate, through instance, or when the package manager
         * returns no launch intent for this package.
         */
        fun getLaunchIntent(): Intent
        { with (instance) {
            packageManager.getLaunchIntentForPackage(packageName).let {
                if (it != null) {
                    return it
                } else {
                    throw IllegalStateException("Launch intent is null.")
                }
            }
        }}
    }
}
