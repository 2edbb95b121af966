// Stand-in for the Facebook SDK's login (com.facebook.login): only the members that the app calls.
// Login starts the sign-in screen for result, as the real SDK does; the app's onActivityResult
// hands its answer (user_id and access_token extras) back through the CallbackManager.
package com.facebook.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.LoginStatusCallback
import com.facebook.answer

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.registerCallback(CallbackManager.LOGIN_REQUEST) { resultCode, data ->
            callback.answer(resultCode, data) {
                val token = AccessToken(it.getStringExtra("access_token")!!, it.getStringExtra("user_id")!!)
                AccessToken.setCurrentAccessToken(token)
                LoginResult(token)
            }
        }
    }

    /** Answers the kept token without showing anything, or fails when there is none. */
    fun retrieveLoginStatus(context: Context, callback: LoginStatusCallback) {
        Handler(Looper.getMainLooper()).post {
            AccessToken.getCurrentAccessToken()?.let { callback.onCompleted(it) } ?: callback.onFailure()
        }
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val intent = Intent("com.facebook.LOGIN").putStringArrayListExtra("permissions", ArrayList(permissions))
        activity.startActivityForResult(intent, CallbackManager.LOGIN_REQUEST)
    }

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    companion object {
        private val instance = LoginManager()

        fun getInstance() = instance
    }
}
