/*
 * Stateless fallback for up navigation that always returns false, so up navigation is reported as
 * not handled.
 */
package com.NY19000966.schoolwires.mobile.bottombar

object AppBarNavigateUpDefault : Function0<Boolean> {
    override fun invoke(): Boolean = false
}
