package com.pelberex.worldofslots.vk.requests

import com.vk.api.sdk.VKApiManager
import com.vk.api.sdk.VKMethodCall
import com.vk.api.sdk.internal.ApiCommand
import org.json.JSONObject

/**
 * Posts message with its attachments to the signed-in user's wall and answers the new post's id.
 */
class VKWallPostCommand(private val message: String, private val attachemnts: String) : ApiCommand<Int>() {
    override fun onExecute(manager: VKApiManager): Int {
        val call = VKMethodCall("wall.post", mapOf("message" to message, "attachments" to attachemnts))
        return JSONObject(manager.execute(call)).getJSONObject("response").getInt("post_id")
    }
}
