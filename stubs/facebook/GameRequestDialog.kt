// Stand-in for the Facebook SDK's game request dialog (com.facebook.share.widget): only the members
// that the app calls. show() starts the dialog for result, as the real SDK does; the app's
// onActivityResult hands its answer (the "to" recipients) back through the CallbackManager.
package com.facebook.share.widget

import android.app.Activity
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.answer
import com.facebook.share.model.GameRequestContent

class GameRequestDialog(private val activity: Activity) {
    class Result(val requestRecipients: List<String>)

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<Result>) {
        callbackManager.registerCallback(CallbackManager.GAME_REQUEST) { resultCode, data ->
            callback.answer(resultCode, data) { Result(it.getStringArrayListExtra("to").orEmpty()) }
        }
    }

    fun show(content: GameRequestContent) {
        val intent = Intent("com.facebook.GAME_REQUEST")
            .putExtra("message", content.message)
            .putStringArrayListExtra("to", ArrayList(content.recipients))
            .putExtra("filters", content.filters?.name)
        activity.startActivityForResult(intent, CallbackManager.GAME_REQUEST)
    }
}
