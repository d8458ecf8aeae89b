/*
 * Shows one page of icon buttons in a RecyclerView, each with a title, an icon and, for the REACH
 * type, a badge count. For each holder, fillData picks the title text by device type. It loads the
 * icon from a URL through an SVG-capable Coil loader or from a drawable named after the item
 * through Glide, and it sets the badge. Taps go to the single MoreIconClickListener, which must be
 * set through setOnClickListener before the first tap because the field is lateinit.
 */
package net.dorrilin.rewrite.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.NY19000966.schoolwires.mobile.PLUtil
import com.NY19000966.schoolwires.mobile.R
import com.bumptech.glide.Glide
import com.innovattic.font.FontTextView
import net.dorrilin.common.badge.MaterialBadgeTextView
import net.dorrilin.common.permission.provider.TedPermissionProvider
import net.dorrilin.rewrite.model.ButtonsItem
import net.dorrilin.rewrite.util.DeviceUtil
import java.util.Locale

/**
 * The list may hold null entries; the bind and click code treats them with safe calls in some
 * places and non-null assertions in others.
 */
class MoreIconsInnerAdapter(
    private var mContext: Context,
    private var mMoreIconsList: List<ButtonsItem?>
) :
    RecyclerView.Adapter<MoreIconsInnerAdapter.ViewHolder>() {

    private lateinit var mMoreClickListener: MoreIconClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = parent.inflate(R.layout.rewrite_more_icon_list_item, false)
        return ViewHolder(view)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.fillData(holder, position)
    }

    override fun getItemCount(): Int {
        return mMoreIconsList.size
    }

    fun setOnClickListener(listener: MoreIconClickListener) {
        mMoreClickListener = listener
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val mMoreIconsParent: ConstraintLayout = view.findViewById(R.id.imageParent)
        private val mTvMoreIconName: FontTextView = view.findViewById(R.id.moreIconName)
        private val mMoreIcon: ImageView = view.findViewById(R.id.moreIcon)
        private val mBadgeCountView: MaterialBadgeTextView =
            view.findViewById(net.dorrilin.common.R.id.badge_view)
        /**
         * The type is sent as text, which is "null" when the item has no type; the item itself is
         * asserted non-null.
         */
        override fun onClick(v: View) {
            mMoreClickListener.onMoreIconClick(
                mMoreIconsList[adapterPosition]?.type.toString(),
                mMoreIconsList[adapterPosition]!!
            )
        }

        init {
            view.setOnClickListener(this)
        }

        /**
         * On phones the title goes through formatName to shorten long words; on tablets it is
         * shown whole, and the item is asserted non-null.
         */
        fun fillData(viewHolder: ViewHolder, position: Int) {
            val moreIcons = mMoreIconsList[position]
            val isTablet = DeviceUtil.isTablet(mContext)
            if (!isTablet) {
                mTvMoreIconName.text = moreIcons?.title?.let { formatName(it) }
            } else {
                mTvMoreIconName.text = moreIcons!!.title
            }
            // toString() on a null type gives the text "null"; a missing imageID is empty, so the
            // type is used instead.
            val iconName = moreIcons?.type.toString()
            val imageId = moreIcons?.imageID.orEmpty()
            val imageUrl = moreIcons?.imageUrl.toString()
            // Worked example: imageID "Calendar" gives name "calendar" and resource "ic_calendar";
            // an empty imageID with type "NEWS" gives "ic_news".
            val name = if (imageId.isNotEmpty()) imageId.lowercase(Locale.getDefault()) else iconName.lowercase(
                Locale.getDefault()
            )
            // The resource id is worked out on every bind, but only the Glide branch below uses
            // it.
            val resID = PLUtil.getDrawableResourceID("ic_$name")
            if (PLUtil.validateString(imageUrl)) {
               loadUrl(mMoreIcon,imageUrl)
            } else {
                // If loading resID fails, Glide shows the placeholder drawable instead.
                Glide.with(mContext).load(resID).error(R.drawable.rewrite_ic_more_place_holder)
                    .into(mMoreIcon)
            }
            // The badge is shown only for the REACH type. The else branch hides it again, which
            // matters because holders are recycled and a view that once showed a REACH badge would
            // otherwise keep it.
            if ("REACH" == iconName) {
                mBadgeCountView.visibility = View.VISIBLE
                mBadgeCountView.setBadgeCount(PLUtil.getReachBadgeCount())

                // set color
                if (PLUtil.isBranded()){
                mBadgeCountView.setBackgroundColor(
                    ContextCompat.getColor(
                        TedPermissionProvider.context,
                        net.dorrilin.common.R.color.rewrite_badge_color_branded
                    )
                )}
                else{
                    mBadgeCountView.setBackgroundColor(
                        ContextCompat.getColor(
                            TedPermissionProvider.context,
                            net.dorrilin.common.R.color.rewrite_badge_color_generic
                        )
                    )
                }
            }else{
                mBadgeCountView.visibility =View.GONE
            }
        }
    }

    /**
     * A single word longer than 12 characters is cut to 12 plus "...". For example,
     * "Transportation" becomes "Transportati...". With two words, a long first word keeps only its
     * cut form and drops the second. If only the second word is long, the result is split over two
     * lines, so "Lunch Transportation" becomes "Lunch\nTransportati...". Three or more words, or
     * shorter words, come back unchanged.
     */
    private fun formatName(moreName: String): CharSequence {
        var formattedMoreName: CharSequence = moreName
        val moreArray = moreName.split(" ")
        if (moreArray.size == 1 && moreName.length > 12) {
            formattedMoreName = moreName.substring(0, 12) + "..."
        } else if (moreArray.size == 2 && moreArray[0].length > 12) {
            formattedMoreName = moreArray[0].substring(0, 12) + "..."
        } else if (moreArray.size == 2 && moreArray[1].length > 12) {
            formattedMoreName = moreArray[0] + "\n" + moreArray[1].substring(0, 12) + "..."
        }
        return formattedMoreName
    }

    private fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false) =
        LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)

    interface MoreIconClickListener {
        fun onMoreIconClick(type: String, bean: ButtonsItem)
    }

    /**
     * Each call builds a new ImageLoader with an SVG decoder, so every bind that takes the URL
     * path gets its own loader. The request fades in over 500 ms and falls back to the placeholder
     * drawable on error.
     */
    fun loadUrl(imageView: ImageView, url: String) {
        val context = imageView.context
        val imageLoader = ImageLoader.Builder(context)
            .componentRegistry(ComponentRegistry.Builder().apply {
                add(SvgDecoder(context))
            }.build())
            .build()
        val request = ImageRequest.Builder(context)
            .crossfade(true)
            .crossfade(500)
            .error(R.drawable.rewrite_ic_more_place_holder)
            .data(url)
            .target(imageView)
            .build()
        imageLoader.enqueue(request)
    }

}
