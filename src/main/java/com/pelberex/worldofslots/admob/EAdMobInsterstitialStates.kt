/*
 * States of an AdMob interstitial; unlike the other ad state sets, it has no SHOWING.
 */
package com.pelberex.worldofslots.admob

enum class EAdMobInsterstitialStates {
    NONE,
    LOADING,
    READY,
    SUSPENDED
}
