package net.dorrilin.rewrite.ui

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageButton
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.NY19000966.schoolwires.mobile.Api
import com.NY19000966.schoolwires.mobile.Marketplace
import com.NY19000966.schoolwires.mobile.PLUtil
import com.NY19000966.schoolwires.mobile.R
import com.squareup.picasso.Picasso
import net.dorrilin.common.DateUtil
import net.dorrilin.common.PLApplication
import net.dorrilin.common.PLLog
import net.dorrilin.common.R as CommonR
import net.dorrilin.common.model.Advertisement
import net.dorrilin.common.model.CafeteriaMenuDay
import net.dorrilin.common.model.CalendarEvent
import net.dorrilin.common.model.Feed
import net.dorrilin.common.model.Organization
import net.dorrilin.common.model.StreamItem
import net.dorrilin.common.model.StreamItem.Type
import net.dorrilin.common.util.NetworkUtil
import org.json.JSONException

/**
 * Home screen fragment. The doneLoading and loading flags gate the paging requests that
 * onBindViewHolder starts once the last row is bound.
 */
class HomeFragment : Fragment() {
    private var doneLoading = false
    private var loading = false

    /**
     * Binds StreamItem rows into StreamViewHolder cards. Holders are recycled across item types,
     * so each branch below sets the text, visibility and listeners it relies on.
     */
    inner class StreamAdapter : RecyclerView.Adapter<StreamViewHolder>(), View.OnClickListener {
        private var items: List<StreamItem> = mutableListOf()

        /**
         * Fills one card in order: title, profile icon, source image, subtitle and timestamp, then
         * the "View on" link, then the type-specific content. A NullPointerException is logged
         * with the item's detail JSON and then rethrown.
         */
        override fun onBindViewHolder(viewHolder: StreamViewHolder, position: Int) {
            val item = items[position]

            viewHolder.item = item

            try {
                val type = item.type
                val detail = item.detail
                val organization = item.organization

                // Get card Title
                if (item.isAd) {
                    // The card title is picked in priority order: ad sponsor, then alert student
                    // name, then an inbox message's "regarding" value if it is valid, then the
                    // organization name. With no organization the title is an empty string.
                    viewHolder.cardTitleTextView!!.text = item.ad.sponsorName
                } else if (item.isAlert) {
                    val studentName = detail.optString("studentName")
                    viewHolder.cardTitleTextView!!.text = studentName
                } else if (type === StreamItem.Type.INBOX_MESSAGE && PLUtil.validateString(detail.optString("regarding"))) {
                    viewHolder.cardTitleTextView!!.text = detail.optString("regarding")
                } else if (organization == null) {
                    viewHolder.cardTitleTextView!!.text = ""
                } else {
                    viewHolder.cardTitleTextView!!.text = organization.name
                }

                // Get info for ProfileIcon
                val initials: String
                val picUrl: String
                val logoUrl: String
                // Every branch assigns initials, picUrl and logoUrl, so all three are definitely
                // set before profileIcon.init. An empty string means that part of the icon has no
                // data.
                when (type) {
                    Type.COMMUNICATION, Type.PEACHJAR_FLYER, Type.MARKETPLACE_PROMOTION, Type.BLOG_POST, Type.CALENDAR_EVENT -> {
                        logoUrl = detail.optString("orgThumbnailUrl", "")
                        picUrl = ""
                        initials = ""
                    }
                    Type.NUTRISLICE_MENU -> {
                        // NUTRISLICE_MENU and ENCOMPASS_TEACHER read item.organization directly,
                        // with no null check here. A null organization ends in the
                        // NullPointerException handler below.
                        logoUrl = item.organization.thumbnail
                        picUrl = ""
                        initials = ""
                    }
                    Type.ENCOMPASS_TEACHER -> {
                        logoUrl = item.organization.thumbnail
                        // Only ENCOMPASS_TEACHER and the fallback branch supply a student picture
                        // and initials. The other types show the logo alone.
                        picUrl = detail.optString("studentPicUrlThumb")
                        initials = PLUtil.getInitials(detail.optString("studentName"))
                    }
                    Type.SPONSORED_ORG -> {
                        logoUrl = detail.optString("displayOrgThumbnail", "")
                        picUrl = ""
                        initials = ""
                    }
                    Type.ADVERTISEMENT -> {
                        logoUrl = item.ad.sponsorThumbnailImageUrl
                        picUrl = ""
                        initials = ""
                    }
                    else -> {
                        logoUrl = detail.optString("orgThumbnailUrl", "")
                        picUrl = detail.optString("regardingPictureUrl", "")
                        initials = detail.optString("regardingInitials", "")
                    }
                }

                viewHolder.profileIcon!!.init(initials, picUrl, logoUrl)

                // Card source image
                when (type) {
                    Type.PEACHJAR_FLYER -> {
                        viewHolder.sourceImageView!!.setImageResource(R.drawable.ic_flyers)
                    }

                    Type.MARKETPLACE_PROMOTION -> {
                        viewHolder.sourceImageView!!.setImageResource(Marketplace.logoImage())
                    }

                    Type.COMMUNICATION -> {
                        // An empty feedType falls back to the generic small icon instead of the
                        // feed-specific one.
                        val feedType = item.detail.optString("feedType")
                        if (feedType != null && feedType.isNotEmpty()) {
                            viewHolder.sourceImageView!!.setImageResource(
                                Feed.getTypeImageResource(feedType)
                            )
                        } else {
                            viewHolder.sourceImageView!!.setImageResource(R.drawable.ic_parentlink_small)
                        }
                    }

                    Type.BLOG_POST -> {
                        var sourceType = item.detail.optString("sourceType")
                        if (sourceType != null && sourceType.isNotEmpty()) {
                            viewHolder.sourceImageView!!.setImageResource(
                                Feed.getTypeImageResource(sourceType)
                            )
                        } else {
                            viewHolder.sourceImageView!!.setImageResource(R.drawable.ic_parentlink_small)
                        }
                    }

                    Type.CALENDAR_EVENT -> {
                        viewHolder.sourceImageView!!.setImageResource(CommonR.drawable.ic_calendar_stream)
                    }

                    Type.NUTRISLICE_MENU -> {
                        viewHolder.sourceImageView!!.setImageResource(CommonR.drawable.ic_nutrislice)
                    }

                    Type.ADVERTISEMENT -> {
                        // Ads hide the source image. Other branches set a resource but never set
                        // visibility back to VISIBLE.
                        viewHolder.sourceImageView!!.visibility = View.GONE
                    }

                    else -> {
                        viewHolder.sourceImageView!!.setImageResource(CommonR.drawable.ic_notification_new)
                    }
                }
                when (type) {
                    Type.COMMUNICATION, Type.BLOG_POST -> {
                        val cardSubtitle = item.detail.optString("author")
                        if (cardSubtitle.isNotEmpty()) {
                            // The author is shown as a handle, e.g. "jsmith" becomes "@jsmith". A
                            // missing author clears the subtitle, so a recycled card keeps no old
                            // text.
                            viewHolder.cardSubtitleTextView!!.text = "@" + item.detail.optString("author")
                        } else {
                            viewHolder.cardSubtitleTextView!!.text = ""
                        }

                        val timeStamp = DateUtil.formatDateTime(item.time, "d MMM yyyy")
                        viewHolder.cardTimeStamp!!.text = timeStamp
                    }

                    Type.PEACHJAR_FLYER, Type.MARKETPLACE_PROMOTION -> {
                        val subtitleText = item.detail.optString("dateString", "")
                        viewHolder.cardSubtitleTextView!!.text = subtitleText
                    }

                    Type.CALENDAR_EVENT -> {
                        val timestamp = item.detail.optString("calendarName", "")
                        viewHolder.cardSubtitleTextView!!.text = timestamp
                    }

                    Type.NUTRISLICE_MENU -> {
                        // The menu date is a plain "yyyy-MM-dd" string. It is parsed and formatted
                        // in the login organization's timezone, so the shown day matches the
                        // organization's calendar and not the device's.
                        val date = DateUtil.parseDateTime(
                            item.detail.optString("date"),
                            "yyyy-MM-dd",
                            PLUtil.getLoginOrgTimezone()
                        )
                        val timestamp = DateUtil.formatDateTime(date, "d MMM yyyy", PLUtil.getLoginOrgTimezone())
                        viewHolder.cardTimeStamp!!.text = timestamp
                        // Menus never offer a "View on" link, so the link and its bullet are
                        // hidden here.
                        viewHolder.cardViewOnTextView!!.visibility = View.GONE
                        viewHolder.bulletView!!.visibility = View.GONE
                    }

                    Type.ADVERTISEMENT -> {
                        viewHolder.cardSubtitleTextView!!.setText(R.string.Sponsor)
                    }

                    else -> {
                        // Types with no specific subtitle show the item time, e.g. "Mar 5, 2024,
                        // 03:30 PM".
                        val subtitleText = DateUtil.formatDateTime(item.time, "MMM d, yyyy, hh:mm a")
                        viewHolder.cardSubtitleTextView!!.text = subtitleText
                    }
                }

                // Cancel any pending bitmap load for this holder
                if (viewHolder.bitmapLoader != null) {
                    // The holder may be recycled from another item. Cancelling its pending bitmap
                    // load stops an old image from landing on this card.
                    viewHolder.bitmapLoader!!.cancel()
                }

                // Set "View on" text and visibility
                if (type === Type.COMMUNICATION || type === Type.BLOG_POST) {
                    // The "View on" text depends on feedType; SCHOOLWIRES is also accepted through
                    // sourceType. The link and bullet are shown only for a recognised source and
                    // hidden otherwise. This block runs only for COMMUNICATION and BLOG_POST.
                    if ("TWITTER" == detail.optString("feedType", "")) {
                        viewHolder.cardViewOnTextView!!.text = "View on Twitter"
                        viewHolder.cardViewOnTextView!!.visibility = View.VISIBLE
                        viewHolder.bulletView!!.visibility = View.VISIBLE
                    } else if ("FACEBOOK" == detail.optString("feedType", "")) {
                        viewHolder.cardViewOnTextView!!.text = "View on Facebook"
                        viewHolder.cardViewOnTextView!!.visibility = View.VISIBLE
                        viewHolder.bulletView!!.visibility = View.VISIBLE
                    } else if ("RSS" == detail.optString("feedType", "") ||
                        "SCHOOLWIRES" == detail.optString("feedType", "") ||
                        "SCHOOLWIRES" == detail.optString("sourceType", "")
                    ) {
                        viewHolder.cardViewOnTextView!!.text = "View on Web"
                        viewHolder.cardViewOnTextView!!.visibility = View.VISIBLE
                        viewHolder.bulletView!!.visibility = View.VISIBLE
                    } else if ("INSTAGRAM" == detail.optString("feedType", "")) {
                        viewHolder.cardViewOnTextView!!.text = "View on Instagram"
                        viewHolder.cardViewOnTextView!!.visibility = View.VISIBLE
                        viewHolder.bulletView!!.visibility = View.VISIBLE
                    } else {
                        viewHolder.cardViewOnTextView!!.visibility = View.GONE
                        viewHolder.bulletView!!.visibility = View.GONE
                    }
                }

                // cardViewOnTextView: declare "click" listener
                if (viewHolder.cardViewOnTextView != null) {
                    viewHolder.cardViewOnTextView!!.setOnClickListener {
                        // The click opens the link only for the same feed and source values that
                        // make the label visible above. The analytics event is sent before the
                        // link is checked, so it is recorded even when there is no valid link.
                        if ("RSS" == detail.optString("feedType", "") ||
                            "SCHOOLWIRES" == detail.optString("feedType", "") ||
                            "SCHOOLWIRES" == detail.optString("sourceType", "") ||
                            "TWITTER" == detail.optString("feedType", "") ||
                            "FACEBOOK" == detail.optString("feedType", "") ||
                            "INSTAGRAM" == detail.optString("feedType", "")
                        ) {
                            // Then allow to open webpage url
                            PLUtil.analyticsTrackEvent(
                                "stream",
                                "feed_open_web",
                                detail.optString("orgId")
                            )
                            val link = detail.optString("link")
                            // An invalid or empty link makes the click do nothing and starts no
                            // Intent.
                            if (PLUtil.validateString(link)) {
                                val intent = Intent(Intent.ACTION_VIEW, link.toUri())
                                startActivity(intent)
                            }
                        }
                    }
                }

                // Handle the Content TextViews, Images and, if needed, the Button
                when (type) {
                    Type.COMMUNICATION -> {
                        // Title and Body
                        var strTitle = detail.optString("title", "")
                        // "plaintext" is used whenever the key exists, even if its value is empty.
                        // "summary" is read only when the key is absent.
                        val strBody = if (detail.has("plaintext")) {
                            detail.optString("plaintext", "")
                        } else {
                            detail.optString("summary")
                        }

                        // If the Feed Type is not "Twitter" and the Title is the beginning of the Body, it's a duplicate,
                        // so hide the Title
                        if ("TWITTER" != detail.optString("feedType", "")) {
                            // The prefix check ignores case. An empty title is a prefix of any
                            // body, so it is always cleared here. Twitter items never show a
                            // title.
                            if (strBody.toLowerCase().startsWith(strTitle.toLowerCase())) {
                                strTitle = ""
                            }
                        } else {
                            strTitle = ""
                        }

                        // Media
                        val mediaUrl = detail.optString("imgUrl", "")

                        // Check if strings are valid
                        // Set Title TextView, Set its Visibility
                        if (PLUtil.validateString(strTitle)) {
                            viewHolder.titleTextView!!.text = strTitle
                            viewHolder.titleTextView!!.maxLines = 2
                            viewHolder.titleTextView!!.ellipsize = TextUtils.TruncateAt.END
                            // The title has already passed validateString, so this non-empty check
                            // only decides visibility for strings that pass validation.
                            viewHolder.titleTextView!!.visibility = if (strTitle.isNotEmpty()) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }
                        } else {
                            viewHolder.titleTextView!!.visibility = View.GONE
                        }

                        // Set Body TextView
                        if (PLUtil.validateString(strBody)) {
                            viewHolder.bodyTextView!!.text = strBody
                        } else {
                            // Body visibility is only set to GONE here, never back to VISIBLE. The
                            // block below re-shows the body only when there is neither a title nor
                            // an image.
                            viewHolder.bodyTextView!!.visibility = View.GONE
                        }

                        // Set the Play button Visibility
                        val shouldShowPlayButton = "YOUTUBE" == detail.optString(
                            "feedType",
                            ""
                        ) || PLUtil.validateString(detail.optString("videoUrl"))
                        // A play button shows for YouTube feeds, or for any item with a valid
                        // videoUrl.
                        viewHolder.playVideoImage!!.visibility = if (shouldShowPlayButton) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }

                        // Image View and its layout
                        if (mediaUrl.isNotEmpty()) {
                            viewHolder.imageLayout!!.visibility = View.VISIBLE
                            viewHolder.imageView!!.visibility = View.VISIBLE
                            // loadImage takes height before width. Missing dimensions default to
                            // 1.
                            loadImage(
                                mediaUrl,
                                viewHolder,
                                detail.optInt("imgHeight", 1),
                                detail.optInt("imgWidth", 1)
                            )
                        } else {
                            viewHolder.imageLayout!!.visibility = View.GONE
                            viewHolder.imageView!!.visibility = View.GONE

                            // If there is no mediaUrl, let the title use more lines
                            viewHolder.titleTextView!!.text = strTitle
                            viewHolder.titleTextView!!.maxLines = 10
                            viewHolder.titleTextView!!.ellipsize = TextUtils.TruncateAt.END
                        }

                        // With neither title nor image, the body is shown only if it has text
                        if (strTitle.isNotEmpty() || mediaUrl.isNotEmpty()) {
                            // do nothing
                        } else {
                            viewHolder.bodyTextView!!.visibility = if (strBody.isNotEmpty()) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }
                        }

                        // Re-bind the "View on" views from the item layout
                        viewHolder.cardViewOnTextView =
                            viewHolder.itemView.findViewById(R.id.tv_view_on)
                        viewHolder.bulletView =
                            viewHolder.itemView.findViewById(R.id.view_bullet)
                    }

                    Type.PEACHJAR_FLYER -> {
                        // This analytics event fires on every bind, including re-binds when the
                        // card scrolls back into view.
                        PLUtil.analyticsTrackEvent(
                            "stream",
                            "flyer_view",
                            detail.optString("orgID")
                        )

                        // Picasso's resize takes width then height, the reverse of loadImage.
                        // Missing sizes default to 1.
                        Picasso.get().load(detail.optString("thumbnailUrl"))
                            .resize(detail.optInt("imgWidth", 1), detail.optInt("imgHeight", 1))
                            .fit().placeholder(CommonR.drawable.peachjar_default)
                            .into(viewHolder.imageView)

                        val link = detail.optString("link")
                        // A "website" link is preferred. If it is missing, a registration link is
                        // used. If neither exists, the button is hidden.
                        if (PLUtil.validateString(link)) {
                            viewHolder.flyerLink!!.visibility = View.VISIBLE
                            viewHolder.flyerLink!!.setText(CommonR.string.flyer_website)
                            viewHolder.flyerLink!!.setOnClickListener {
                                val intent =
                                    Intent(Intent.ACTION_VIEW, link.toUri())
                                startActivity(intent)
                            }
                        } else {
                            val registrationLink = detail.optString("registration")
                            if (PLUtil.validateString(registrationLink)) {
                                viewHolder.flyerLink!!.visibility = View.VISIBLE
                                viewHolder.flyerLink!!.setText(CommonR.string.flyer_register)
                                viewHolder.flyerLink!!.setOnClickListener {
                                    val intent = Intent(
                                        Intent.ACTION_VIEW,
                                        registrationLink.toUri()
                                    )
                                    startActivity(intent)
                                }
                            } else {
                                viewHolder.flyerLink!!.visibility = View.GONE
                                // The listener is cleared so a recycled holder does not open the
                                // link of the flyer it showed before.
                                viewHolder.flyerLink!!.setOnClickListener(null)
                            }
                        }
                    }

                    Type.MARKETPLACE_PROMOTION -> {
                        PLUtil.analyticsTrackEvent(
                            "stream",
                            "marketplace_view",
                            detail.optString("organizationID")
                        )

                        viewHolder.titleTextView!!.text = detail.optString("title")

                        val priceString = detail.optString("baseAmountString")
                        if (PLUtil.validateString(priceString)) {
                            viewHolder.priceTextView!!.text = priceString
                            viewHolder.priceTextView!!.visibility = View.VISIBLE
                        } else {
                            viewHolder.priceTextView!!.visibility = View.GONE
                        }

                        // "open" items have no fixed price, so the checkout note is shown.
                        if (detail.optBoolean("open")) {
                            viewHolder.detailsTextView!!.setText(CommonR.string.Enter_amount_at_checkout)
                            viewHolder.detailsTextView!!.visibility = View.VISIBLE
                        } else {
                            viewHolder.detailsTextView!!.visibility = View.GONE
                        }

                        val descriptionText = detail.optString("description")
                        if (PLUtil.validateString(descriptionText)) {
                            viewHolder.bodyTextView!!.text = descriptionText
                            viewHolder.bodyTextView!!.visibility = View.VISIBLE
                        } else {
                            viewHolder.bodyTextView!!.visibility = View.GONE
                        }

                        Picasso.get().load(detail.optString("imageUrl"))
                            .resize(detail.optInt("imgWidth", 1), detail.optInt("imgHeight", 1))
                            .fit().placeholder(Marketplace.defaultImage())
                            .into(viewHolder.imageViewNonInteractive)
                    }

                    Type.BLOG_POST -> {
                        val title = PLUtil.stripHTMLFromString(
                            detail.optString("combinedDescription", "")
                        )

                        // "url" is preferred, with "url_small" as the fallback.
                        var mediaUrl = detail.optString("url", "")
                        if (mediaUrl.isEmpty()) {
                            mediaUrl = detail.optString("url_small", "")
                        }

                        // SCHOOLWIRES posts show the stripped description as the title. Other
                        // sources hide the title and show it in the body.
                        if (item.detail.optString("sourceType").equals("SCHOOLWIRES", ignoreCase = true)) {
                            viewHolder.titleTextView!!.visibility = View.VISIBLE
                            viewHolder.titleTextView!!.text = title
                        } else {
                            viewHolder.titleTextView!!.visibility = View.GONE
                            viewHolder.bodyTextView!!.text = title
                        }

                        if (mediaUrl.isNotEmpty()) {
                            loadImage(
                                mediaUrl,
                                viewHolder,
                                detail.optInt("height", 1),
                                detail.optInt("width", 1)
                            )
                        } else {
                            viewHolder.imageView!!.visibility = View.GONE
                        }

                        viewHolder.bodyTextView!!.visibility = if (title.isNotEmpty()) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }

                        // Set action button for SocialShare
                        viewHolder.actionButton =
                            viewHolder.itemView.findViewById<View>(R.id.social_share_button) as ImageButton

                        // Set Image View Visibility
                        if (mediaUrl.isNotEmpty()) {
                            viewHolder.imageLayout!!.visibility = View.VISIBLE
                            viewHolder.imageView!!.visibility = View.VISIBLE
                            loadImage(
                                mediaUrl,
                                viewHolder,
                                detail.optInt("imgHeight", 1),
                                detail.optInt("imgWidth", 1)
                            )
                        } else {
                            viewHolder.imageLayout!!.visibility = View.GONE
                            viewHolder.imageView!!.visibility = View.GONE
                        }
                    }

                    Type.CALENDAR_EVENT -> {
                        var event = item.calendarEvent
                        if (event == null) {
                            // When the item has no parsed event attached, it is built from the
                            // detail JSON.
                            event = CalendarEvent.fromJSON(detail)
                        }
                        val allDay = event.isAllDay
                        val eventStart = event.start
                        var eventEnd = event.end
                        if (allDay) {
                            // For all-day events the end is moved back one minute, so an end at
                            // midnight is shown on the day before. For example, a 5 Mar all-day
                            // event ending 6 Mar 00:00 is shown as ending 5 Mar 23:59.
                            eventEnd = eventEnd.minusMinutes(1)
                        }
                        val eventDate = CalendarEvent.getStreamDateString(activityContext, eventStart, eventEnd, allDay)
                        val eventTime = CalendarEvent.getStreamTimeString(activityContext, eventStart, eventEnd, allDay)
                        // "Upcoming" is shown only when the start is still in the future. An event
                        // already in progress is not marked.
                        val visibility = if (eventStart.isAfterNow) View.VISIBLE else View.GONE

                        // Title
                        val dateString = detail.optString("summary", "")
                        viewHolder.titleTextView!!.text = dateString

                        viewHolder.subtitleTextView!!.text =
                            CalendarEvent.getStreamStartDateNumberString(eventStart, eventEnd, allDay)
                        viewHolder.upcomingTextView!!.visibility = visibility

                        updateField(viewHolder.dateLabelTextView, viewHolder.dateTextView, eventDate)
                        updateField(viewHolder.timeLabelTextView, viewHolder.timeTextView, eventTime)
                        updateField(
                            viewHolder.locationLabelTextView,
                            viewHolder.locationTextView,
                            detail.optString("location", "")
                        )
                        updateField(
                            viewHolder.detailsLabelTextView,
                            viewHolder.detailsTextView,
                            detail.optString("description", "")
                        )

                        // Set action button for adding the event to the calendar
                        viewHolder.actionButton =
                            viewHolder.itemView.findViewById<View>(R.id.stream_calendar_add_button) as ImageButton
                    }

                    Type.NUTRISLICE_MENU -> {
                        if (organization != null) {
                            PLUtil.analyticsTrackEvent(
                                "stream",
                                "cafeteria_view",
                                organization.id.toString()
                            )
                        }

                        // Show the "upcoming" label for future menus
                        val itemsObject = detail.optJSONObject("items")
                        val date = DateUtil.parseDateTime(
                            item.detail.optString("date"),
                            "yyyy-MM-dd",
                            PLUtil.getLoginOrgTimezone()
                        )
                        val visibility = if (date.isAfterNow) View.VISIBLE else View.GONE
                        viewHolder.upcomingTextView!!.visibility = visibility

                        val images = CafeteriaMenuDay.getImages(itemsObject)

                        viewHolder.titleTextView!!.text = detail.optString("name")
                        if (PLUtil.validateCollection(images)) {
                            for (i in viewHolder.images!!.indices) {
                                val networkImageView = viewHolder.images!![i]
                                // Image slots beyond the available images become INVISIBLE, not
                                // GONE, so the remaining slots keep their positions. For example,
                                // with 2 images and 4 slots, slots 2 and 3 are blank.
                                if (i >= images.size) {
                                    networkImageView.visibility = View.INVISIBLE
                                } else {
                                    val imageUrl = images[i]
                                    networkImageView.setImageUrl(
                                        imageUrl,
                                        NetworkUtil.getSharedImageLoader()
                                    )
                                    networkImageView.visibility = View.VISIBLE
                                }
                            }

                            viewHolder.imagesContainer!!.visibility = View.VISIBLE
                        } else {
                            // With no images the whole container is hidden, and the slots are left
                            // as they were.
                            viewHolder.imagesContainer!!.visibility = View.GONE
                        }

                        // Body
                        viewHolder.bodyTextView!!.text = CafeteriaMenuDay.getItemsText(itemsObject)
                    }

                    Type.ENCOMPASS_TEACHER -> {
                        // Cafeteria balance alerts never show the toolbar. Other alerts show it
                        // only when a teacher contact email passes validation.
                        if ("CafeteriaBalance" == detail.optString("alertType")) {
                            viewHolder.toolbar!!.visibility = View.GONE
                        } else if (PLUtil.validateString(detail.optString("teacherContactEmail"), true)) {
                            viewHolder.toolbar!!.visibility = View.VISIBLE
                        } else {
                            viewHolder.toolbar!!.visibility = View.GONE
                        }
                        viewHolder.alertChevron!!.visibility = View.GONE

                        viewHolder.titleTextView!!.text = prettyNameForAlertType(detail.optString("alertType", ""))
                        viewHolder.subtitleTextView!!.text = detail.optString(
                            "courseName",
                            if (organization != null) organization.name else ""
                        )
                        viewHolder.bodyTextView!!.text = getAlertText(detail)
                    }

                    Type.ADVERTISEMENT -> {
                        val ad = item.ad
                        val adTitle = ad.title
                        val adBody = ad.content
                        val adMediaUrl = ad.imageUrl

                        // Image spans the screen width less four paddings, at a 4:3 ratio
                        val imageWidth =
                            Math.floor(PLUtil.getScreenSize().x - resources.getDimension(R.dimen.padding) * 4.0).toInt()
                        // The height is three quarters of the width (4:3), e.g. floor(1016 * 0.75)
                        // = 762.
                        val imageHeight = Math.floor(imageWidth * 0.75).toInt()

                        viewHolder.titleTextView!!.text = adTitle
                        viewHolder.bodyTextView!!.text = adBody
                        loadImage(adMediaUrl, viewHolder, imageHeight, imageWidth)
                        // An impression is reported on every bind of the ad, including re-binds
                        // after scrolling.
                        Api.AdvertisementTrackEvent(Advertisement.Event.IMPRESSION, ad.id)
                    }

                    Type.SPONSORED_ORG -> {
                        val title = detail.optString("name", "")

                        val orgIDs = detail.optJSONArray("orgIDs")
                        // Only more than one org ID counts as multiple. A missing array counts as
                        // a single org.
                        val isMultipleOrgs = orgIDs != null && orgIDs.length() > 1

                        val seeMore = if (isMultipleOrgs) {
                            CommonR.string.Click_to_see_org_list
                        } else {
                            CommonR.string.Click_to_see_org
                        }

                        val body = detail.optString("description", "")

                        viewHolder.titleTextView!!.text = title

                        viewHolder.bodyTextView!!.text = body
                        viewHolder.bodyTextView!!.visibility = if (PLUtil.validateString(body)) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }

                        // The status color is derived from the organization name.
                        viewHolder.statusColorView!!.setColor(Organization.colorForStatus(title))

                        val orgLabel = PLUtil.getOrgLabel(isMultipleOrgs).toLowerCase()
                        viewHolder.seeMoreTextView!!.text = getString(seeMore, orgLabel)
                    }

                    Type.INBOX_MESSAGE -> {
                        val subject = detail.optString("subject", "")
                        viewHolder.titleTextView!!.text = subject

                        var sender = detail.optString("sender", "")
                        // The sender is cleared when it matches the organization name, which is
                        // already the card title. An empty sender hides the "Sent by" line.
                        if (organization != null && organization.name == sender) {
                            sender = ""
                        }
                        viewHolder.subtitleTextView!!.text = getString(
                            CommonR.string.Sent_by_placeholder,
                            sender
                        )
                        viewHolder.subtitleTextView!!.visibility = if (sender.isNotEmpty()) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }

                        var messageBody = detail.optString("raw", "")
                        // "raw" is preferred, with "plaintext" used when it is empty.
                        if (messageBody.isEmpty()) {
                            messageBody = detail.optString("plaintext", "")
                        }
                        viewHolder.bodyTextView!!.text = messageBody

                        // Audio is shown only for a positive length. A zero or non-numeric value
                        // hides the row.
                        val hasAudio = detail.has("audioLength") && detail.optDouble("audioLength", 0.0) > 0.0
                        viewHolder.audioRow!!.visibility = if (hasAudio) View.VISIBLE else View.GONE
                        if (hasAudio) {
                            val length = detail.optDouble("audioLength", 0.0)
                            viewHolder.audioLabel!!.text = String.format(
                                "%1\$s (%2\$s)",
                                getString(CommonR.string.audio),
                                PLUtil.formatTimeString(length)
                            )

                            // The label's visibility is only ever set to VISIBLE here. Only the
                            // parent row is hidden when there is no audio.
                            viewHolder.audioLabel!!.visibility = View.VISIBLE
                        }

                        val hasAttachment = detail.optBoolean("hasAttachment", false)
                        viewHolder.attachmentsListView!!.visibility = if (hasAttachment) View.VISIBLE else View.GONE
                        if (hasAttachment) {
                            viewHolder.attachmentsAdapter!!.setItem(item)

                            val attachments = detail.optJSONArray("attachments")
                            val size = attachments?.length() ?: 0

                            val params = viewHolder.attachmentsListView!!.layoutParams
                            if (params != null) {
                                val cols = viewHolder.attachmentsListView!!.numColumns

                                // This is ceiling division for grid rows, e.g. 5 attachments in 3
                                // columns gives 1 + 1 = 2 rows. No attachments gives 0 rows.
                                val rows = size / cols + if (size % cols == 0) 0 else 1

                                // The grid height is one icon size per row plus a single padding,
                                // e.g. 2 rows of 48 plus 8 gives 104. With 0 rows only the padding
                                // remains.
                                params.height = (PLApplication.getContext().resources
                                    .getDimension(R.dimen.messageDisplayIconSize) * rows + PLApplication.getContext().resources
                                    .getDimension(R.dimen.padding)).toInt()
                                viewHolder.attachmentsListView!!.layoutParams = params
                            }
                        }
                    }

                    else -> {
                    }
                }
            } catch (e: NullPointerException) {
                PLLog.error(
                    activityContext,
                    "NullPointerException updating view for stream item " + item.id,
                    e
                )
                try {
                    // The detail JSON is logged with an indent of 3 to make the failing item
                    // easier to read. toString can throw JSONException, which is caught
                    // separately.
                    PLLog.debug(activityContext, item.detail.toString(3))
                } catch (e1: JSONException) {
                    PLLog.error(activityContext, "Error parsing detail json", e1)
                }

                // The exception is rethrown after logging, so the failure is not swallowed.
                throw e
            }
            // Binding the last row starts the next page unless the stream is fully loaded or a
            // load is already running. Without the loading check, repeated binds of the last row
            // would start duplicate requests.
            if (!doneLoading && !loading && position == items.size - 1) {
                loadStream()
            }
        }
    }
}
