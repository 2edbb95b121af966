/*
 * Drives the ad providers through the page's bridge under Robolectric and checks the exact
 * callback sequence that the page hears for rewarded and interstitial ads from MyTarget and AdMob.
 * Two tests build AdMob units directly, with listeners that collect events, and advance the main
 * looper so that asynchronous loads can complete. Each test gets a fresh Page whose earlier
 * callbacks are drained when it is built, so heard() returns only what the test itself causes.
 */
package com.pelberex.worldofslots

import android.os.Looper
import com.pelberex.worldofslots.admob.AdMobMediatedAd
import com.pelberex.worldofslots.admob.AdMobMediatedAdListener
import com.pelberex.worldofslots.admob.AdMobVideoAd
import com.pelberex.worldofslots.videoAd.EVideoAdEvents
import com.pelberex.worldofslots.videoAd.VideoAdListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val page = Page().apply { heard() }
    private val bridge = page.bridge

    /**
     * AdsManager's own page calls use single quotes, e.g. onAdsEvent('MyTarget', 'SHOW_STARTED'),
     * unlike the double quotes of MainActivity.toPage.
     */
    private fun event(provider: String, type: String) = "onAdsEvent('$provider', '$type')"

    /**
     * Builds the SHOW_FINISHED call, whose third argument is a JSON object holding the reward
     * result and the serving source.
     */
    private fun finished(provider: String, result: Boolean) =
        "onAdsEvent('$provider', 'SHOW_FINISHED', {\"result\":$result,\"source\":\"$provider\"})"

    @Test
    fun myTargetRewardedRewardsAndReloads() {
        assertTrue(bridge.adsIsProviderReady("MyTarget"))
        bridge.adsShow("MyTarget")
        // Expected order: the show starts, readiness changes, the reward is reported and readiness
        // changes again, after which the provider is ready once more.
        assertEquals(listOf(event("MyTarget", "SHOW_STARTED"), event("MyTarget", "READY_CHANGED"),
            finished("MyTarget", true), event("MyTarget", "READY_CHANGED")), page.heard())
        assertTrue(bridge.adsIsProviderReady("MyTarget"))
    }

    @Test
    fun unknownProviderIsNeverReadyAndShowsNothing() {
        // Unknown ids fall through to AdsManager, which answers false and, as the last assert
        // shows, sends no callback at all.
        assertFalse(bridge.adsIsProviderReady("Unity"))
        assertFalse(bridge.adsInterstitialIsReady("Unity"))
        bridge.adsShow("Unity")
        bridge.adsInterstitialShow("Unity")
        assertEquals(emptyList<String>(), page.heard())
    }

    @Test
    fun myTargetInterstitialFinishes() {
        // AdMob is missing because this list comes from AdsManager alone.
        assertEquals("MyTarget", bridge.adsGetSupportedProviders())
        assertTrue(bridge.adsInterstitialIsReady("MyTarget"))
        bridge.adsInterstitialShow("MyTarget")
        val heard = page.heard()
        assertEquals(listOf(event("MyTarget", "SHOW_STARTED"), event("MyTarget", "READY_CHANGED"),
            "onAdsInterstitialFinished('MyTarget', true)"), heard.take(3))
        assertTrue(bridge.adsInterstitialIsReady("MyTarget"))
    }

    @Test
    fun adMobRewardedReportsItsNetwork() {
        assertTrue(bridge.adsIsProviderReady("AdMob"))
        bridge.adsShow("AdMob")
        assertEquals(listOf(event("AdMob", "SHOW_STARTED"), event("AdMob", "READY_CHANGED"), finished("AdMob", true),
            event("AdMob", "READY_CHANGED")), page.heard()) // the dismissal after the reward finishes nothing
    }

    @Test
    fun adMobVideoAdFinishesOnceAShow() {
        val events = mutableListOf<EVideoAdEvents>()
        // Built directly, outside MainActivity, with a listener that records each event.
        val ad = AdMobVideoAd(page.activity, "", object : VideoAdListener {
            override fun onEvent(type: EVideoAdEvents) {
                events += type
            }
        })
        ad.setup()
        // Idling the main looper runs the posted load callbacks, so the ad is ready before show is
        // called.
        shadowOf(Looper.getMainLooper()).idle()
        ad.show()
        shadowOf(Looper.getMainLooper()).idle()
        // One show gives exactly one SHOW_COMPLETED and no SHOW_CLOSED.
        assertEquals(listOf(EVideoAdEvents.READY_CHANGED, EVideoAdEvents.SHOW_STARTED, EVideoAdEvents.SHOW_COMPLETED,
            EVideoAdEvents.READY_CHANGED), events)
    }

    @Test
    fun adMobInterstitialReportsItsNetworkAndReloads() {
        assertTrue(bridge.adsInterstitialIsReady("AdMob"))
        bridge.adsInterstitialShow("AdMob")
        // This call comes from MainActivity.toPage, so its arguments carry JSON double quotes.
        assertEquals(listOf("onAdsInterstitialFinished(\"AdMob\", true, \"AdMob\")", event("AdMob", "READY_CHANGED")),
            page.heard().take(2))
        assertTrue(bridge.adsInterstitialIsReady("AdMob"))
    }

    @Test
    fun adMobWalksTheUnitsThenSuspendsAndRetries() {
        val events = mutableListOf<EVideoAdEvents>()
        val ad = AdMobMediatedAd(page.activity, object : AdMobMediatedAdListener {
            override fun onEvent(type: EVideoAdEvents, source: String) {
                events += type
            }
        }, false)
        // Reflection replaces the private unit id list; renaming that field breaks this test.
        val unitIds = AdMobMediatedAd::class.java.getDeclaredField("unitIds").apply { isAccessible = true }
        unitIds.set(ad, arrayOf("", ""))
        ad.setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(EVideoAdEvents.READY_CHANGED), events) // both units failed: suspended
        assertFalse(ad.ready)

        // Swapped in while the ad is suspended, so the retry walks these ids from the first one.
        unitIds.set(ad, arrayOf("", "ca-app-pub-0000000000000000/0000000002"))
        // The retry fires between 29 and 30 seconds after the suspension; changing that delay
        // breaks these two asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertFalse(ad.ready)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(ad.ready) // the first unit failed again, the second filled
    }
}
