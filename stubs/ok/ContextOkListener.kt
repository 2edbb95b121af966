// Stand-in for the OK SDK's ContextOkListener (ru.ok.android.sdk): only what the app calls. A
// cancel goes to onError when no cancel handler is given.
package ru.ok.android.sdk

import android.content.Context
import org.json.JSONObject

class ContextOkListener(
    private val context: Context,
    private val success: ((Context, JSONObject) -> Unit)?,
    private val cancel: ((Context, String?) -> Unit)?,
    private val error: ((Context, String?) -> Unit)?
) {
    fun onSuccess(json: JSONObject) {
        success?.invoke(context, json)
    }

    fun onCancel(message: String?) {
        (cancel ?: error)?.invoke(context, message)
    }

    fun onError(message: String?) {
        error?.invoke(context, message)
    }
}
