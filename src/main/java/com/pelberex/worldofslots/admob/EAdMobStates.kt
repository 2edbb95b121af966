/*
 * The same five load, show and suspend states, for AdMob ads.
 */
package com.pelberex.worldofslots.admob

enum class EAdMobStates {
    NONE,
    LOADING,
    READY,
    SHOWING,
    SUSPENDED
}
