/*
 * Moves one ad through the loading, ready, showing and suspended states, while subclasses do the
 * actual load and show and report back through the protected callbacks. Every state change goes
 * through setState, which turns state changes into listener events. A failed load suspends the
 * unit, and a reload follows after SUSPEND_DELAY_SECONDS on the main thread.
 */
package com.pelberex.worldofslots.ads

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pelberex.worldofslots.videoAd.EVideoAdEvents

abstract class AdUnit(
	private val tag: String,
	private val SUSPEND_DELAY_SECONDS: Int,
	private val listener: AdListener
) {

	private var _state: EAdStates = EAdStates.NONE

	private var _showing = false

	private val state: EAdStates
		get() = _state

	/**
	 * Only real changes are logged and reported; READY_CHANGED fires both on entering READY and on
	 * leaving it, for example READY to SHOWING.
	 */
	private fun setState(value: EAdStates) {
		if(value != _state) {
			Log.i(tag, "state: ${_state.name}->${value.name}")

			val wasReady = _state == EAdStates.READY

			_state = value

			if(_state == EAdStates.SHOWING) {
				_showing = true
				listener.onEvent(EVideoAdEvents.SHOW_STARTED)
			}

			if(_state == EAdStates.READY || wasReady) {
				listener.onEvent(EVideoAdEvents.READY_CHANGED)
			}
		}
	}

	val ready: Boolean
		get() = state == EAdStates.READY

	protected open fun reload() {
		setState(EAdStates.LOADING)
		this.executeAdLoad()
	}

	protected abstract fun executeAdLoad()

	protected fun onAdLoaded() {
		Log.i(tag, "onAdLoaded")
		setState(EAdStates.READY)
	}

	protected abstract fun onAdFailedToLoadDescription(failure: Any): String

	protected fun onAdFailedToLoad(failure: Any) {
		Log.i(tag, "onAdFailedToLoad " + this.onAdFailedToLoadDescription(failure))
		// The suspension is posted to the main looper, so the state change and the delayed retry
		// run on the main thread whichever thread reported the failure.
		Handler(Looper.getMainLooper()).post {
			this.suspend()
		}
	}

	protected fun onShown(needReload: Boolean = true) {
		// _showing makes the finish events fire at most once per show, even if both onShown and
		// finishVideo are reached.
		if (_showing) {
			_showing = false
			listener.onFinish()
			listener.onEvent(EVideoAdEvents.READY_CHANGED)
		}

		if(needReload)
			reload()
	}

	protected fun finishVideo(needReward: Boolean, needReload: Boolean = true) {
		if (_showing) {
			_showing = false
			if (needReward) {
				listener.onEvent(EVideoAdEvents.SHOW_COMPLETED)
			} else {
				listener.onEvent(EVideoAdEvents.SHOW_CLOSED)
			}
		}

		if(needReload)
			reload()
	}

	fun show() {
		Log.i(tag, "show read=$ready")

		if(!ready)
			return;

		setState(EAdStates.SHOWING)
		this.executeAdShow()
	}

	protected abstract fun executeAdShow()

	private fun suspend() {
		setState(EAdStates.SUSPENDED)
		Handler(Looper.getMainLooper())
				.postDelayed({
					this.reload()
				}, SUSPEND_DELAY_SECONDS * 1000L)
	}
}
