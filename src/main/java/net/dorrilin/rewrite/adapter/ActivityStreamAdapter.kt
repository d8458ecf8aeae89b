/*
 * Binds a list of activity stream items to RecyclerView rows. Each row shows the organisation name
 * and image, a title, plain text, a reformatted date and a category icon. refreshListItems swaps
 * in a whole new list and rebinds every row, and fillData fills a row from the item at its
 * position. The category icon is chosen by comparing the item's feed type text with the toString
 * text of StreamItem.Type values.
 */
package net.dorrilin.rewrite.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.NY19000966.schoolwires.mobile.Marketplace
import com.NY19000966.schoolwires.mobile.PLUtil
import com.NY19000966.schoolwires.mobile.R
import com.innovattic.font.FontTextView
import com.squareup.picasso.Picasso

import net.dorrilin.common.DateUtil
import net.dorrilin.common.model.Feed
import net.dorrilin.common.model.StreamItem
import net.dorrilin.rewrite.model.ItemsItem

class ActivityStreamAdapter(context: Context) : RecyclerView.Adapter<ActivityStreamAdapter.ViewHolder>() {

    private var mContext: Context = context
    private var mActivityStreamList: ArrayList<ItemsItem> = ArrayList()
    private var mStreamClickListener: ActivityStreamClickListener? = null

    private fun inflate(parent: ViewGroup, layoutId: Int, attachToRoot: Boolean = false): View {
        return LayoutInflater.from(parent.context).inflate(layoutId, parent, attachToRoot)
    }

    /**
     * Keeps the caller's list itself, not a copy, and redraws every row; getItemCount follows
     * whatever list is held.
     */
    fun refreshListItems(activityStreamItems: ArrayList<ItemsItem>) {
        mActivityStreamList = activityStreamItems
        notifyDataSetChanged()
    }

    /**
     * Every row uses the same layout, so viewType is not consulted.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflate(parent, R.layout.rewrite_news_list_item, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.fillData(holder, position)
    }

    override fun getItemCount(): Int = mActivityStreamList.size

    /**
     * Looks up the six child views once per holder and registers the holder as the whole row's
     * click handler.
     */
    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val mTvOrgName : FontTextView = itemView.findViewById(R.id.txtOrgName)
        private val mTvOrgTitle : FontTextView = itemView.findViewById(R.id.txtOrgTitle)
        private val mTvOrgDescription : FontTextView = itemView.findViewById(R.id.txtOrgDescription)
        private val mTvTime : FontTextView = itemView.findViewById(R.id.txtTime)
        private val mCategoryIcon : ImageView = itemView.findViewById(R.id.categoryImage)
        private val mOrgImage : ImageView = itemView.findViewById(R.id.orgImage)

        init {
            itemView.setOnClickListener(this)
        }

        fun fillData(holder: ViewHolder, position: Int){
            // The position comes from onBindViewHolder, so it lies within the list as long as the
            // list only changes through refreshListItems.
            val activityStreamBean = mActivityStreamList[position]

            mTvOrgName.text = activityStreamBean.orgName

            // The string template turns a null URL into the text null before PLUtil.validateString
            // checks it.
            val orgImageURL = "${activityStreamBean.orgThumbnailUrl}"
            if (PLUtil.validateString(orgImageURL)){
                Picasso.get()
                    .load(orgImageURL)
                    .into(mOrgImage)
            } else {
                // A rejected URL shows the default organisation image, so a recycled view does not
                // keep the previous item's image.
                Picasso.get().load(R.drawable.rewrite_ic_org_default).into(mOrgImage)
            }

            mTvOrgTitle.text = activityStreamBean.title
            mTvOrgDescription.text = activityStreamBean.plaintext

            // The time text is read with the pattern year-month-day and written back as day
            // without a leading zero, short month name and four-digit year. Both steps use the
            // login organisation's time zone, so the shown day matches that zone. A null time
            // becomes the text null before parsing.
            val dateTime = DateUtil.parseDateTime("${activityStreamBean.time}", "yyyy-MM-dd", PLUtil.getLoginOrgTimezone())
            mTvTime.text = DateUtil.formatDateTime(dateTime, "d MMM yyyy", PLUtil.getLoginOrgTimezone())

            // a recycled holder may still have the icon hidden from an advertisement
            mCategoryIcon.visibility = View.VISIBLE
            // Each branch matches feedType against a StreamItem.Type's toString text. A null type
            // gets the new-notification icon. Any type not listed gets its icon from
            // Feed.getTypeImageResource.
            when (activityStreamBean.feedType) {
                StreamItem.Type.MEDIA_ENTRY.toString() -> {
                    if ("${activityStreamBean.feedType}".isNotEmpty()) {
                        mCategoryIcon.setImageResource(Feed.getTypeImageResource("${activityStreamBean.feedType}"))
                    } else {
                        mCategoryIcon.setImageResource(R.drawable.ic_parentlink_small)
                    }
                }
                StreamItem.Type.FEED_ENTRY.toString() -> {
                    if ("${activityStreamBean.feedType}".isNotEmpty()) {
                        mCategoryIcon.setImageResource(Feed.getTypeImageResource("${activityStreamBean.feedType}"))
                    } else {
                        mCategoryIcon.setImageResource(R.drawable.ic_parentlink_small)
                    }
                }
                StreamItem.Type.FLYER.toString() -> mCategoryIcon.setImageResource(R.drawable.ic_flyers)
                StreamItem.Type.MARKETPLACE.toString() -> mCategoryIcon.setImageResource(Marketplace.logoImage())
                StreamItem.Type.CALENDAR_EVENT.toString() -> mCategoryIcon.setImageResource(net.dorrilin.common.R.drawable.ic_calendar_stream)
                StreamItem.Type.CAFETERIA_MENU_DAY.toString() -> mCategoryIcon.setImageResource(net.dorrilin.common.R.drawable.ic_nutrislice)
                StreamItem.Type.ADVERTISEMENT.toString() -> mCategoryIcon.visibility = View.GONE
                null -> mCategoryIcon.setImageResource(net.dorrilin.common.R.drawable.ic_notification_new)
                else -> mCategoryIcon.setImageResource(Feed.getTypeImageResource(activityStreamBean.feedType))
            }

        }

        override fun onClick(v: View) {
        }

    }

    /**
     * Callers register this through setOnClickListener. The field that holds it is nullable, so an
     * adapter with no listener set is allowed.
     */
    interface ActivityStreamClickListener {
        fun onStreamClick(orgName: String, position: String)
    }

    fun setOnClickListener(listener: ActivityStreamClickListener) {
        mStreamClickListener = listener
    }

}
