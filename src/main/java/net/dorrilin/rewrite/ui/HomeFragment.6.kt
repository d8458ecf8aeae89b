package net.dorrilin.rewrite.ui

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.NY19000966.schoolwires.mobile.R
import com.android.volley.toolbox.NetworkImageView
import net.dorrilin.common.model.StreamItem

class HomeFragment : Fragment() {

    // Builds the view holder for each kind of stream card.
    inner class StreamAdapter : RecyclerView.Adapter<StreamViewHolder>(), View.OnClickListener {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StreamViewHolder {
            // viewType is used as an ordinal of StreamItem.Type, so the view type reported for
            // each position must be that ordinal; any other value maps to the wrong card or throws
            // ArrayIndexOutOfBoundsException.
            val type = StreamItem.Type.values()[viewType]
            val layout = getItemViewLayout(type)
            val view = layoutInflater.inflate(layout, parent, false)
            val viewHolder = StreamViewHolder(view)
            viewHolder.cardHeader = view.findViewById(net.dorrilin.common.R.id.card_header)
            viewHolder.thumbnailImageView = view.findViewById(net.dorrilin.common.R.id.card_image)
            viewHolder.sourceImageView = view.findViewById(net.dorrilin.common.R.id.card_type_image)
            viewHolder.cardTitleTextView = view.findViewById(net.dorrilin.common.R.id.card_title)
            viewHolder.cardSubtitleTextView = view.findViewById(net.dorrilin.common.R.id.card_subtitle)
            // These ids are looked up for every type; findViewById returns null when a layout
            // lacks one, so the fields stay null for those cards.
            viewHolder.cardTimeStamp = view.findViewById(R.id.tv_timestamp)
            viewHolder.cardViewOnTextView = view.findViewById(R.id.tv_view_on)
            viewHolder.bulletView = viewHolder.itemView.findViewById(R.id.view_bullet)
            viewHolder.toolbar = view.findViewById(R.id.stream_toolbar)
            viewHolder.profileIcon = view.findViewById(R.id.stream_profile_icon)

            when (type) {
                StreamItem.Type.FEED_ENTRY -> {
                    viewHolder.playVideoImage = view.findViewById(R.id.stream_play_video)
                    viewHolder.titleTextView = view.findViewById(R.id.stream_post_title)
                    viewHolder.bodyTextView = view.findViewById(R.id.stream_post_text)
                    viewHolder.imageView = view.findViewById(R.id.stream_post_image)
                    viewHolder.progressBar = view.findViewById(R.id.stream_post_loading)
                    viewHolder.actionButton = view.findViewById(R.id.social_share_button)
                    // This repeats the lookups done above for every type; the result is the same
                    // view, so the list gets the same instance either way.
                    viewHolder.cardViewOnTextView = view.findViewById(R.id.tv_view_on)
                    viewHolder.bulletView = viewHolder.itemView.findViewById(R.id.view_bullet)
                    viewHolder.postContentLayout = view.findViewById(R.id.ll_post_content)
                    viewHolder.imageLayout = view.findViewById(R.id.rl_image)
                    // The !! here throws during inflation if the FEED_ENTRY layout lacks any of
                    // these three views, so each layout must keep the ids its branch dereferences.
                    viewHolder.clickableViews.add(viewHolder.titleTextView!!)
                    viewHolder.clickableViews.add(viewHolder.bodyTextView!!)
                    viewHolder.clickableViews.add(viewHolder.cardViewOnTextView!!)
                }
                StreamItem.Type.FLYER -> {
                    viewHolder.imageView = view.findViewById(R.id.stream_post_image)
                    viewHolder.progressBar = view.findViewById(R.id.stream_post_loading)
                    viewHolder.actionButton = view.findViewById(R.id.social_share_button)
                    viewHolder.flyerLink = view.findViewById(R.id.stream_flyer_link)
                    viewHolder.imageLayout = view.findViewById(R.id.rl_image)
                    viewHolder.postContentLayout = view.findViewById(R.id.ll_post_content)
                }
                StreamItem.Type.MARKETPLACE -> {
                    // Ids from other libraries' R classes resolve to the same id value as in the
                    // merged resources, so the marketplace layout must use those exact ids for
                    // these lookups to find anything.
                    viewHolder.imageViewNonInteractive = view.findViewById(com.facebook.login.R.id.image)
                    viewHolder.actionButton = view.findViewById(R.id.social_share_button)
                    viewHolder.titleTextView = view.findViewById(coil.svg.R.id.title)
                    viewHolder.subtitleTextView = view.findViewById(net.dorrilin.common.R.id.org_name)
                    viewHolder.priceTextView = view.findViewById(net.dorrilin.common.R.id.price)
                    viewHolder.detailsTextView = view.findViewById(coil.svg.R.id.info)
                    viewHolder.bodyTextView = view.findViewById(R.id.description)
                    // The top row is added straight from findViewById without a null check; if the
                    // marketplace layout lacks it, add() stores null and the loop below throws
                    // when it sets the tag.
                    viewHolder.clickableViews.add(view.findViewById(R.id.top_row))
                    viewHolder.clickableViews.add(viewHolder.bodyTextView!!)
                }
                StreamItem.Type.MEDIA_ENTRY -> {
                    viewHolder.titleTextView = view.findViewById(R.id.stream_post_title)
                    viewHolder.bodyTextView = view.findViewById(R.id.stream_post_text)
                    viewHolder.imageView = view.findViewById(R.id.stream_post_image)
                    viewHolder.progressBar = view.findViewById(R.id.stream_post_loading)
                    viewHolder.actionButton = view.findViewById(R.id.social_share_button)
                    viewHolder.cardViewOnTextView = view.findViewById(R.id.tv_view_on)
                    viewHolder.bulletView = viewHolder.itemView.findViewById(R.id.view_bullet)
                    viewHolder.postContentLayout = view.findViewById(R.id.ll_post_content)
                    viewHolder.imageLayout = view.findViewById(R.id.rl_image)
                    viewHolder.clickableViews.add(viewHolder.titleTextView!!)
                    viewHolder.clickableViews.add(viewHolder.bodyTextView!!)
                    viewHolder.clickableViews.add(viewHolder.cardViewOnTextView!!)
                }
                StreamItem.Type.CAFETERIA_MENU_DAY -> {
                    viewHolder.upcomingTextView = view.findViewById(net.dorrilin.common.R.id.card_header_upcoming_label)
                    viewHolder.titleTextView = view.findViewById(R.id.stream_menu_name)
                    viewHolder.bodyTextView = view.findViewById(R.id.stream_menu_items)
                    viewHolder.imagesContainer = view.findViewById(R.id.stream_menu_images)
                    viewHolder.images = ArrayList()
                    // Only NetworkImageView children are collected; other children in the
                    // container stay in the layout but are never filled with menu images.
                    for (i in 0 until viewHolder.imagesContainer!!.childCount) {
                        val child = viewHolder.imagesContainer!!.getChildAt(i)
                        if (child is NetworkImageView) {
                            // Zero for the default and error resource leaves the image blank while
                            // loading and on failure instead of showing a placeholder.
                            child.defaultImageResId = 0
                            child.errorImageResId = 0
                            viewHolder.images!!.add(child)
                        }
                    }
                    viewHolder.visitButton = view.findViewById(R.id.stream_menu_button)
                    viewHolder.actionButton = view.findViewById(R.id.social_share_button)
                    // Bold is set once at creation, so every recycled menu holder keeps it and
                    // binding does not need to reapply it.
                    viewHolder.titleTextView!!.setTypeface(Typeface.DEFAULT_BOLD)
                    viewHolder.clickableViews.add(viewHolder.titleTextView!!)
                    viewHolder.clickableViews.add(viewHolder.bodyTextView!!)
                    viewHolder.clickableViews.add(viewHolder.visitButton!!)
                }
                StreamItem.Type.ACADEMIC_ALERT -> {
                    viewHolder.alertChevron = view.findViewById(R.id.stream_alert_chevron)
                    viewHolder.titleTextView = view.findViewById(R.id.stream_alert_title)
                    viewHolder.subtitleTextView = view.findViewById(R.id.stream_alert_subtitle)
                    viewHolder.bodyTextView = view.findViewById(R.id.stream_alert_body)
                    viewHolder.actionButton = view.findViewById(R.id.stream_alert_action_button)

                    viewHolder.clickableViews.add(viewHolder.titleTextView!!)
                    viewHolder.clickableViews.add(viewHolder.subtitleTextView!!)
                    viewHolder.clickableViews.add(viewHolder.bodyTextView!!)
                    viewHolder.clickableViews.add(viewHolder.alertChevron!!)
                }
                StreamItem.Type.CALENDAR_EVENT -> {
                    viewHolder.detailView = view.findViewById(R.id.stream_calendar_detail_view)
                    viewHolder.titleTextView = view.findViewById(R.id.stream_calendar_event_name)
                    viewHolder.subtitleTextView = view.findViewById(R.id.stream_calendar_large_date)
                    viewHolder.actionButton = view.findViewById(R.id.stream_calendar_add_button)
                    viewHolder.dateLabelTextView = view.findViewById(R.id.stream_calendar_date_field)
                    viewHolder.dateTextView = view.findViewById(R.id.stream_calendar_date)
                    viewHolder.timeLabelTextView = view.findViewById(R.id.stream_calendar_time_field)
                    viewHolder.timeTextView = view.findViewById(R.id.stream_calendar_time)
                    viewHolder.locationLabelTextView = view.findViewById(R.id.stream_calendar_location_field)
                    viewHolder.locationTextView = view.findViewById(R.id.stream_calendar_location)
                    viewHolder.detailsLabelTextView = view.findViewById(R.id.stream_calendar_details_field)
                    viewHolder.detailsTextView = view.findViewById(R.id.stream_calendar_details)
                    viewHolder.upcomingTextView = view.findViewById(net.dorrilin.common.R.id.card_header_upcoming_label)

                    // For calendar and status cards the whole detail block is the click target
                    // rather than the individual text fields.
                    viewHolder.clickableViews.add(viewHolder.detailView!!)
                }
                StreamItem.Type.ORG_STATUS -> {
                    viewHolder.titleTextView = view.findViewById(R.id.stream_org_status_name)
                    viewHolder.bodyTextView = view.findViewById(R.id.stream_org_status_description)
                    viewHolder.statusColorView = view.findViewById(R.id.stream_org_status_color)
                    viewHolder.seeMoreTextView = view.findViewById(R.id.stream_org_status_more)
                    viewHolder.detailView = view.findViewById(R.id.stream_org_status_rect)

                    viewHolder.clickableViews.add(viewHolder.detailView!!)
                    viewHolder.clickableViews.add(viewHolder.seeMoreTextView!!)
                }
                StreamItem.Type.INBOX_MESSAGE -> {
                    viewHolder.titleTextView = view.findViewById(R.id.stream_message_subject)
                    viewHolder.subtitleTextView = view.findViewById(R.id.stream_message_sender)
                    viewHolder.bodyTextView = view.findViewById(R.id.stream_message_body)
                    viewHolder.audioRow = view.findViewById(R.id.stream_message_audio_row)
                    viewHolder.audioLabel = view.findViewById(R.id.message_audio_label)
                    viewHolder.attachmentsListView = view.findViewById(R.id.stream_message_attachments)
                    // Each INBOX_MESSAGE holder gets its own attachments adapter, so attachments
                    // from one message never show through a shared adapter on another card.
                    viewHolder.attachmentsAdapter = MessageAttachmentsListAdapter()
                    viewHolder.attachmentsListView!!.adapter = viewHolder.attachmentsAdapter
                    viewHolder.attachmentsListView!!.setOnItemSelectedListener(viewHolder.attachmentsAdapter)

                    viewHolder.clickableViews.add(viewHolder.titleTextView!!)
                    viewHolder.clickableViews.add(viewHolder.subtitleTextView!!)
                    viewHolder.clickableViews.add(viewHolder.bodyTextView!!)
                    viewHolder.clickableViews.add(viewHolder.audioRow!!)
                }
                StreamItem.Type.ADVERTISEMENT -> {
                    viewHolder.titleTextView = view.findViewById(R.id.stream_ad_title)
                    viewHolder.bodyTextView = view.findViewById(R.id.stream_ad_content)
                    viewHolder.imageView = view.findViewById(R.id.stream_ad_image)
                    viewHolder.progressBar = view.findViewById(R.id.stream_ad_progress_bar)
                    viewHolder.visitButton = view.findViewById(R.id.stream_ad_visit_button)

                    viewHolder.clickableViews.add(viewHolder.titleTextView!!)
                    viewHolder.clickableViews.add(viewHolder.bodyTextView!!)
                    viewHolder.clickableViews.add(viewHolder.visitButton!!)
                }
                else -> {}
            }

            // MEDIA_ENTRY cards leave the header out of the click set, so tapping the header of a
            // media card does nothing while every other type routes it to onClick. This line
            // throws if the layout for a non-media type has no card_header view.
            if (type != StreamItem.Type.MEDIA_ENTRY) viewHolder.clickableViews.add(viewHolder.cardHeader!!)
            // The action button, image and play icon are found only for some types; the null
            // checks keep types without them from failing here, and they join the click set after
            // the type-specific views.
            if (viewHolder.actionButton != null) viewHolder.clickableViews.add(viewHolder.actionButton!!)
            if (viewHolder.imageView != null) viewHolder.clickableViews.add(viewHolder.imageView!!)
            if (viewHolder.playVideoImage != null) viewHolder.clickableViews.add(viewHolder.playVideoImage!!)

            // Every clickable view carries its holder as tag and reports clicks to this adapter.
            for (v in viewHolder.clickableViews) {
                v.tag = viewHolder
                v.setOnClickListener(this)
            }

            return viewHolder
        }

    }

}
