// Stand-in for Facebook Audience Network (com.facebook.ads), which is not rebuilt here: only the
// members that the app calls. Initialising succeeds once per process, answered on the main looper.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

object AudienceNetworkAds {
    private var initialized = false

    fun isInitialized(context: Context) = initialized

    fun buildInitSettings(context: Context) = InitSettingsBuilder()

    class InitSettingsBuilder {
        private var listener: InitListener? = null

        fun withInitListener(listener: InitListener) = apply { this.listener = listener }

        fun initialize() {
            initialized = true
            Handler(Looper.getMainLooper()).post { listener?.onInitialized(InitResult("Initialized")) }
        }
    }

    interface InitListener {
        fun onInitialized(result: InitResult)
    }

    class InitResult(val message: String)
}

object AdSettings {
    fun turnOnSDKDebugger(context: Context) {
        Log.i("AdSettings", "SDK debugger on for ${context.packageName}")
    }
}
