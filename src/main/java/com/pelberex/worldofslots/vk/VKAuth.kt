/*
 * Serializable pair of user id and access token from a login.
 */
package com.pelberex.worldofslots.vk

import kotlinx.serialization.Serializable

@Serializable
data class VKAuth (
    val userId: String,
    val accessToken: String
) {}
