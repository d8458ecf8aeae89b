package net.dorrilin.rewrite.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.math.abs

/**
 * A pull-to-refresh layout that leaves sideways swipes to its content (such as a pager): once a
 * gesture has moved further sideways than the touch slop, it is no longer taken as a pull.
 */
class OnlyVerticalSwipeRefreshLayout(context: Context, attrs: AttributeSet?) :
    SwipeRefreshLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var declined = false

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                // Reset on every new gesture, so one declined swipe does not block the next pull.
                declined = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Only sideways distance is checked. Once declined, the gesture stays declined
                // even if it moves back within the slop, and returning false leaves the events to
                // the child.
                if (declined || abs(event.x - downX) > touchSlop) {
                    declined = true
                    return false
                }
            }
        }
        // UP, CANCEL and gestures still within the slop go to super, which keeps its own drag
        // state.
        return super.onInterceptTouchEvent(event)
    }
}
