/*
 * Hosts the game page in a full-screen WebView and links it to ads, billing, Facebook, OK and VK
 * sign-in, notifications, the install referrer and AppsFlyer attribution. onCreate builds the ad
 * units and social managers with listeners that forward their answers to toPage, registers Bridge,
 * loads the page URL and then sets the AppsFlyer listener. The page's calls arrive on Bridge
 * methods, and each is routed to one service; answers come back later through toPage, which writes
 * a JavaScript call and passes it to AdsManager.callBridge. billingService alone starts null and
 * is created by the page's billingInit, so billing calls made before that do nothing.
 */
package com.pelberex.worldofslots

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.android.billingclient.api.SkuDetails
import com.appsflyer.AppsFlyerConversionListener
import com.pelberex.worldofslots.admob.AdMobInterstitial
import com.pelberex.worldofslots.admob.AdMobInterstitialListener
import com.pelberex.worldofslots.admob.AdMobMediatedAd
import com.pelberex.worldofslots.admob.AdMobMediatedAdListener
import com.pelberex.worldofslots.ads.AdsManager
import com.pelberex.worldofslots.billing.BillingService
import com.pelberex.worldofslots.billing.BillingServiceListener
import com.pelberex.worldofslots.fb.FacebookAuth
import com.pelberex.worldofslots.fb.FacebookManager
import com.pelberex.worldofslots.fb.FacebookManagerListener
import com.pelberex.worldofslots.notifications.NotificationBroadcastReceiver
import com.pelberex.worldofslots.notifications.NotificationData
import com.pelberex.worldofslots.notifications.Notifications
import com.pelberex.worldofslots.ok.OKAuth
import com.pelberex.worldofslots.ok.OKManager
import com.pelberex.worldofslots.ok.OKManagerListener
import com.pelberex.worldofslots.utils.Helper
import com.pelberex.worldofslots.videoAd.EVideoAdEvents
import com.pelberex.worldofslots.vk.VKAuth
import com.pelberex.worldofslots.vk.VKManager
import com.pelberex.worldofslots.vk.VKManagerListener
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject
import unnamed.InstallReferrerHelper
import java.math.BigDecimal
import java.util.Currency

/**
 * The launcher activity: the game page in a WebView, which calls the app's parts through the
 * "webViewBridge" JavaScript interface and hears their answers as
 * window.webViewBridgeCallbacks.<callback>(...).
 */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var adsManager: AdsManager
    private lateinit var adMobMediatedAd: AdMobMediatedAd
    private lateinit var adMobInterstitial: AdMobInterstitial
    /**
     * Null until the page calls billingInit, which replaces it with a new instance on every call;
     * the other billing bridge methods skip their work while it is null.
     */
    private var billingService: BillingService? = null
    private lateinit var facebookManager: FacebookManager
    private lateinit var okManager: OKManager
    private lateinit var vkManager: VKManager
    private lateinit var installReferrerHelper: InstallReferrerHelper
    /**
     * Relays billing answers to the page; onConsumed sends only the SKU id, e.g.
     * onConsumed("coins_500") in BillingTest.
     */
    private val billingListener = object : BillingServiceListener {
        override fun onSkuPrices(prices: String) = toPage("onSkuPrices", prices)
        override fun onPurchasesUpdated(receipts: String) = toPage("onPurchasesUpdated", receipts)
        override fun onConsumed(skuDetails: SkuDetails) = toPage("onConsumed", skuDetails.sku)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        Helper.hideSystemUI(window, webView)
        Helper.resizeToFit(this, webView)
        NotificationBroadcastReceiver.checkCreateNotificationChannel(this)

        val isDev = PelbeRexApplication.instance.isDev()
        // Created before the listeners below, which forward into it, and before toPage can run,
        // since toPage also sends through it.
        adsManager = AdsManager(this, webView)
        // Rewarded ad events reach the page through AdsManager under the provider id AdMob, with
        // the network that the unit reports as the source.
        adMobMediatedAd = AdMobMediatedAd(this, object : AdMobMediatedAdListener {
            override fun onEvent(type: EVideoAdEvents, source: String) =
                adsManager.issueAdsEventWithSource(ADMOB, type, source)
        }, isDev)
        // Readiness changes go through AdsManager with AdMob as both provider and source; a
        // finished interstitial goes straight to the page with a result that is always true, e.g.
        // onAdsInterstitialFinished("AdMob", true, "AdMob").
        adMobInterstitial = AdMobInterstitial(this, object : AdMobInterstitialListener {
            override fun onReadyChanged() =
                adsManager.issueAdsEventWithSource(ADMOB, EVideoAdEvents.READY_CHANGED, ADMOB)

            override fun onEvent(source: String) = toPage("onAdsInterstitialFinished", ADMOB, true, source)
        }, isDev)
        // A null auth prints as a bare null, so a failed login reaches the page as
        // onFacebookLogin(null); a successful one is JSON text, quoted again as one string
        // argument.
        facebookManager = FacebookManager(this, object : FacebookManagerListener {
            override fun onLoginResult(auth: FacebookAuth?) =
                toPage("onFacebookLogin", auth?.let { Json.encodeToString(it) })
            override fun onGraphResponse(requestId: String, response: String?) =
                toPage("onFacebookGraphResponse", requestId, response)
            override fun onGameResponse(recipients: String) = toPage("onFacebookGameResponse", recipients)
        })
        okManager = OKManager(this, object : OKManagerListener {
            override fun onLoginResult(auth: OKAuth?) = toPage("onOKLogin", auth?.let { Json.encodeToString(it) })
            override fun onApiResponse(requestId: String, response: String) = toPage("onOKApiResponse", requestId, response)
            override fun onSessionExpired() = toPage("onOKSessionExpired")
            override fun onWidgetResponse(response: String) = toPage("onOKWidgetResponse", response)
        })
        vkManager = VKManager(this, object : VKManagerListener {
            override fun onLoginResult(auth: VKAuth?) = toPage("onVKLogin", auth?.let { Json.encodeToString(it) })
            override fun onApiResponse(requestId: String, response: String) = toPage("onVKApiResponse", requestId, response)
            override fun onWallPost(success: Boolean) = toPage("onVKWallPost", success)
        })
        installReferrerHelper = InstallReferrerHelper(this)

        // JavaScript and the interface are set before loadUrl so that the page's scripts find
        // webViewBridge from the start; the test Page looks the object up by the same name.
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(Bridge(), "webViewBridge")
        webView.loadUrl(getString(R.string.game_url))
        // Set on the application's static field and cleared in onDestroy; each conversion map is
        // sent to the page as the text of a JSON object.
        PelbeRexApplication.afListerner = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(map: Map<String, Any>) =
                toPage("onConversionDataSuccess", JSONObject(map).toString())
            override fun onConversionDataFail(error: String) = toPage("onConversionDataFail", error)
            override fun onAppOpenAttribution(map: Map<String, String>) =
                toPage("onAppOpenAttribution", JSONObject(map).toString())
            override fun onAttributionFailure(error: String) = toPage("onAttributionFailure", error)
        }
        // Ad setup comes after adsManager, the listeners and the bridge exist, so whatever setup
        // reports has somewhere to go.
        adMobMediatedAd.setup()
        adMobInterstitial.setup()
    }

    /** Calls the page's callback with text as JavaScript strings and other values as they print. */
    private fun toPage(callback: String, vararg args: Any?) {
        // Example: ("r1", null) becomes "r1", null and (true) becomes true; JSONObject.quote
        // escapes quotes and backslashes inside text, so the page receives valid string literals.
        val argList = args.joinToString(", ") { if (it is String) JSONObject.quote(it) else "$it" }
        // The WebView ends up loading this call behind the prefix javascript:
        // window.webViewBridgeCallbacks., which is what the test Page records.
        adsManager.callBridge(webView, "$callback($argList)")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The || chain stops at the first manager that claims the request code, in the order
        // Facebook, OK, VK; the result is only logged.
        val handled = facebookManager.onActivityResult(requestCode, resultCode, data) ||
            okManager.onActivityResult(requestCode, resultCode, data) ||
            vkManager.onActivityResult(requestCode, resultCode, data)
        Log.i(TAG, "onActivityResult requestCode=$requestCode handled=$handled")
    }

    override fun onResume() {
        super.onResume()
        adMobMediatedAd.onResume()
    }

    override fun onPause() {
        // The ad is paused before the activity is, the reverse of onResume, where it is resumed
        // after.
        adMobMediatedAd.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Cleared first, so later attribution callbacks no longer reach this activity's WebView.
        PelbeRexApplication.afListerner = null
        facebookManager.onDestroy()
        super.onDestroy()
    }

    /** The page's calls; an ad provider is chosen by id, "AdMob" or one that AdsManager knows. */
    inner class Bridge {
        /**
         * The WebView calls these methods on its own background thread, not on the main thread.
         * The provider list comes from AdsManager alone, so AdMob is not in it; AdsTest expects
         * just MyTarget.
         */
        @JavascriptInterface
        fun adsGetSupportedProviders() = adsManager.adsGetSupportedProviders()

        /**
         * The id comparison is exact and case-sensitive; every other id goes to AdsManager, which
         * answers false for an id it does not know, such as Unity in AdsTest.
         */
        @JavascriptInterface
        fun adsIsProviderReady(id: String) = if (id == ADMOB) adMobMediatedAd.ready else adsManager.adsIsProviderReady(id)

        @JavascriptInterface
        fun adsShow(id: String) = if (id == ADMOB) adMobMediatedAd.show() else adsManager.adsShow(id)

        @JavascriptInterface
        fun adsInterstitialIsReady(id: String) =
            if (id == ADMOB) adMobInterstitial.ready else adsManager.adsInterstitialIsReady(id)

        @JavascriptInterface
        fun adsInterstitialShow(id: String) =
            if (id == ADMOB) adMobInterstitial.show() else adsManager.adsInterstitialShow(id)

        /**
         * Connects to the store for the SKUs that the page sells (a JSON array of ids): the owned
         * purchases that it answers need the details of their SKUs.
         */
        @JavascriptInterface
        fun billingInit(skus: String) {
            // The target type of decodeFromString is inferred from the BillingService parameter;
            // malformed JSON throws out of this bridge call and leaves billingService as it was.
            billingService = BillingService(this@MainActivity, Json.decodeFromString(skus), billingListener)
        }

        @JavascriptInterface
        fun billingUpdateSkus(skus: String) {
            // BillingTest shows the answer as onSkuPrices with lower-case ids and with unknown ids
            // left out.
            billingService?.updateSkus(Json.decodeFromString(skus))
        }

        @JavascriptInterface
        fun billingPurchase(sku: String) {
            // The outcome comes back later through billingListener as onPurchasesUpdated, not as a
            // return value.
            billingService?.purchase(sku)
        }

        @JavascriptInterface
        fun billingConsume(sku: String, transactionId: String) {
            // Consuming a purchase that is no longer owned sends no callback, as BillingTest
            // checks.
            billingService?.consume(sku, transactionId)
        }

        @JavascriptInterface
        fun fbLogin() = facebookManager.login()

        @JavascriptInterface
        fun fbLogout() = facebookManager.logout()

        @JavascriptInterface
        fun fbGraphRequest(requestId: String, path: String, params: String) =
            facebookManager.graphRequest(requestId, path, params)

        /** recipients: a JSON array of user ids. */
        @JavascriptInterface
        fun fbGameRequest(message: String, recipients: String) =
            facebookManager.gameRequest(message, Json.decodeFromString(recipients))

        @JavascriptInterface
        fun fbLogAppLaunch() = facebookManager.logAppLaunch()

        @JavascriptInterface
        fun fbLogFirstAppLaunch() = facebookManager.logFirstAppLaunch()

        @JavascriptInterface
        fun fbLogEvent(name: String) = facebookManager.logEvent(name)

        /**
         * JavaScript numbers arrive as Double, so a level of 3 is logged as 3.0.
         */
        @JavascriptInterface
        fun fbLogLevel(value: Double) = facebookManager.logLevel(value)

        @JavascriptInterface
        fun fbLogTutorComplete() = facebookManager.logTutorComplete()

        /** price: a decimal number as text; currency: an ISO 4217 code. */
        @JavascriptInterface
        fun fbLogPurchase(productId: String, price: String, currency: String) =
            facebookManager.logPurchase(productId, BigDecimal(price), Currency.getInstance(currency))

        @JavascriptInterface
        fun okLogin() = okManager.login()

        @JavascriptInterface
        fun okLogout() = okManager.logout()

        /**
         * Answered through onOKApiResponse with this requestId; an empty params string is
         * accepted, as SignInTest shows.
         */
        @JavascriptInterface
        fun okApi(requestId: String, cmd: String, params: String) = okManager.api(requestId, cmd, params)

        @JavascriptInterface
        fun okInvite() = okManager.invite()

        @JavascriptInterface
        fun okPost(attachment: String) = okManager.post(attachment)

        @JavascriptInterface
        fun okSuggest(params: String) = okManager.suggest(params)

        @JavascriptInterface
        fun vkLogin() = vkManager.login()

        @JavascriptInterface
        fun vkLogout() = vkManager.logout()

        @JavascriptInterface
        fun vkApi(requestId: String, cmd: String, params: String) = vkManager.api(requestId, cmd, params)

        @JavascriptInterface
        fun vkWallPost(message: String, attachments: String) = vkManager.wallPost(message, attachments)

        /** notifications: a JSON array of NotificationData. */
        @JavascriptInterface
        fun notificationsSchedule(notifications: String) =
            Notifications(this@MainActivity).schedule(Json.decodeFromString<List<NotificationData>>(notifications))

        @JavascriptInterface
        fun notificationsUnscheduleAll() = Notifications(this@MainActivity).unscheduleAll()

        @JavascriptInterface
        fun getInstallReferrer() = installReferrerHelper.referrer
    }

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Also the provider name that the AdMob units report under in page events.
         */
        private const val ADMOB = "AdMob"
    }
}
