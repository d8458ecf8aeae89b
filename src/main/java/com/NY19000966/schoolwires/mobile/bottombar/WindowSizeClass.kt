/*
 * Three size buckets declared smallest to largest, so ordinal order follows size.
 */
package com.NY19000966.schoolwires.mobile.bottombar

enum class WindowSizeClass {
    COMPACT,
    MEDIUM,
    EXPANDED
}
