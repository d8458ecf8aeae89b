/*
 * A view that receives configuration changes and, after the base View handling runs, asks its
 * owning BottomBarActivity to recompute window size classes.
 */
package com.NY19000966.schoolwires.mobile.bottombar

import android.content.res.Configuration
import android.view.View

class ConfigurationChangeView(
    private val activity: BottomBarActivity
) : View(activity) {
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        activity.computeWindowSizeClasses()
    }
}
