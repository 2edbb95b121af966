/*
 * Load, show and suspend states of a mediated AdMob ad.
 */
package com.pelberex.worldofslots.admob

enum class EAdMobMedStates {
    NONE,
    LOADING,
    READY,
    SHOWING,
    SUSPENDED
}
