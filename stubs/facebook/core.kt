// Stand-in for the Facebook SDK's core (com.facebook), which is not rebuilt here: only the members
// that the app calls. The signed-in user's token is kept for this process; Graph requests answer
// on the main looper with JSON built from the request, or with an error when nobody is signed in.
package com.facebook

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class AccessToken(val token: String, val userId: String) {
    companion object {
        private var current: AccessToken? = null

        fun getCurrentAccessToken() = current

        fun setCurrentAccessToken(accessToken: AccessToken?) {
            current = accessToken
        }

        fun isCurrentAccessTokenActive() = current != null
    }
}

/** Hands each activity result to the callback registered for its request code. */
class CallbackManager private constructor() {
    private val callbacks = HashMap<Int, (Int, Intent?) -> Unit>()

    internal fun registerCallback(requestCode: Int, callback: (Int, Intent?) -> Unit) {
        callbacks[requestCode] = callback
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = callbacks[requestCode] ?: return false
        callback(resultCode, data)
        return true
    }

    object Factory {
        fun create() = CallbackManager()
    }

    internal companion object {
        const val LOGIN_REQUEST = 0xFB01
        const val GAME_REQUEST = 0xFB02
    }
}

interface FacebookCallback<T> {
    fun onSuccess(result: T?)
    fun onCancel()
    fun onError(error: FacebookException?)
}

/** Answers a screen's result: an "error" extra fails, RESULT_OK with data succeeds, else cancelled. */
internal fun <T> FacebookCallback<T>.answer(resultCode: Int, data: Intent?, result: (Intent) -> T) {
    val error = data?.getStringExtra("error")
    when {
        error != null -> onError(FacebookException(error))
        resultCode == Activity.RESULT_OK && data != null -> onSuccess(result(data))
        else -> onCancel()
    }
}

class FacebookException(message: String?) : RuntimeException(message)

interface LoginStatusCallback {
    fun onCompleted(accessToken: AccessToken)
    fun onFailure()
    fun onError(exception: Exception)
}

enum class HttpMethod { GET, POST }

class GraphRequest(
    private val accessToken: AccessToken?,
    private val graphPath: String?,
    private val parameters: Bundle?,
    private val httpMethod: HttpMethod?,
    private val callback: Callback?
) {
    fun executeAsync() {
        val params = JSONObject()
        parameters?.keySet()?.forEach { params.put(it, parameters.get(it)) }
        val raw = if (accessToken == null) {
            JSONObject().put("error", JSONObject().put("message", "An active access token is required").put("code", 104))
        } else {
            JSONObject().put("path", graphPath).put("method", (httpMethod ?: HttpMethod.GET).name).put("params", params)
        }
        Handler(Looper.getMainLooper()).post { callback?.onCompleted(GraphResponse(raw.toString())) }
    }

    fun interface Callback {
        fun onCompleted(response: GraphResponse)
    }
}

class GraphResponse(private val rawResponse: String?) {
    fun getRawResponse() = rawResponse

    override fun toString() = "GraphResponse($rawResponse)"
}
