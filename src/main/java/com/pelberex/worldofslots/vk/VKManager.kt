/*
 * Wraps the VK SDK for one activity: it logs in, reuses a stored token when one exists, runs raw
 * API requests and wall posts, and reports every outcome to the listener. A login result arrives
 * either directly from login() or through onActivityResult, which the hosting activity must
 * forward. Both paths go through vkAuthCallback, which also keeps the latest token. API results
 * are passed on as strings tagged with the caller's request id, and failures are turned into a
 * JSON error object.
 */
package com.pelberex.worldofslots.vk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.pelberex.worldofslots.vk.requests.VKWallPostCommand
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.VKKeyValueStorage
import com.vk.api.sdk.VKPreferencesKeyValueStorage
import com.vk.api.sdk.VKTokenExpiredHandler
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthCallback
import com.vk.api.sdk.auth.VKScope
import com.vk.api.sdk.internal.ApiCommand
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

class VKManager {
    companion object {
        private const val TAG = "VKManager"
    }

    private val lang: String
    val activity: Activity
    private val listener: VKManagerListener
    /**
     * Set only by a successful login callback and stays null after a failed one.
     */
    private var token: VKAccessToken? = null
    private val vkAuthCallback = object : VKAuthCallback {
        override fun onLogin(token: VKAccessToken) {
            Log.i(TAG, "onLogin userId=${token.userId}")
            this@VKManager.token = token
            listener.onLoginResult(
                VKAuth(token.userId.toString(), token.accessToken)
            )
        }
        override fun onLoginFailed(errorCode: Int) {
            Log.i(TAG, "onLoginFailed errorCode=${errorCode}")
            listener.onLoginResult(null)
        }
    }

    /**
     * The language code is the first two letters of the default locale's language and is passed to
     * every VKApiRequest. VK.initialize runs before the token-expiry handler is registered.
     */
    constructor(activity: Activity, listener: VKManagerListener) {
        val defLocale = Locale.getDefault().language
        lang = defLocale.substring(0, 2)
        this.activity = activity
        this.listener = listener
        VK.initialize(this.activity)

        VK.addTokenExpiredHandler(object: VKTokenExpiredHandler {
            override fun onTokenExpired() {
                // VK token expired. Authorize again
                Log.i(TAG, "onTokenExpired. Trying re-login...")
                // Re-login reuses the stored token if VK still reports a logged-in state, and
                // otherwise opens the VK login flow.
                login()
            }
        })
    }

    fun login() {
        var _token: VKAccessToken? = null
        // A restored token skips the login screen and is reported at once through the same
        // callback that handles the activity result.
        if(VK.isLoggedIn()) {
            _token = VKAccessToken.restore(VKPreferencesKeyValueStorage(activity, "com.vkontakte.android_pref_name"));
        }
        if(_token != null) {
            vkAuthCallback.onLogin(_token)
        } else {
            VK.login(activity, arrayListOf(VKScope.FRIENDS, VKScope.WALL, VKScope.EMAIL))
        }
    }

    fun logout() {
        VK.logout()
    }

    @Throws(IOException::class, JSONException::class)
    fun api(requestId: String, cmd: String, paramString: String) {
        val request = VKApiRequest(cmd, paramString, lang)
        Log.i(TAG, "api($requestId, $cmd, $paramString)")
        VK.execute(request, object : VKApiCallback<String> {
            override fun success(result: String) {
                Log.i(TAG, "api cmd($cmd) params($paramString) response=${result}")
                listener.onApiResponse(requestId, result)
            }

            override fun fail(error: Exception) {
                // The error JSON is built by hand. A null cause interpolates as the bare literal
                // null, e.g. {"error":{"message":"timeout","cause":null}}.
                val result = """{"error":{"message":${JSONObject.quote("${error.message}")},"cause":${error.cause?.let { JSONObject.quote("$it") }}}}"""
                Log.i(TAG, "api cmd($cmd) params($paramString) error=$result")
                listener.onApiResponse(requestId, result)
            }
        })
    }

    fun wallPost(message: String, attachemnts: String) {
        VK.execute(
            VKWallPostCommand(message = message, attachemnts = attachemnts),
            object : VKApiCallback<Int> {
                override fun success(result: Int) {
                    Log.i(TAG, "wallPost success(${result})")
                    // Only success or failure reaches the listener; the returned Int is just
                    // logged.
                    listener.onWallPost(true)
                }

                override fun fail(error: Exception) {
                    Log.i(TAG, "wallPost fail(${error.cause}): '${error.message}'")
                    listener.onWallPost(false)
                }
            }
        )
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // A null Intent returns false without asking VK, so the caller sees the result as not
        // handled.
        return (data != null) && VK.onActivityResult(requestCode, resultCode, data, vkAuthCallback)
    }
}
