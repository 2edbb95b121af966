// Stand-in for the VK SDK's command type (com.vk.api.sdk.internal): a command runs its calls
// against the API manager and answers its result.
package com.vk.api.sdk.internal

import com.vk.api.sdk.VKApiManager

abstract class ApiCommand<T> {
    abstract fun onExecute(manager: VKApiManager): T
}
