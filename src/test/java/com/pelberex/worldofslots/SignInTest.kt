/*
 * Plays the Facebook, OK and VK sign-ins and their follow-up calls through the bridge, answering
 * each sign-in or dialog screen with Page.answer and checking the JSON callbacks that the page
 * hears. Each test starts after all three sessions are logged out and their callbacks are drained.
 * The tests cover stored-token reuse, API calls keyed by request id, cancellation and errors,
 * session expiry with renewed sign-in, and Facebook event logging.
 */
package com.pelberex.worldofslots

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val page = Page().apply {
        bridge.fbLogout()
        bridge.okLogout()
        bridge.vkLogout()
        heard()
    }
    private val bridge = page.bridge

    /**
     * Fails if any screen was started for result since the last answer.
     */
    private fun nothingStarted() = assertNull(shadowOf(page.activity).nextStartedActivityForResult)

    @Test
    fun facebookLoginKeepsTheTokenForGraphRequests() {
        bridge.fbLogin()
        val login = page.answer(Intent().putExtra("user_id", "42").putExtra("access_token", "fb-token"))
        // answer returns the intent that started the screen, so the requested permissions can be
        // checked.
        assertEquals(listOf("public_profile", "user_friends"), login.getStringArrayListExtra("permissions"))
        // The auth JSON is quoted again as one string argument, hence the doubled escaping.
        val auth = "onFacebookLogin(\"{\\\"userId\\\":\\\"42\\\",\\\"accessToken\\\":\\\"fb-token\\\"}\")"
        assertEquals(listOf(auth), page.heard())

        bridge.fbLogin() // the active token answers without the sign-in screen
        assertEquals(listOf(auth), page.heard())
        nothingStarted()

        bridge.fbGraphRequest("r1", "me", "{\"limit\":25,\"nested\":{}}")
        // The answer echoes the path, the GET method and the params; limit stays, but the empty
        // nested object is left out.
        assertEquals(listOf("onFacebookGraphResponse(\"r1\", \"{\\\"path\\\":\\\"me\\\",\\\"method\\\":\\\"GET\\\",\\\"params\\\":{\\\"limit\\\":25}}\")"),
            page.heard())
    }

    @Test
    fun facebookCancelsAndErrorsAnswerNothing() {
        bridge.fbLogin()
        // A cancelled login answers onFacebookLogin(null), with a bare null.
        page.answer(Intent(), Activity.RESULT_CANCELED)
        bridge.fbGameRequest("Join me", "[]")
        // A failing game dialog answers an empty recipients string.
        page.answer(Intent().putExtra("error", "Dialog failed"))
        // Without a token the graph request still answers, with an error object of code 104.
        bridge.fbGraphRequest("r2", "me", "{}")
        assertEquals(listOf("onFacebookLogin(null)", "onFacebookGameResponse(\"\")", "onFacebookGraphResponse(\"r2\", " +
            "\"{\\\"error\\\":{\\\"message\\\":\\\"An active access token is required\\\",\\\"code\\\":104}}\")"),
            page.heard())
    }

    @Test
    fun facebookGameRequestAnswersRecipientsAndEventsAreLogged() {
        bridge.fbGameRequest("Join me", "[\"7\", \"8\"]")
        val dialog = page.answer(Intent().putStringArrayListExtra("to", arrayListOf("7", "8")))
        assertEquals("Join me", dialog.getStringExtra("message"))
        // The two recipient ids come back joined by a comma.
        assertEquals(listOf("onFacebookGameResponse(\"7,8\")"), page.heard())

        bridge.fbLogAppLaunch()
        bridge.fbLogFirstAppLaunch()
        bridge.fbLogEvent("spin")
        bridge.fbLogLevel(3.0)
        bridge.fbLogTutorComplete()
        bridge.fbLogPurchase("coins_500", "4.99", "USD")
        // The first five events are compared whole; the purchase parameters are checked with
        // contains, so their order in the message does not matter.
        val logged = ShadowLog.getLogsForTag("AppEventsLogger").map { it.msg }
        assertEquals(listOf("logEvent fb_mobile_activate_app {}", "logEvent fb_mobile_first_app_launch {}", "logEvent spin {}",
            "logEvent fb_mobile_level_achieved {fb_level=3.0}", "logEvent fb_mobile_tutorial_completion {fb_success=1}"),
            logged.take(5))
        assertTrue(logged[5], logged[5].startsWith("logEvent fb_mobile_purchase") &&
            listOf("fb_content_id=coins_500", "fb_currency=USD", "_valueToSum=4.99").all { logged[5].contains(it) })
    }

    @Test
    fun okLoginKeepsTheTokensForApiCallsAndWidgets() {
        bridge.okLogin()
        page.heard()
        page.answer(Intent().putExtra("access_token", "ok-token").putExtra("session_secret_key", "secret"))
        // The access token and the session secret come back joined by a pipe: ok-token|secret.
        val auth = "onOKLogin(\"{\\\"accessToken\\\":\\\"ok-token|secret\\\"}\")"
        assertEquals(listOf(auth), page.heard())

        bridge.okLogin() // the stored tokens are still valid
        assertEquals(listOf(auth), page.heard())
        nothingStarted()

        bridge.okApi("r1", "users.getCurrentUser", "{\"fields\":\"name\",\"count\":3}")
        bridge.okApi("r2", "friends.get", "")
        // Of the params only fields is echoed and count is left out; an empty params string is
        // echoed as {}.
        assertEquals(listOf(
            "onOKApiResponse(\"r1\", \"{\\\"response\\\":{\\\"method\\\":\\\"users.getCurrentUser\\\",\\\"params\\\":{\\\"fields\\\":\\\"name\\\"}}}\")",
            "onOKApiResponse(\"r2\", \"{\\\"response\\\":{\\\"method\\\":\\\"friends.get\\\",\\\"params\\\":{}}}\")"), page.heard())

        bridge.okInvite()
        page.answer(Intent().putExtra("result", "{\"invited\":2}"))
        bridge.okPost("{\"media\":[]}")
        // The attachment JSON reaches the post screen unchanged.
        assertEquals("{\"media\":[]}", page.answer(Intent().putExtra("result", "{\"posted\":true}")).getStringExtra("attachment"))
        bridge.okSuggest("{\"uids\":\"1,2\"}")
        page.answer(Intent().putExtra("result", "{}"))
        assertEquals(listOf("onOKWidgetResponse(\"{\\\"invited\\\":2}\")", "onOKWidgetResponse(\"{\\\"posted\\\":true}\")",
            "onOKWidgetResponse(\"{}\")"), page.heard())
    }

    @Test
    fun okErrorsAnswerTheirErrorAndExpirySignsOut() {
        bridge.okApi("r1", "users.getCurrentUser", "")
        // A call made before login answers a session-expired error, followed by
        // onOKSessionExpired.
        assertEquals(listOf("onOKApiResponse(\"r1\", \"{\\\"error\\\":\\\"PARAM_SESSION_EXPIRED : Session expired\\\"}\")",
            "onOKSessionExpired()"), page.heard())

        bridge.okLogin()
        page.heard()
        page.answer(Intent(), Activity.RESULT_CANCELED)
        assertEquals(listOf("onOKLogin(null)"), page.heard())

        bridge.okLogin()
        page.heard()
        page.answer(Intent().putExtra("access_token", "ok-token").putExtra("session_secret_key", "secret"))
        page.heard()
        // An empty method name answers the METHOD error.
        bridge.okApi("r2", "", "")
        assertEquals(listOf("onOKApiResponse(\"r2\", \"{\\\"error\\\":\\\"METHOD : Method is not specified\\\"}\")"),
            page.heard())
        bridge.okInvite()
        page.answer(Intent().putExtra("error", "Widget failed"))
        bridge.okPost("{}")
        page.answer(Intent().putExtra("error", "Session EXPIRED"))
        // Both widget errors answer an empty string; the expired-session error is followed by
        // onOKSessionExpired.
        assertEquals(listOf("onOKWidgetResponse(\"\")", "onOKWidgetResponse(\"\")", "onOKSessionExpired()"), page.heard())
    }

    @Test
    fun vkLoginKeepsTheTokenForApiCallsAndWallPosts() {
        bridge.vkLogin()
        page.answer(Intent().putExtra("user_id", 5).putExtra("access_token", "vk-token"))
        // The numeric user_id 5 is written as the string "5".
        val auth = "onVKLogin(\"{\\\"userId\\\":\\\"5\\\",\\\"accessToken\\\":\\\"vk-token\\\"}\")"
        assertEquals(listOf(auth), page.heard())

        bridge.vkLogin() // the stored token answers without the sign-in screen
        assertEquals(listOf(auth), page.heard())
        nothingStarted()

        bridge.vkApi("r1", "users.get", "{\"fields\":\"photo\"}")
        bridge.vkWallPost("Big win!", "photo1_2")
        val heard = page.heard()
        // The answer's params gain lang en beside the page's own fields.
        assertEquals("onVKApiResponse(\"r1\", \"{\\\"response\\\":{\\\"method\\\":\\\"users.get\\\",\\\"params\\\":{\\\"fields\\\":\\\"photo\\\",\\\"lang\\\":\\\"en\\\"}}}\")",
            heard[0])
        assertEquals(listOf("onVKWallPost(true)"), heard.drop(1))
    }

    @Test
    fun vkFailsWithoutATokenAndLogsInAgainWhenItExpired() {
        bridge.vkWallPost("Big win!", "")
        bridge.vkApi("r1", "users.get", "{}")
        // Without a token the wall post answers false, and the API call answers an authorization
        // error whose cause is null.
        assertEquals(listOf("onVKWallPost(false)", "onVKApiResponse(\"r1\", \"{\\\"error\\\":{\\\"message\\\":\\\"" +
            "User authorization failed: no access_token passed\\\",\\\"cause\\\":null}}\")"), page.heard())

        bridge.vkLogin()
        page.answer(Intent(), Activity.RESULT_CANCELED)
        assertEquals(listOf("onVKLogin(null)"), page.heard())

        bridge.vkLogin()
        // An expires_in of -1 stores a token that has already expired.
        page.answer(Intent().putExtra("user_id", 5).putExtra("access_token", "old").putExtra("expires_in", -1))
        page.heard()
        bridge.vkWallPost("Big win!", "")
        // The wall post answers false and starts the sign-in screen again instead of posting.
        assertEquals(listOf("onVKWallPost(false)"), page.heard())
        page.answer(Intent().putExtra("user_id", 5).putExtra("access_token", "new"))
        // The new login is reported, but the failed wall post is not sent again.
        assertEquals(listOf("onVKLogin(\"{\\\"userId\\\":\\\"5\\\",\\\"accessToken\\\":\\\"new\\\"}\")"), page.heard())
    }
}
