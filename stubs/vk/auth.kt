// Stand-in for the VK SDK's auth types (com.vk.api.sdk.auth): only the members that the app
// calls. A token with expiresAt 0 never expires.
package com.vk.api.sdk.auth

import com.vk.api.sdk.VKKeyValueStorage

/**
 * restore also needs user_id and expires_at stored beside access_token, else it throws.
 */
class VKAccessToken(val userId: Int, val accessToken: String, private val expiresAt: Long) {
    val isValid get() = expiresAt == 0L || expiresAt > System.currentTimeMillis()

    internal fun save(storage: VKKeyValueStorage) {
        storage.put(USER_ID, userId.toString())
        storage.put(ACCESS_TOKEN, accessToken)
        storage.put(EXPIRES_AT, expiresAt.toString())
    }

    companion object {
        private const val USER_ID = "user_id"
        private const val ACCESS_TOKEN = "access_token"
        private const val EXPIRES_AT = "expires_at"

        fun restore(storage: VKKeyValueStorage): VKAccessToken? {
            val accessToken = storage.get(ACCESS_TOKEN) ?: return null
            return VKAccessToken(storage.get(USER_ID)!!.toInt(), accessToken, storage.get(EXPIRES_AT)!!.toLong())
        }

        internal fun remove(storage: VKKeyValueStorage) = listOf(USER_ID, ACCESS_TOKEN, EXPIRES_AT).forEach(storage::remove)
    }
}

interface VKAuthCallback {
    fun onLogin(token: VKAccessToken)
    fun onLoginFailed(errorCode: Int)
}

enum class VKScope { FRIENDS, WALL, EMAIL }
