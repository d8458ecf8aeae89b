/*
 * Pages a list of icon buttons: each item of this RecyclerView is one page holding a non-scrolling
 * grid that shows a slice of the list through a MoreIconsInnerAdapter. refreshListItems sets both
 * the list and the page count, and getItemCount returns that count rather than deriving it from
 * the list. setDisplayValues hands the window size class to DisplayScalingUtils, whose homeCount
 * and itemsPerPage decide each page's slice in onBindViewHolder. Taps in any inner grid are passed
 * on to the single MoreIconMainClickListener, which must be set before the first tap.
 */
package net.dorrilin.rewrite.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.NY19000966.schoolwires.mobile.R
import com.NY19000966.schoolwires.mobile.bottombar.BottomBarActivity
import net.dorrilin.rewrite.model.ButtonsItem
import net.dorrilin.rewrite.util.DisplayScalingUtils

class MoreIconsMainAdapter(
    private var mContext: Context,
    private var mActivity: BottomBarActivity,
    private var mIsHome: Boolean,
    private var mShowMarquee: Boolean
) : RecyclerView.Adapter<MoreIconsMainAdapter.ViewHolder>() {

    private var mMoreIconsList: ArrayList<ButtonsItem> = ArrayList()
    private lateinit var mMoreMainClickListener: MoreIconMainClickListener
    /**
     * mStartCount is the first icon of the page being bound, worked out from its position.
     */
    private var mPageCount = 0
    private var mStartCount = 0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = parent.inflate(R.layout.rewrite_more_main_icon_grid, false)
        return ViewHolder(view)

    }

    private fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false) =
        LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)

    fun refreshListItems(moreIconsList: ArrayList<ButtonsItem>, pagerCount: Int) {
        mMoreIconsList = moreIconsList
        mPageCount = pagerCount
        notifyDataSetChanged()
    }

    /**
     * Swaps the list but keeps the page count, so the existing count must still fit the new list.
     */
    fun refreshReachBadgeCount(moreIconsList: java.util.ArrayList<ButtonsItem>) {
        mMoreIconsList = moreIconsList
        notifyDataSetChanged()
    }

    /**
     * The list is emptied in place; it is the same object the caller passed to refreshListItems,
     * so the caller's list is emptied too.
     */
    fun clear() {
        mMoreIconsList.clear()
        mStartCount = 0
        mPageCount = 0
        notifyDataSetChanged()
    }

    /**
     * A size class other than the three handled leaves DisplayScalingUtils unchanged.
     */
    fun setDisplayValues(gestureThreshold: Int) {
        when (mActivity.computeWindowSizeClasses()) {
            "MEDIUM" -> {
                DisplayScalingUtils.setDisplayPixelValues(
                    gestureThreshold,
                    "MEDIUM",
                    mIsHome,
                    mShowMarquee
                )
            }
            "EXPANDED" -> {
                DisplayScalingUtils.setDisplayPixelValues(
                    gestureThreshold,
                    "EXPANDED",
                    mIsHome,
                    mShowMarquee
                )
            }
            "COMPACT" -> {
                DisplayScalingUtils.setDisplayPixelValues(
                    gestureThreshold,
                    "COMPACT",
                    mIsHome,
                    mShowMarquee
                )
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Example with a marquee, homeCount 4 and itemsPerPage 8. Page 0 starts at 0 with 4 items,
        // so it ends at 4. Page 1 starts at 4 + 0 * 8 = 4 and ends at 12. Page 2 starts at 4 + 1 *
        // 8 = 12 and ends at 20, or at the list size if that is smaller.
        val itemsPerPage: Int = if (position == 0 && mShowMarquee) {
            DisplayScalingUtils.homeCount
        } else {
            DisplayScalingUtils.itemsPerPage
        }
        // Each page starts from its own position, so a page bound again, or out of order, shows its
        // own icons; with a marquee the first page's getHomeCount() items come before the others.
        mStartCount = if (position > 0 && mShowMarquee) DisplayScalingUtils.homeCount + (position - 1) * itemsPerPage else position * itemsPerPage
        // The end is capped at the list size, but the start is not, so the page count must not
        // exceed the pages the list actually fills; subList needs a start no greater than the
        // size.
        val endCount =
            if (mStartCount + itemsPerPage < mMoreIconsList.size) {
                mStartCount + itemsPerPage
            } else {
                mMoreIconsList.size
            }

        Log.d("MoreFragment =====>> ", "Start count ======>> $mStartCount")
        Log.d("MoreFragment =====>> ", "End count ======>> $endCount")
        // subList is a view onto mMoreIconsList, not a copy, so the inner adapter sees later
        // in-place changes such as clear().
        val moreList = mMoreIconsList.subList(
            mStartCount,
            endCount
        )

        // A new inner adapter and grid layout manager are created on every bind, including rebinds
        // of the same page.
        val moreInnerAdapter = MoreIconsInnerAdapter(mContext, moreList)
        // The column count comes from a resource integer, so it can differ by configuration.
        val gridColumn = mContext.resources.getInteger(R.integer.span_count)

        holder
            .mRvMore
            .layoutManager = object : GridLayoutManager(mContext, gridColumn) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        holder.mRvMore.adapter = moreInnerAdapter

        // Each inner tap is passed on unchanged, with its type text and item, to the outer
        // listener.
        moreInnerAdapter.setOnClickListener(object : MoreIconsInnerAdapter.MoreIconClickListener {
            override fun onMoreIconClick(type: String, bean: ButtonsItem) {
                mMoreMainClickListener.onMoreIconMainClick(type, bean)
            }
        })
    }

    override fun getItemCount(): Int {
        return mPageCount
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mRvMore: RecyclerView = view.findViewById(R.id.more_recycler_view)
    }

    fun setIconClickListener(listener: MoreIconMainClickListener) {
        mMoreMainClickListener = listener
    }

    interface MoreIconMainClickListener {
        fun onMoreIconMainClick(type: String, bean: ButtonsItem)
    }
}
