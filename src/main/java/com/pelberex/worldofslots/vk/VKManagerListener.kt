package com.pelberex.worldofslots.vk

interface VKManagerListener {
    /** null when the login failed. */
    fun onLoginResult(auth: VKAuth?)

    fun onApiResponse(requestId: String, response: String)

    fun onWallPost(success: Boolean)
}
