/*
 * One notification to schedule; delay and duration are in seconds.
 */
package com.pelberex.worldofslots.notifications

import kotlinx.serialization.Serializable

@Serializable
data class NotificationData(val id: Int, val title: String, val message: String, val delay: Int, val duration: Int)
