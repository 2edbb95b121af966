/*
 * Robolectric tests that start the app through Page and check what it shows and what reaches its
 * web page. start checks the first URL loaded, JavaScript, the fullscreen flags, the capped view
 * heights and the notification channel. The other tests read heard(), the calls the page received,
 * for conversion data, and read the bridge's getInstallReferrer(). The referrer stays empty until
 * the test installs a fake Play Store package and binds its referrer service.
 */
package com.pelberex.worldofslots

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** The start: `mvn -B test -Dtest=StartTest#start` prints what the app shows. */
    @Test
    @Config(qualifiers = "w320dp-h800dp")
    fun start() {
        val page = Page()
        val loaded = Shadow.extract<RecordingWebView>(page.webView).loaded
        // Counts every public method of the bridge, inherited ones included, that carries
        // @JavascriptInterface.
        println("Started ${page.activity.componentName.className}: page ${loaded.first()}, " +
            "bridge webViewBridge with ${page.bridge.javaClass.methods.count { it.isAnnotationPresent(JavascriptInterface::class.java) }} calls")
        assertEquals(page.activity.getString(R.string.game_url), loaded.first())
        assertTrue(page.webView.settings.javaScriptEnabled)
        val flags = page.activity.window.decorView.systemUiVisibility
        // Masking with the two flags lets other visibility bits be set without failing the check.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
            flags and (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION))
        // A screen taller than 15:32 gets the view capped to that ratio, the loading view alike.
        assertEquals(320 * 32 / 15, page.webView.layoutParams.height)
        // Integer division gives 320 * 32 / 15 = 682, which is below the 800 dp height from the
        // qualifiers, so the cap applies.
        assertEquals(320 * 32 / 15, page.activity.findViewById<View>(R.id.loadingView).layoutParams.height)
        val nm = page.activity.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(page.activity.getString(R.string.notif_channel_id)))
    }

    @Test
    fun attributionReachesThePage() {
        val heard = Page().heard()
        // The expected call carries the conversion map as escaped JSON text; is_first_launch is
        // true because the test starts with no stored launch flag.
        assertTrue(heard.toString(), heard.contains("onConversionDataSuccess(\"{\\\"af_status\\\":\\\"Organic\\\",\\\"is_first_launch\\\":true}\")"))
    }

    @Test
    fun attributionThatArrivedBeforeTheListenerIsReplayed() {
        // Running the main looper before any Page exists lets the conversion data posted at
        // start-up arrive first; the page made afterwards must still hear it.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(PelbeRexApplication.afonConversionDataSuccessParam)
        assertTrue(Page().heard().any { it.startsWith("onConversionDataSuccess(") })
    }

    @Test
    fun installReferrerFromThePlayStoreReachesThePage() {
        // With no Play Store package installed, the referrer comes back empty.
        assertEquals("", Page().apply { heard() }.bridge.getInstallReferrer())

        // Plays the Play Store's part: its package and the referrer service that the client binds.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.vending"
            @Suppress("DEPRECATION")
            versionCode = 80837300
        })
        val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val bind = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service)
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(bind.action))
        val referrer = object : IGetInstallReferrerService.Stub() {
            // The answer echoes the request's package_name, so the final check also proves that
            // the client sent the app's own package.
            override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", "utm_source=${request.getString("package_name")}") }
        }
        // Binding with this intent now connects to the fake service above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, referrer)

        assertEquals("utm_source=com.pelberex.worldofslots", Page().apply { heard() }.bridge.getInstallReferrer())
    }
}
