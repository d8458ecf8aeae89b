/*
 * Shows highlight media items in a RecyclerView, each with a main image, a type badge and a title.
 * refreshHighlightsList replaces the list and rebinds all rows. onBindViewHolder picks the images
 * by the item's type, loading them with Coil and falling back to bundled backgrounds. Taps go from
 * the holder to the registered HighlightsClicklistener with the item's type text and the item
 * itself, so a listener must be set before any row can be tapped.
 */
package net.dorrilin.rewrite.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.NY19000966.schoolwires.mobile.R
import com.innovattic.font.FontTextView

import net.dorrilin.rewrite.model.HighlightMediaItem

class CarouselRVAdapter(context: Context) : RecyclerView.Adapter<CarouselRVAdapter.CarouselItemViewHolder>() {

    private var mContext: Context = context
    private var mHighlightsListItem = ArrayList<HighlightMediaItem>()
    /**
     * Because this is lateinit, reading it before setHighlightClicklistener has run throws
     * UninitializedPropertyAccessException, and a tap on a row reads it.
     */
    private lateinit var mHighlightsClickListener: HighlightsClicklistener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselItemViewHolder {
        // inflate custom layout
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.rewrite_highlights_item_carousel, parent, false)
        return CarouselItemViewHolder(view)
    }

    override fun getItemCount(): Int = mHighlightsListItem.size

    override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) {
        val item = mHighlightsListItem[position]

        // A null title clears the text, so a recycled holder never shows the previous item's title.
        holder.highlightsTitle.text = item.title

        // Only the types highlightMedia and link change the images; for any other type only the
        // title is set.
        if (item.type == "highlightMedia") {
            // With a URL, the thumbnail is loaded into the main image and the badge is hidden. The
            // media background shows while the image loads and stays if loading fails.
            if (!item.url.isNullOrEmpty()) {
                holder.highlightsType.visibility = View.GONE
                holder.highlightsImgView.load(item.url) {
                    placeholder(R.drawable.rewrite_highlights_bg_media)
                    error(R.drawable.rewrite_highlights_bg_media)
                }
            } else {
                // Without a URL, the badge shows the generic media background instead of a
                // thumbnail, and the main image goes back to that background.
                holder.highlightsImgView.load(R.drawable.rewrite_highlights_bg_media)
                holder.highlightsType.visibility = View.VISIBLE
                holder.highlightsType.load(R.drawable.rewrite_highlights_bg_media) {
                    placeholder(R.drawable.rewrite_highlights_bg_media)
                    error(R.drawable.rewrite_highlights_bg_media)
                }
            }
        } else if (item.type == "link") {
            // A link always shows the media background with a link badge, whatever the item's URL
            // holds.
            holder.highlightsImgView.load(R.drawable.rewrite_highlights_bg_media)
            holder.highlightsType.visibility = View.VISIBLE
            holder.highlightsType.load(R.drawable.rewrite_highlights_bg_link) {
                placeholder(R.drawable.rewrite_highlights_bg_link)
                error(R.drawable.rewrite_highlights_bg_link)
            }
        }
    }

    /**
     * Holds the passed list itself, not a copy, and rebinds every row.
     */
    fun refreshHighlightsList(highlightMediaItem: ArrayList<HighlightMediaItem>) {
        this.mHighlightsListItem = highlightMediaItem
        notifyDataSetChanged()
    }

    /**
     * Finds the three child views once per holder and registers the holder as the whole row's
     * click handler.
     */
    inner class CarouselItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val highlightsImgView: ImageView = itemView.findViewById(R.id.highlightsImage)
        val highlightsType: ImageView = itemView.findViewById(R.id.highlightsType)
        val highlightsTitle: FontTextView = itemView.findViewById(R.id.highlightsTitle)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // absoluteAdapterPosition is NO_POSITION (-1) while the holder is detached or being
            // removed; such a tap is ignored. A null type is passed as the text "null".
            if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return
            mHighlightsClickListener.onHighlightsClick("${mHighlightsListItem[absoluteAdapterPosition].type}", mHighlightsListItem[absoluteAdapterPosition])
        }

    }

    interface HighlightsClicklistener {
        fun onHighlightsClick(type: String, bean: HighlightMediaItem)
    }

    fun setHighlightClicklistener(listener: HighlightsClicklistener) {
        mHighlightsClickListener = listener
    }

}
