package com.NY19000966.schoolwires.mobile.bottombar

import android.view.View

/**
 * The view BottomBarActivity adds to its layout so that it hears about configuration changes
 * (View.onConfigurationChanged is called even when the activity's own callback is not) and works
 * out its window size classes again. It shows nothing.
 */
fun BottomBarActivity.createPlayerMotionUI(): View {
    return ConfigurationChangeView(this)
}
