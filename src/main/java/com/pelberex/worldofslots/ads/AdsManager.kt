/*
 * Connects a rewarded and an interstitial MyTarget ad unit to a WebView page by turning their
 * listener events into JavaScript calls on window.webViewBridgeCallbacks. Each query and show
 * method acts only when the provider id is exactly "MyTarget"; otherwise it returns false or does
 * nothing.
 */
package com.pelberex.worldofslots.ads

import android.content.Context
import android.util.Log
import android.webkit.WebView
import com.pelberex.worldofslots.myTarget.MyTargetInterstitial
import com.pelberex.worldofslots.myTarget.MyTargetRewarded
import com.pelberex.worldofslots.videoAd.EVideoAdEvents

class AdsManager(context: Context, private val webView: WebView) {
	private val TAG = "AdsManager"

	private val myTargetInterstitial = MyTargetInterstitial(context, object : AdListener {
		override fun onFinish() {
			callBridge(webView, "onAdsInterstitialFinished('MyTarget', true)")
		}

		override fun onEvent(type: EVideoAdEvents) {
			issueAdsEventWithSource("MyTarget", type, "MyTarget")
		}
	})

	private val myTargetRewarded = MyTargetRewarded(context, object : AdListener {
		override fun onEvent(type: EVideoAdEvents) {
			issueAdsEventWithSource("MyTarget", type, "MyTarget")
		}

		override fun onFinish() {

		}
	})

	fun adsIsProviderReady(id: String): Boolean {
		if (id == "MyTarget") {
			return this.myTargetRewarded.ready
		}
		return false
	}

	fun adsShow(id: String) {
		if (id == "MyTarget") {
			myTargetRewarded.show()
		}
	}

	fun adsInterstitialIsReady(id: String): Boolean {
		if (id == "MyTarget") {
			return this.myTargetInterstitial.ready
		}
		return false
	}

	fun adsInterstitialShow(id: String) {
		if (id == "MyTarget") {
			myTargetInterstitial.show()
		}
	}

	fun issueAdsEventWithSource(providerId: String, type: EVideoAdEvents, source: String) {
		Log.i(TAG, "issueAdsEventWithSource('$providerId', '$type')");

		// SHOW_COMPLETED and SHOW_CLOSED both become a SHOW_FINISHED call whose JSON result is
		// true or false. Every other event is passed on by its enum name with no payload.
		when (type) {
			EVideoAdEvents.SHOW_COMPLETED -> {
				callBridge(webView, "onAdsEvent('$providerId', 'SHOW_FINISHED', {\"result\":true,\"source\":\"$source\"})")
			}
			EVideoAdEvents.SHOW_CLOSED -> {
				callBridge(webView, "onAdsEvent('$providerId', 'SHOW_FINISHED', {\"result\":false,\"source\":\"$source\"})")
			}
			else -> {
				callBridge(webView, "onAdsEvent('$providerId', '${type.name}')")
			}
		}
	}

	fun callBridge(view: WebView, body: String): Boolean {
		return this.callJs(view, "window.webViewBridgeCallbacks.$body")
	}

	/**
	 * The script is posted to the view's thread, so the returned Boolean only says whether the
	 * post was queued, not whether the script ran.
	 */
	private fun callJs(view: WebView, js: String): Boolean {
		return view.post {
			view.loadUrl("javascript: $js")
		}
	}

	fun adsGetSupportedProviders(): String {
		return "MyTarget";
	}
}
