package com.pelberex.worldofslots.fb

interface FacebookManagerListener {
    /** null when the login was cancelled or failed. */
    fun onLoginResult(auth: FacebookAuth?)

    fun onGraphResponse(requestId: String, response: String?)

    /** The recipients' ids joined by commas, "" when no request was sent. */
    fun onGameResponse(recipients: String)
}
