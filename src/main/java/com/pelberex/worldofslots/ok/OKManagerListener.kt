package com.pelberex.worldofslots.ok

interface OKManagerListener {
    /** null when the login was cancelled or failed. */
    fun onLoginResult(auth: OKAuth?)

    fun onApiResponse(requestId: String, response: String)

    fun onSessionExpired()

    /** "" when the widget failed. */
    fun onWidgetResponse(response: String)
}
