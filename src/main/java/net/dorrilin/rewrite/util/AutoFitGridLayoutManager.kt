package net.dorrilin.rewrite.util

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max

/**
 * A grid with as many columns as fit the list's width at the given column width (in pixels), and
 * at least one: a 1080 px wide list with columns of 300 px gets 3 columns. The count is worked out
 * again whenever the list's width changes.
 */
class AutoFitGridLayoutManager(context: Context, private val columnWidth: Int) :
    GridLayoutManager(context, 1) {

    private var lastTotalSpace = -1

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // A vertical grid lays columns across the width, a horizontal one down the height, in both
        // cases less padding.
        val totalSpace = if (orientation == VERTICAL) {
            width - paddingRight - paddingLeft
        } else {
            height - paddingTop - paddingBottom
        }
        // Before the first measure the space is 0 and the count stays 1. A column width of 0 or
        // less never changes it.
        if (columnWidth > 0 && totalSpace > 0 && totalSpace != lastTotalSpace) {
            spanCount = max(1, totalSpace / columnWidth)
            lastTotalSpace = totalSpace
        }
        super.onLayoutChildren(recycler, state)
    }
}
