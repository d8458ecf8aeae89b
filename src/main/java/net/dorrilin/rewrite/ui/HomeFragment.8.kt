package net.dorrilin.rewrite.ui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.android.volley.toolbox.NetworkImageView
import java.util.ArrayList
import net.dorrilin.common.PLBitmapLoader
import net.dorrilin.common.model.StreamItem
import net.dorrilin.common.widget.CircleView
import net.dorrilin.common.widget.GridRecyclerView
import net.dorrilin.common.widget.PLRecyclerViewHolder
import net.dorrilin.widget.ProfileIcon

/**
 * Because StreamViewHolder is an inner class, every holder keeps a reference to this fragment
 * instance, so a holder must not outlive the fragment.
 */
class HomeFragment : Fragment() {

    // Keeps the widgets of a stream card and the item bound to them.
    inner class StreamViewHolder(itemView: View) : PLRecyclerViewHolder(itemView) {

        /**
         * Stays null until a stream item is bound; code reading it must handle an unbound holder.
         */
        var item: StreamItem? = null

        /**
         * None of the view fields are set by the constructor, so each one is null until something
         * assigns it after the layout is inflated.
         */
        var cardHeader: View? = null

        // Card header
        var statusColorView: CircleView? = null
        var cardTimeStamp: TextView? = null

        var cardTitleTextView: TextView? = null
        var cardSubtitleTextView: TextView? = null

        var actionButton: ImageButton? = null

        // Post content
        var postContentLayout: RelativeLayout? = null
        var titleTextView: TextView? = null
        var subtitleTextView: TextView? = null

        var upcomingTextView: TextView? = null

        var sourceImageView: ImageView? = null

        var dateTextView: TextView? = null
        var timeTextView: TextView? = null
        var dateLabelTextView: TextView? = null
        var timeLabelTextView: TextView? = null
        var locationTextView: TextView? = null
        var locationLabelTextView: TextView? = null

        var bodyTextView: TextView? = null
        var seeMoreTextView: TextView? = null

        var priceTextView: TextView? = null

        var cardViewOnTextView: TextView? = null

        var imageView: ImageView? = null

        /** Non-interactive image. */
        var imageViewNonInteractive: ImageView? = null

        var imagesContainer: ViewGroup? = null
        var imageLayout: RelativeLayout? = null
        var playVideoImage: ImageView? = null

        /**
         * Nullable and starts as null, so it must be created before any image is added.
         */
        var images: ArrayList<NetworkImageView>? = null

        var thumbnailImageView: NetworkImageView? = null
        var audioRow: View? = null
        var audioLabel: TextView? = null

        var detailView: View? = null
        var detailsLabelTextView: TextView? = null
        var detailsTextView: TextView? = null

        var flyerLink: TextView? = null

        // Bullet
        var bulletView: View? = null

        /** Attachment info */
        var attachmentsListView: GridRecyclerView? = null
        var attachmentsAdapter: MessageAttachmentsListAdapter? = null

        /**
         * The task and its callback are nullable and start unset, so a holder may have neither.
         */
        var loadBitmapTask: net.dorrilin.common.PLUtil.LoadBitmapTask? = null
        var bitmapLoadedCallback: net.dorrilin.common.PLUtil.BitmapLoadedCallback? = null

        var bitmapLoader: PLBitmapLoader? = null
        /**
         * Unlike the other collections, this starts as an empty list, so views can be added
         * without a null check.
         */
        var clickableViews = ArrayList<View>()
        var progressBar: View? = null
        var alertChevron: View? = null

        var visitButton: Button? = null
        var toolbar: View? = null
        var profileIcon: ProfileIcon? = null

    }
}
