/*
 * Wraps the Facebook SDK for one Activity: login, Graph API calls, game request dialogs and app
 * event logging. Results reach the caller asynchronously through FacebookManagerListener, not as
 * return values. The login and game-request callbacks are registered at construction on a shared
 * CallbackManager. The host Activity must therefore forward its activity results to
 * onActivityResult for those callbacks to fire.
 */
package com.pelberex.worldofslots.fb

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.LoginStatusCallback
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.model.GameRequestContent
import com.facebook.share.widget.GameRequestDialog
import java.math.BigDecimal
import java.util.Currency
import org.json.JSONObject

class FacebookManager(val activity: Activity,
                      val listener: FacebookManagerListener,
                      private val callbackManager: CallbackManager = CallbackManager.Factory.create(),
                      private val gameRequestDialog: GameRequestDialog = GameRequestDialog(activity),
                      private val eventLogger: AppEventsLogger = AppEventsLogger.newLogger(activity)) {

    private val TAG = "FacebookManager"

    /**
     * Login cancels and errors report null to the listener, and game-request cancels and errors
     * report an empty string, so the caller can tell failure apart from success.
     */
    init {
        LoginManager.getInstance().registerCallback(callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(result: LoginResult?) {
                        val accessToken = result!!.accessToken!!
                        Log.i(TAG,
                                "Login onSuccess")
                        listener.onLoginResult(accessToken.toFacebookAuth())
                    }

                    override fun onCancel() {
                        Log.i(TAG, "Login onCancel")
                        listener.onLoginResult(null)
                    }

                    override fun onError(error: FacebookException?) {
                        Log.i(TAG, "Login onError: ${error?.message}")
                        listener.onLoginResult(null)
                    }

                })

        gameRequestDialog.registerCallback(callbackManager, object : FacebookCallback<GameRequestDialog.Result> {
            override fun onSuccess(result: GameRequestDialog.Result?) {
                Log.i(TAG, "GameRequest onSuccess")
                // Recipient IDs are joined with commas, so ["1","2"] becomes "1,2". A null result
                // or null recipient list gives an empty string, the same as a cancel.
                listener.onGameResponse(result?.requestRecipients?.joinToString(",") ?: "")
            }

            override fun onCancel() {
                Log.i(TAG, "GameRequest onCancel")
                listener.onGameResponse("")
            }

            override fun onError(error: FacebookException?) {
                Log.i(TAG, "GameRequest onError")
                listener.onGameResponse("")
            }

        })
    }

    fun login() {
        val loginManager = LoginManager.getInstance()
        // With an active token, the SDK is first asked to confirm the login silently. The
        // interactive login starts only when that check fails or errors.
        if (AccessToken.isCurrentAccessTokenActive()) {
            loginManager.retrieveLoginStatus(activity, object : LoginStatusCallback {
                override fun onCompleted(accessToken: AccessToken) {
                    Log.i(TAG, "retrieveLoginStatus(onCompleted)")
                    listener.onLoginResult(accessToken.toFacebookAuth())
                }

                override fun onFailure() {
                    Log.i(TAG, "retrieveLoginStatus(onFailure)")
                    loginImmediate()
                }

                override fun onError(exception: Exception) {
                    Log.i(TAG, "retrieveLoginStatus(onError) exception=$exception")
                    loginImmediate()
                }

            })
        } else {
            loginImmediate()
        }
    }

    private fun loginImmediate() {
        // The outcome arrives through the LoginResult callback registered in init, driven by
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile", "user_friends"))
    }

    fun logout() {
        LoginManager.getInstance().logOut()
    }

    /**
     * Parameters arrive as a JSON object string and are converted to a Bundle. requestId is only
     * echoed back so the caller can match the asynchronous raw response to its request. A
     * malformed paramString makes JSONObject throw before any request is built.
     */
    fun graphRequest(requestId: String, path: String, paramString: String) {
        val accessToken = AccessToken.getCurrentAccessToken()
        val params = JSONObject(paramString)
        val bundle = params.toBundle()
        // The null HTTP method leaves GraphRequest on its default method.
        val request = GraphRequest(accessToken, path, bundle, null,
                GraphRequest.Callback { response ->
                    Log.d(TAG, "graphRequest response=$response")
                    listener.onGraphResponse(requestId, response.getRawResponse())
                })
        request.executeAsync()
    }

    fun gameRequest(message: String, recipients: List<String>) {
        val builder = GameRequestContent.Builder()
                .setMessage(message)

        // A non-empty recipient list targets those users directly. An empty list instead filters
        // the dialog to people who do not use the app yet.
        val requestBuilder = if (recipients.isNotEmpty()) {
            builder.setRecipients(recipients)
        } else {
            builder.setFilters(GameRequestContent.Filters.APP_NON_USERS)
        }

        gameRequestDialog.show(requestBuilder.build())
    }

    /**
     * Returns whether the shared CallbackManager handled the result; both callbacks registered in
     * init depend on this call.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    fun logFirstAppLaunch() {
        Log.i(TAG, ">>>>> logFirstAppLaunch")
        eventLogger.logEvent("fb_mobile_first_app_launch")
    }

    fun logAppLaunch() {
        Log.i(TAG, ">>>>> logAppLaunch")
        eventLogger.logEvent("fb_mobile_activate_app")
    }

    fun logEvent(name: String) {
        eventLogger.logEvent(name)
    }

    fun logLevel(value: Double) {
        val bundle = Bundle()
        bundle.putDouble("fb_level", value)
        eventLogger.logEvent("fb_mobile_level_achieved", bundle)
    }

    fun logTutorComplete() {
        val bundle = Bundle()
        bundle.putInt("fb_success", 1)
        eventLogger.logEvent("fb_mobile_tutorial_completion", bundle)
    }

    fun logPurchase(productId: String, price: BigDecimal, currency: Currency) {
        Log.i(TAG, ">>>>> logPurchase $productId, $price, ${currency.currencyCode}")
        val bundle = Bundle()
        bundle.putString("fb_content_type", "product")
        bundle.putString("fb_content_id", productId)
        // The product ID goes in as content parameters beside price and currency. For example,
        // 0.99 USD for "coins_100" logs one purchase with fb_content_id "coins_100".
        eventLogger.logPurchase(price, currency, bundle)
    }

    fun onDestroy() {
    }

    /**
     * Only top-level String, Int, Long, Double and Boolean values are copied; nested objects,
     * arrays and JSON null are skipped. For example, {"limit":5,"fields":"id"} yields an Int limit
     * and a String fields.
     */
    private fun JSONObject.toBundle(): Bundle {
        val bundle = Bundle()
        keys().forEach { key ->
            when (get(key)) {
                is String -> bundle.putString(key, getString(key))
                is Int -> bundle.putInt(key, getInt(key))
                is Long -> bundle.putLong(key, getLong(key))
                is Double -> bundle.putDouble(key, getDouble(key))
                is Boolean -> bundle.putBoolean(key, getBoolean(key))
            }
        }
        return bundle
    }

    private fun AccessToken.toFacebookAuth(): FacebookAuth {
        // Only the user ID and token string are carried over.
        return FacebookAuth(userId, token)
    }
}
