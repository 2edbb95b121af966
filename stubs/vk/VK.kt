// Stand-in for the VK SDK (com.vk.api.sdk), which is not rebuilt here: only the members that the
// app calls. Login starts the VK sign-in screen for result, as the real SDK does; the app's
// onActivityResult hands its answer (user_id, access_token and expires_in extras) back. The token
// is kept in the SDK's preferences; commands run on the main looper against VKApiManager, and one
// run with an expired token reaches the token-expired handlers.
package com.vk.api.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthCallback
import com.vk.api.sdk.auth.VKScope
import com.vk.api.sdk.internal.ApiCommand

object VK {
    private const val LOGIN_REQUEST = 0x0B01
    private lateinit var storage: VKKeyValueStorage
    private val tokenExpiredHandlers = mutableListOf<VKTokenExpiredHandler>()

    fun initialize(context: Context) {
        storage = VKPreferencesKeyValueStorage(context, "com.vkontakte.android_pref_name")
    }

    fun addTokenExpiredHandler(handler: VKTokenExpiredHandler) {
        tokenExpiredHandlers.add(handler)
    }

    fun login(activity: Activity, scopes: Collection<VKScope>) {
        val intent = Intent("com.vk.LOGIN").putExtra("scope", scopes.joinToString(",") { it.name.lowercase() })
        activity.startActivityForResult(intent, LOGIN_REQUEST)
    }

    fun logout() = VKAccessToken.remove(storage)

    fun isLoggedIn() = VKAccessToken.restore(storage)?.isValid == true

    fun <T> execute(command: ApiCommand<T>, callback: VKApiCallback<T>) {
        Handler(Looper.getMainLooper()).post {
            val result = try {
                command.onExecute(VKApiManager(VKAccessToken.restore(storage)))
            } catch (e: Exception) {
                if (e is VKApiManager.TokenExpiredException) tokenExpiredHandlers.forEach { it.onTokenExpired() }
                callback.fail(e)
                return@post
            }
            callback.success(result)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent, callback: VKAuthCallback): Boolean {
        if (requestCode != LOGIN_REQUEST) return false
        val accessToken = data.getStringExtra("access_token")
        if (resultCode == Activity.RESULT_OK && accessToken != null) {
            val expiresIn = data.getIntExtra("expires_in", 0)
            val expiresAt = if (expiresIn == 0) 0L else System.currentTimeMillis() + expiresIn * 1000L
            val token = VKAccessToken(data.getIntExtra("user_id", 0), accessToken, expiresAt)
            token.save(storage)
            callback.onLogin(token)
        } else {
            callback.onLoginFailed(data.getIntExtra("error_code", resultCode))
        }
        return true
    }
}

interface VKApiCallback<T> {
    fun success(result: T)
    fun fail(error: Exception)
}

fun interface VKTokenExpiredHandler {
    fun onTokenExpired()
}

interface VKKeyValueStorage {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}

class VKPreferencesKeyValueStorage(context: Context, prefName: String) : VKKeyValueStorage {
    private val prefs: SharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)

    override fun get(key: String) = prefs.getString(key, null)

    override fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()

    override fun remove(key: String) = prefs.edit().remove(key).apply()
}
