package com.pelberex.worldofslots

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Records every URL that the app loads into the WebView: the game page, then each page callback. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val loaded = mutableListOf<String>()

    @Implementation
    override fun loadUrl(url: String) {
        loaded += url
        super.loadUrl(url)
    }
}

/** The app started as Android starts it, seen from its page: the bridge it calls and what it hears. */
class Page {
    val controller = Robolectric.buildActivity(MainActivity::class.java, PelbeRexApplication.getLaunchIntent()).setup()
    val activity: MainActivity = controller.get()
    val webView: WebView = activity.findViewById(R.id.webView)
    val bridge = shadowOf(webView).getJavascriptInterface("webViewBridge") as MainActivity.Bridge

    /** Runs what is due on the main looper; answers the page callbacks heard since the last call. */
    fun heard(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        val loaded = Shadow.extract<RecordingWebView>(webView).loaded
        return loaded.filter { it.startsWith(CALLBACK) }.map { it.removePrefix(CALLBACK) }.also { loaded.clear() }
    }

    /** Plays the screen that the app started for result: hands its answer back to the activity. */
    fun answer(data: Intent, resultCode: Int = Activity.RESULT_OK): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        return started.intent
    }

    companion object {
        const val CALLBACK = "javascript: window.webViewBridgeCallbacks."
    }
}
