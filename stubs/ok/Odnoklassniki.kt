// Stand-in for the OK SDK (ru.ok.android.sdk), which is not rebuilt here: only the members that the
// app calls. Authorization and the invite, posting and suggest widgets start their screen for
// result, as the real SDK does; the app's onActivityResult hands the answer back (access_token and
// session_secret_key extras, or a "result" JSON extra, or an "error" extra). The signed-in user's
// tokens are kept; API calls answer on the main looper with JSON built from the request, or with
// the error's message text when nobody is signed in or no method is named.
package ru.ok.android.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import ru.ok.android.sdk.util.OkAuthType

class Odnoklassniki(context: Context, private val appId: String, appKey: String) {
    private val prefs = context.getSharedPreferences("ok_sdk", Context.MODE_PRIVATE)

    init {
        instance = this
    }

    private fun tokens(): JSONObject? {
        val token = prefs.getString(ACCESS_TOKEN, null) ?: return null
        return JSONObject().put(ACCESS_TOKEN, token).put(SESSION_SECRET_KEY, prefs.getString(SESSION_SECRET_KEY, null))
    }

    fun checkValidTokens(listener: ContextOkListener) = post {
        tokens()?.let { listener.onSuccess(it) } ?: listener.onError("No valid token")
    }

    fun requestAuthorization(activity: Activity, redirectUri: String, authType: OkAuthType, vararg scopes: String) {
        val intent = Intent("ru.ok.android.AUTHORIZE").putExtra("client_id", appId)
            .putExtra("redirect_uri", redirectUri).putExtra("auth_type", authType.name).putExtra("scopes", scopes)
        activity.startActivityForResult(intent, OAUTH_REQUEST)
    }

    fun clearTokens() {
        prefs.edit().clear().apply()
    }

    fun requestAsync(method: String, params: Map<String, String>?, listener: ContextOkListener) = post {
        if (tokens() == null) {
            listener.onError("PARAM_SESSION_EXPIRED : Session expired")
        } else if (method.isEmpty()) {
            listener.onError("METHOD : Method is not specified")
        } else {
            listener.onSuccess(JSONObject().put("method", method).put("params", JSONObject(params.orEmpty())))
        }
    }

    fun performAppInvite(activity: Activity) = widget(activity, INVITE_REQUEST, Intent("ru.ok.android.INVITE"))

    fun performPosting(activity: Activity, attachment: String, userTextEnabled: Boolean) =
        widget(activity, POSTING_REQUEST, Intent("ru.ok.android.POST").putExtra("attachment", attachment).putExtra("user_text_enabled", userTextEnabled))

    fun performAppSuggest(activity: Activity, params: HashMap<String, String>) =
        widget(activity, SUGGEST_REQUEST, Intent("ru.ok.android.SUGGEST").putExtra("params", params))

    private fun widget(activity: Activity, requestCode: Int, intent: Intent) {
        activity.startActivityForResult(intent.putExtra("client_id", appId), requestCode)
    }

    fun isActivityRequestOAuth(requestCode: Int) = requestCode == OAUTH_REQUEST

    fun isActivityRequestViral(requestCode: Int) = requestCode in listOf(INVITE_REQUEST, POSTING_REQUEST, SUGGEST_REQUEST)

    fun onAuthActivityResult(requestCode: Int, resultCode: Int, data: Intent?, listener: ContextOkListener): Boolean {
        if (!isActivityRequestOAuth(requestCode)) return false
        val token = data?.getStringExtra(ACCESS_TOKEN)
        val secret = data?.getStringExtra(SESSION_SECRET_KEY)
        answer(resultCode, data, listener) {
            if (token == null || secret == null) {
                listener.onError("No token in the answer")
            } else {
                prefs.edit().putString(ACCESS_TOKEN, token).putString(SESSION_SECRET_KEY, secret).apply()
                listener.onSuccess(tokens()!!)
            }
        }
        return true
    }

    fun onActivityResultResult(requestCode: Int, resultCode: Int, data: Intent?, listener: ContextOkListener): Boolean {
        if (!isActivityRequestViral(requestCode)) return false
        answer(resultCode, data, listener) { listener.onSuccess(JSONObject(data?.getStringExtra("result") ?: "{}")) }
        return true
    }

    /** An "error" extra fails, RESULT_OK succeeds, anything else is a cancel. */
    private fun answer(resultCode: Int, data: Intent?, listener: ContextOkListener, success: () -> Unit) {
        val error = data?.getStringExtra("error")
        when {
            error != null -> listener.onError(error)
            resultCode == Activity.RESULT_OK -> success()
            else -> listener.onCancel("Cancelled")
        }
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        private const val ACCESS_TOKEN = "access_token"
        private const val SESSION_SECRET_KEY = "session_secret_key"
        private const val OAUTH_REQUEST = 0x0C01
        private const val INVITE_REQUEST = 0x0C02
        private const val POSTING_REQUEST = 0x0C03
        private const val SUGGEST_REQUEST = 0x0C04
        private var instance: Odnoklassniki? = null

        fun of(context: Context) = instance ?: throw IllegalStateException("Odnoklassniki is not created")
    }
}
