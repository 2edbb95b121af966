package com.pelberex.worldofslots.utils

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.pelberex.worldofslots.R

class Helper {
    companion object {
        private const val LOG_TAG = "Utils.Helper"

        fun hideSystemUI(window: Window, postDelayedView: View) {
            // Enables regular immersive mode.
            // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
            // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    // Hide nav bar
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    // Hide status bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)

            // Принудительный возврат в исходное состояние - при выходе из состояния 'immersive' по свайпу
            //   это вызывается ещё раз, когда таки выходим
            window.decorView.setOnSystemUiVisibilityChangeListener {
                // Setting the listener replaces the previous one, so each re-hide does not stack
                // listeners.
                if ((it and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    postDelayedView.postDelayed({ hideSystemUI(window, postDelayedView) }, 2000)
                }
            }
        }

        fun resizeToFit(activity: Activity, view: View) {
            val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val size = Point()
            wm.defaultDisplay.getSize(size)
            Log.i(LOG_TAG, "Screen size: $size")

            val params = view.layoutParams
            // The layout must contain R.id.loadingView; it gets the same size and top as view.
            val loadingView = activity.findViewById<View>(R.id.loadingView)
            val paramsLoadingView = loadingView.layoutParams

            // Caps the view at a 15:32 width-to-height ratio when the screen is taller. For
            // example, 1080x2400 gives height 1080*32/15 = 2304 and top (2400-2304)/2 = 48. Wider
            // screens are left untouched.
            if(size.x * 32 / 15 < size.y) {
                params.width = size.x
                paramsLoadingView.width = params.width
                params.height = size.x * 32 / 15
                paramsLoadingView.height = params.height
                view.top = ((size.y - params.height) / 2)
                loadingView.top = view.top
                Log.i(LOG_TAG, "webView height=${params.height} top=${view.top}")
            }
        }
    }
}
