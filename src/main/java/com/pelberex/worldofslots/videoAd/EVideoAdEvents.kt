/*
 * Events that a video ad reports; the page hears their names, e.g. 'SHOW_STARTED'.
 */
package com.pelberex.worldofslots.videoAd

enum class EVideoAdEvents {
    READY_CHANGED,
    SHOW_STARTED,
    SHOW_COMPLETED,
    SHOW_CLOSED
}
