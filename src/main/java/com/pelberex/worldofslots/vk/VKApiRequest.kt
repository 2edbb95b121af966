package com.pelberex.worldofslots.vk

import com.vk.api.sdk.VKApiManager
import com.vk.api.sdk.VKMethodCall
import com.vk.api.sdk.internal.ApiCommand
import org.json.JSONObject

/**
 * Calls the VK API method cmd with the parameters of the JSON object paramString and answers the
 * raw response text. A malformed paramString throws JSONException when the request is built.
 */
class VKApiRequest(private val cmd: String, paramString: String, private val lang: String) : ApiCommand<String>() {
    private val params = JSONObject(paramString)

    override fun onExecute(manager: VKApiManager): String {
        val args = params.keys().asSequence().associateWith { params.get(it).toString() }
        return manager.execute(VKMethodCall(cmd, args + ("lang" to lang)))
    }
}
