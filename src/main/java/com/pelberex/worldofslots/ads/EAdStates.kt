/*
 * The five states an ad moves between, from NONE to SUSPENDED.
 */
package com.pelberex.worldofslots.ads

enum class EAdStates {
	NONE,
	LOADING,
	READY,
	SHOWING,
	SUSPENDED
}
