/*
 * Holds the OK login credential that the manager hands to its listener.
 */
package com.pelberex.worldofslots.ok

import kotlinx.serialization.Serializable

@Serializable
data class OKAuth(val accessToken : String)
