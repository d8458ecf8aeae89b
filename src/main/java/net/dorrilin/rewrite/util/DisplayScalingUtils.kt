/*
 * Maps a gesture threshold to how many items fit on a page and on the home view, and stores both
 * counts in shared mutable fields. The fields hold 0 until setDisplayPixelValues first runs, and
 * each call overwrites both together.
 */
package net.dorrilin.rewrite.util

import android.content.Context
import android.util.Log
import net.dorrilin.common.PLLog

object DisplayScalingUtils {
    var totalItems: Int = 0
    var itemsPerPage = 0
    var homeCount = 0

    /**
     * size, isHome and showMarquee are only logged or unused; only gestureThreshold decides the
     * counts.
     */
    fun setDisplayPixelValues(gestureThreshold:Int, size: String, isHome :Boolean, showMarquee: Boolean) {
        PLLog.debug("vivz","Display Threshold => $gestureThreshold")
        PLLog.debug("vivz", "Window Size => $size")
        // Smaller thresholds give more items. For example, 30 gives 27 per page and 18 on home,
        // and 50 gives 12 and 6. The ranges together cover every Int, so one branch always
        // applies.
        when (gestureThreshold) {
            in Int.MIN_VALUE..33 -> {
                itemsPerPage = 27
                homeCount = 18
            }
            in 34..36 -> {
                itemsPerPage = 24
                homeCount = 15
            }
            in 37..40 -> {
                itemsPerPage = 21
                homeCount = 15
            }
            in 41..43 -> {
                itemsPerPage = 18
                homeCount = 12
            }
            in 44..47 -> {
                itemsPerPage = 15
                homeCount = 9
            }
            in 48..54 -> {
                itemsPerPage= 12
                homeCount = 6
            }
            in 55..Int.MAX_VALUE -> {
                itemsPerPage = 9
                homeCount = 3
            }
        }
    }

    private fun getScreenHeight(context: Context): Int {
        val dm = context.resources.displayMetrics
        val screenHeight = dm.heightPixels
        Log.d("vivz", "Screen Height ==>$screenHeight")
        return screenHeight
    }
}
