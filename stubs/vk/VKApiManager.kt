// Stand-in for the VK API as the VK SDK reaches it (com.vk.api.sdk.VKApiManager, VKMethodCall):
// a signed-in user's call answers JSON built from the request; wall.post answers a new post id.
// Without a token, or with an expired one, a call fails.
package com.vk.api.sdk

import com.vk.api.sdk.auth.VKAccessToken
import org.json.JSONObject

class VKMethodCall(val method: String, val args: Map<String, String>)

class VKApiManager(private val token: VKAccessToken?) {
    class TokenExpiredException : Exception("User authorization failed: access_token has expired")

    fun execute(call: VKMethodCall): String {
        when {
            token == null -> throw IllegalStateException("User authorization failed: no access_token passed")
            !token.isValid -> throw TokenExpiredException()
        }
        val response = if (call.method == "wall.post") {
            JSONObject().put("post_id", ++lastPostId)
        } else {
            JSONObject().put("method", call.method).put("params", JSONObject(call.args))
        }
        return JSONObject().put("response", response).toString()
    }

    private companion object {
        var lastPostId = 0
    }
}
