/*
 * Wraps the Odnoklassniki SDK for one activity and reports outcomes to an OKManagerListener.
 * login() first checks stored tokens. If they are not valid, it starts a web-view OAuth flow whose
 * result arrives only when the host forwards its activity results to onActivityResult(). API
 * calls, invites, posts and suggestions go through the same SDK instance. API replies and errors
 * go back as JSON text tagged with the caller's request id. Error messages containing "expired"
 * also trigger onSessionExpired().
 */
package com.pelberex.worldofslots.ok

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import com.pelberex.worldofslots.R

import org.json.JSONException
import org.json.JSONObject

import ru.ok.android.sdk.ContextOkListener
import ru.ok.android.sdk.Odnoklassniki
import ru.ok.android.sdk.util.OkAuthType

class OKManager(val activity: Activity, private val listener: OKManagerListener) {

    companion object {
        private const val TAG = "OKManager"
    }

    /**
     * Built once per manager from the app id and app key string resources; every call except the
     * Odnoklassniki.of lookups in onActivityResult goes through this instance.
     */
    private val ok: Odnoklassniki = Odnoklassniki(
        activity,
        activity.getString(R.string.ok_app_id),
        activity.getString(R.string.ok_app_key)
    )

    fun login() {
        // Valid stored tokens skip the login screen and are reported at once through
        // issueLoginResult.
        ok.checkValidTokens(ContextOkListener(activity, fun (_: Context, json: JSONObject) {
            Log.i(TAG, "OK checkValidTokens success")
            issueLoginResult(json)
        }, null, fun (_: Context, error: String?) {
            Log.i(TAG, "OK checkValidTokens failed: $error")
            val redirectUrl = "okauth://ok" + activity.getString(R.string.ok_app_id)
            // The outcome of this request comes back only through onActivityResult, so the host
            // must forward its results there.
            ok.requestAuthorization(
                activity,
                redirectUrl,
                OkAuthType.WEBVIEW_OAUTH,
                "VALUABLE_ACCESS"
            )
        }))
    }

    fun logout() {
        ok.clearTokens()
    }

    @Throws(JSONException::class)
    fun api(requestId: String, cmd: String, paramsString: String) {
        // An empty string sends no parameters. Otherwise, invalid JSON throws here before any
        // request is made, and non-string values are dropped, so {"a":"x","b":1} sends only a=x.
        val params = if (paramsString.isNotEmpty()) {
            jsonToMap(JSONObject(paramsString))
        } else null
        ok.requestAsync(
            cmd,
            params,
            listener = ContextOkListener(
                activity,
                fun (_: Context, json: JSONObject) {
                    // Successful replies reach the listener as {"response": ...}, while failures
                    // below arrive as {"error": "..."}.
                    val response = wrapJson("response", json)
                    Log.i(TAG, "api requestId=$requestId cmd=$cmd params=$params respose=$response")
                    listener.onApiResponse(requestId, response.toString())
                },
                null,
                fun (_: Context, error: String?) {
                    Log.i(TAG, "api requestId=$requestId cmd=$cmd params=$params error=$error")
                    // A null error is replaced by a single space, so the error field is still a
                    // JSON string.
                    listener.onApiResponse(requestId, "{\"error\":${JSONObject.quote(error ?: " ")}}")
                    // A case-insensitive match of "expired" anywhere in the message also reports
                    // an expired session.
                    if (error?.lowercase()?.indexOf("expired")?.let { it > -1 } == true) {
                        listener.onSessionExpired()
                    }
                }
            )
        )

    }

    fun invite() {
        ok.performAppInvite(activity)
    }

    fun post(attachment: String) {
        ok.performPosting(activity, attachment, false)
    }

    @Throws(JSONException::class)
    fun suggest(paramsString: String) {
        // Unlike api(), an empty string is not skipped here, so JSONObject throws on it.
        val params = jsonToMap(JSONObject(paramsString))
        ok.performAppSuggest(activity, params)
    }

    /**
     * Returns true when the request code belongs to an OAuth or widget flow and was handled, and
     * false so the caller can process other results.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (Odnoklassniki.of(activity).isActivityRequestOAuth(requestCode)) {
            Odnoklassniki.of(activity).onAuthActivityResult(
                requestCode,
                resultCode,
                data,
                ContextOkListener(
                    activity,
                    fun (_: Context, json: JSONObject) {
                        Log.i(TAG, "Login success")
                        issueLoginResult(json)
                    },
                    fun (_: Context, _: String?) {
                        listener.onLoginResult(null)
                    },
                    fun (_: Context, error: String?) {
                        Log.i(TAG, "Login error: $error")
                        ok.clearTokens()
                        listener.onLoginResult(null)
                    }
                ))
        } else if (Odnoklassniki.of(activity).isActivityRequestViral(requestCode)) {
            Odnoklassniki.of(activity).onActivityResultResult(
                requestCode,
                resultCode,
                data,
                ContextOkListener(
                    activity,
                    fun (_: Context, json: JSONObject) {
                        Log.i(TAG, "Widget success: $json")
                        listener.onWidgetResponse(json.toString())
                    },
                    null,
                    fun (_: Context, error: String?) {
                        Log.i(TAG, "Widget error: $error")
                        // A widget failure is reported as an empty string rather than as JSON.
                        listener.onWidgetResponse("")
                        if (error?.lowercase()?.indexOf("expired")?.let { it > -1 } == true) {
                            listener.onSessionExpired()
                        }
                    }
                ))
        } else {
            return false
        }
        return true
    }

    // The access token and the session secret are handed on together, separated by '|'
    private fun issueLoginResult(json: JSONObject) {
        // getString throws JSONException if either key is missing; for example, token abc and
        // secret xyz give abc|xyz.
        listener.onLoginResult(
            OKAuth(
                json.getString("access_token") +
                        "|" +
                        json.getString("session_secret_key")
            )
        )
    }

    // Only string values are kept
    @Throws(JSONException::class)
    private fun jsonToMap(json: JSONObject): HashMap<String, String> = mutableMapOf<String, String>().apply {
        // Numbers, booleans, nested objects and arrays are skipped rather than converted to text.
        json.keys().forEach { key ->
            val value = json.get(key)
            if (value is String) {
                put(key, value)
            }
        }
    } as HashMap<String, String>

    /**
     * Nests the SDK reply under the given key in a new object.
     */
    private fun wrapJson(key: String, json: JSONObject): JSONObject = JSONObject().apply {
        put(key, json)
    }

}
