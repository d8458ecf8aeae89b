/*
 * Shows gallery media items as images in a RecyclerView, loading each with Coil and passing taps
 * to one listener. refreshGalleryList replaces the backing list and rebinds every row.
 * onBindViewHolder reads the item at its position, and the holder's click handler reads the same
 * list at the holder's current adapter position. setGalleryClicklistener must be called before the
 * first tap, because the listener is a lateinit field read in onClick.
 */
package net.dorrilin.rewrite.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.NY19000966.schoolwires.mobile.R
import com.google.android.material.imageview.ShapeableImageView
import net.dorrilin.rewrite.model.GalleryMediaItem

class GalleryRVAdapter(private var mContext: Context) :
    RecyclerView.Adapter<GalleryRVAdapter.GalleryItemViewHolder>() {

    /**
     * Starts empty, so getItemCount returns 0 until refreshGalleryList supplies a list.
     */
    private var mGalleryListItem: ArrayList<GalleryMediaItem> = ArrayList()
    private lateinit var mGalleryClickListener: GalleryClicklistener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.rewrite_gallery_item_inflate, parent, false)
        return GalleryItemViewHolder(view)

    }

    override fun onBindViewHolder(holder: GalleryItemViewHolder, position: Int) {
        val item = mGalleryListItem[position]
        // Prefer the thumbnail, fall back to the full url
        if (!item.thumbnailUrl.isNullOrEmpty()) {
            holder.galleryImgView.load(item.thumbnailUrl)
        } else if (!item.url.isNullOrEmpty()) {
            holder.galleryImgView.load(item.url)
        }

        Log.e("LiveStatus", "onBindViewHolder url-->> ${item.url}")
        Log.e("LiveStatus", "onBindViewHolder thumbnailUrl-->> ${item.thumbnailUrl}")
    }

    override fun getItemCount(): Int {
        return mGalleryListItem.size
    }

    /**
     * The caller's list is kept by reference, not copied, so later changes the caller makes to it
     * show up on the next bind; notifyDataSetChanged rebinds all visible rows.
     */
    fun refreshGalleryList(galleryMediaItem: ArrayList<GalleryMediaItem>) {
        mGalleryListItem = galleryMediaItem
        notifyDataSetChanged()
    }

    /**
     * In init each holder registers itself as the click listener of its own root view, so a tap
     * anywhere on the item counts.
     */
    inner class GalleryItemViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {
        val galleryImgView: ShapeableImageView = view.findViewById(R.id.galleryImage)
        override fun onClick(view: View?) {
            // absoluteAdapterPosition is NO_POSITION (-1) if the holder was removed before the
            // click; such a tap is ignored.
            if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return
            mGalleryClickListener.onGalleryItemClick(mGalleryListItem[absoluteAdapterPosition])
        }

        init {
            view.setOnClickListener(this)
        }
    }

    /**
     * Only one listener is kept; a second call replaces the first.
     */
    fun setGalleryClicklistener(listener: GalleryClicklistener) {
        mGalleryClickListener = listener
    }

    /**
     * The callback receives the tapped item itself rather than its index.
     */
    interface GalleryClicklistener {
        fun onGalleryItemClick(bean: GalleryMediaItem)
    }
}
