/*
 * Serializable pair of Facebook user ID and access token.
 */
package com.pelberex.worldofslots.fb

import kotlinx.serialization.Serializable

@Serializable
data class FacebookAuth(val userId: String, val accessToken: String)
