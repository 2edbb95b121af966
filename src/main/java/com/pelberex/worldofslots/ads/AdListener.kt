/*
 * Callbacks through which an ad unit reports video ad events and its finish.
 */
package com.pelberex.worldofslots.ads

import com.pelberex.worldofslots.videoAd.EVideoAdEvents

interface AdListener {
	fun onEvent(type: EVideoAdEvents)

	fun onFinish()
}
