// Stand-in for the AppsFlyer SDK (com.appsflyer), which is not rebuilt here: only the members that
// the app calls. start() reports this install's conversion data, organic and whether this is its
// first launch, to the listener given to init(), on the main looper; events are only logged.
package com.appsflyer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(map: Map<String, Any>)
    fun onConversionDataFail(error: String)
    fun onAppOpenAttribution(map: Map<String, String>)
    fun onAttributionFailure(error: String)
}

class AppsFlyerLib private constructor() {
    private var listener: AppsFlyerConversionListener? = null

    fun init(devKey: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        this.listener = listener
        return this
    }

    fun start(context: Context) {
        val prefs = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE)
        val firstLaunch = !prefs.getBoolean("launched", false)
        prefs.edit().putBoolean("launched", true).apply()
        val data = mapOf<String, Any>("af_status" to "Organic", "is_first_launch" to firstLaunch)
        Handler(Looper.getMainLooper()).post { listener?.onConversionDataSuccess(data) }
    }

    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any>) {
        Log.i("AppsFlyerLib", "logEvent $eventName $eventValues")
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance() = instance
    }
}
