/*
 * Wraps a Kotlin lambda as AppBarConfiguration.OnNavigateUpListener, returning exactly what the
 * lambda returns on each up navigation.
 */
package com.NY19000966.schoolwires.mobile.bottombar

import androidx.navigation.ui.AppBarConfiguration

class NavigateUpListener(
    private val function: () -> Boolean
) : AppBarConfiguration.OnNavigateUpListener {
    override fun onNavigateUp(): Boolean = function.invoke()
}
