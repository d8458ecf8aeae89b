package net.dorrilin.rewrite.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.NY19000966.schoolwires.mobile.AttachType
import com.NY19000966.schoolwires.mobile.FlyerDetail
import com.NY19000966.schoolwires.mobile.PLUtil
import com.NY19000966.schoolwires.mobile.R
import java.util.Collections
import net.dorrilin.common.DateUtil
import net.dorrilin.common.PDFViewer
import net.dorrilin.common.PLLog
import net.dorrilin.common.PLRecyclerViewAdapter
import net.dorrilin.common.PLUtil.BitmapLoadedCallback
import net.dorrilin.common.model.Advertisement
import net.dorrilin.common.model.CalendarEvent
import net.dorrilin.common.model.StreamItem
import net.dorrilin.common.widget.ListRecyclerView
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener
import org.json.JSONObject

class HomeFragment : Fragment() {
    private var streamListView: ListRecyclerView? = null
    private var ads: List<Advertisement>? = null
    private var adFrequency = 0
    private var downloadContentType: String? = null

    inner class StreamAdapter internal constructor() : RecyclerView.Adapter<StreamViewHolder?>(), View.OnClickListener {
        private var items: MutableList<StreamItem> = ArrayList()

        override fun getItemViewType(position: Int): Int {
            // The view type is the enum ordinal, so reordering StreamItem.Type changes the view
            // type values.
            return items[position].type.ordinal
        }

        private fun loadImage(imageUrl: String, viewHolder: StreamViewHolder, imageHeight: Int, imageWidth: Int) {
            viewHolder.imageView!!.visibility = View.VISIBLE
            var widthAvailable = viewHolder.imageView!!.width
            // A zero width means the view has not been measured yet, so the width is estimated
            // from the screen minus the list and view padding.
            if (widthAvailable == 0) { // Not laid out yet, so work from the screen width.
                val screenSize = PLUtil.getScreenSize()
                val streamPadding = streamListView!!.paddingLeft + streamListView!!.paddingRight
                val viewPadding = viewHolder.imageView!!.paddingLeft + viewHolder.imageView!!.paddingRight
                widthAvailable = screenSize.x - streamPadding - viewPadding
            }
            // Scales the image to fill the width and keep its aspect ratio. For example, an
            // 800x600 image in 400 pixels is 400/800 = 0.5, giving a height of ceil(300) = 300. An
            // imageWidth of 0 makes the ratio infinite.
            val ratio = widthAvailable.toFloat() / imageWidth
            // Rounding up avoids a one-pixel gap under the image when the scaled height is
            // fractional.
            val scaledHeight = Math.ceil((imageHeight * ratio).toDouble()).toInt()
            val lp = viewHolder.imageView!!.layoutParams
            if (lp != null) { // The layout params can be null here.
                lp.width = widthAvailable
                lp.height = scaledHeight
                viewHolder.imageView!!.layoutParams = lp
            }
            val streamItem = viewHolder.item
            val cachedBitmap = getCachedBitmap(imageUrl)
            if (cachedBitmap != null) {
                viewHolder.imageView!!.visibility = View.VISIBLE
                viewHolder.progressBar!!.visibility = View.GONE
                viewHolder.imageView!!.setImageBitmap(cachedBitmap)
            } else {
                viewHolder.imageView!!.visibility = View.INVISIBLE
                viewHolder.progressBar!!.visibility = View.VISIBLE
                // A recycled holder may still have a pending load for an earlier item; cancelling
                // that callback stops it from overwriting this item's image.
                if (viewHolder.bitmapLoadedCallback != null && viewHolder.loadBitmapTask != null) viewHolder.loadBitmapTask!!.cancelCallback(
                    viewHolder.bitmapLoadedCallback
                )
                viewHolder.bitmapLoadedCallback = BitmapLoadedCallback { url, bitmap ->
                    setCachedBitmap(url, bitmap)
                    // The spinner is hidden even when the holder has moved on, since the image is
                    // now cached and a later bind shows it directly.
                    viewHolder.progressBar!!.visibility = View.GONE
                    // The holder may have been reused for another item while loading.
                    if (viewHolder.item === streamItem) {
                        viewHolder.imageView!!.visibility = View.VISIBLE
                        viewHolder.imageView!!.setImageBitmap(bitmap)
                    }
                    // Clearing both fields marks the holder as idle, so the next bind has nothing
                    // to cancel.
                    viewHolder.bitmapLoadedCallback = null
                    viewHolder.loadBitmapTask = null
                }
                // The request asks for the width and height computed above, so the bitmap is
                // loaded at its display size.
                viewHolder.loadBitmapTask = activityContext!!.loadBitmap(
                    imageUrl,
                    widthAvailable,
                    scaledHeight,
                    viewHolder.bitmapLoadedCallback
                )
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemId(position: Int): Long {
            // Ids come from hashCode, so two different ids can collide; stable-id lookups then mix
            // those rows up.
            return items[position].id.hashCode().toLong()
        }

        /** Convenience method to determine the layout to use for displaying the item based on its type.  */
        fun getItemViewLayout(type: StreamItem.Type?): Int {
            // Types with no layout map to 0, which is not a valid layout resource.
            return when (type) {
                StreamItem.Type.SOCIAL_POST, StreamItem.Type.FEED_ENTRY -> R.layout.stream_social_post
                StreamItem.Type.CAFETERIA_MENU_DAY -> R.layout.stream_cafeteria_menu_day
                StreamItem.Type.CALENDAR_EVENT -> R.layout.stream_calendar_event
                StreamItem.Type.MARKETPLACE -> R.layout.stream_marketplace
                StreamItem.Type.FLYER -> R.layout.stream_flyer
                StreamItem.Type.ACADEMIC_ALERT -> R.layout.stream_academic_alert
                StreamItem.Type.ORG_STATUS -> R.layout.stream_org_status
                StreamItem.Type.MESSAGE -> R.layout.stream_message
                StreamItem.Type.AD -> R.layout.stream_ad
                else -> 0
            }
        }

        fun addItems(items: List<StreamItem>?) {
            // Remove status items.
            val allItems = this.items.iterator()
            while (allItems.hasNext()) {
                val item = allItems.next()
                if (item.isStatus) {
                    allItems.remove()
                }
            }

            // Add the new items and sort.
            this.items.addAll(items!!)
            // Sorting comes before ad insertion because insertAds places ads by position in the
            // final order.
            Collections.sort(this.items)

            // Add ads if needed.
            insertAds()
        }

        private fun imageClicked(viewHolder: StreamViewHolder) {
            val streamItem = viewHolder.item
            val itemDetailObject = streamItem!!.detail
            var videoUri: String? = null
            var image: String? = null
            when (streamItem.type) {
                StreamItem.Type.SOCIAL_POST -> {
                    // YouTube posts open through the vnd.youtube scheme, using the eID field as
                    // the video id.
                    if ("YOUTUBE" == itemDetailObject.optString("feedType", "")) {
                        videoUri = "vnd.youtube:" + itemDetailObject.optString("eID", "")
                    } else if (PLUtil.validateString(itemDetailObject.optString("videoUrl"))) {
                        videoUri = itemDetailObject.optString("videoUrl")
                    } else if (itemDetailObject.has("imgUrl")) {
                        image = itemDetailObject.optString("imgUrl", "")
                    }
                }
                StreamItem.Type.FLYER -> loadFlyerDetail(itemDetailObject)
                StreamItem.Type.MARKETPLACE -> {}
                StreamItem.Type.FEED_ENTRY -> {
                    if (itemDetailObject.has("url")) {
                        image = itemDetailObject.optString("url", "")
                    } else if (itemDetailObject.has("url_small")) {
                        image = itemDetailObject.optString("url_small", "")
                    }
                }
                else -> PLLog.debug(activityContext, ">> Did not expect an image-clicked event from stream item with type: " + streamItem.type)
            }
            // A video takes priority over an image; when neither is set, the tap does nothing.
            if (PLUtil.validateString(videoUri)) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(videoUri)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) { // Try in browser.
                    if ("YOUTUBE" == itemDetailObject.optString("feedType")) {
                        intent.data = Uri.parse("https://www.youtube.com/watch?v=" + itemDetailObject.optString("eID", ""))
                        // This second start is not caught, so a device with no browser either will
                        // throw here.
                        startActivity(intent)
                    }
                }
            } else if (image != null && image.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.parse(image), "image/*")
                startActivity(intent)
            }
        }

        private fun loadFlyerDetail(flyer: JSONObject) {
            PLUtil.analyticsTrackEvent("flyers", "tap", flyer.optString("orgID"))
            val flyerDetailIntent = Intent(activityContext, FlyerDetail::class.java)
            flyerDetailIntent.putExtra("pdfUrl", flyer.optString("pdfUrl"))
            flyerDetailIntent.putExtra("registrationUrl", flyer.optString("registration"))
            flyerDetailIntent.putExtra("websiteUrl", flyer.optString("link"))
            activityContext?.startActivity(flyerDetailIntent)
        }

        private fun actionButtonClicked(viewHolder: StreamViewHolder) {
            val streamItem = viewHolder.item
            val streamItemType = streamItem?.type
            val itemDetailObject = streamItem?.detail
            when (streamItemType) {
                StreamItem.Type.SOCIAL_POST, StreamItem.Type.FEED_ENTRY, StreamItem.Type.FLYER, StreamItem.Type.MARKETPLACE, StreamItem.Type.CAFETERIA_MENU_DAY -> {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    var textToShare = ""
                    // Items other than feed entries, flyers, marketplace and cafeteria days share
                    // the detail's "link" field.
                    if (streamItemType === StreamItem.Type.FEED_ENTRY) {
                        val feedEntry = streamItem?.feedEntry
                        feedEntry?.let {
                            // trimIndent leaves the title, a blank line, then the link.
                            textToShare = """
                                    ${feedEntry.title}
                                    
                                    ${feedEntry.link}
                                    """.trimIndent()
                        }
                    } else if (streamItemType === StreamItem.Type.FLYER) {
                        textToShare = itemDetailObject!!.optString("pdfUrl")
                    } else if (streamItemType === StreamItem.Type.MARKETPLACE) {
                        textToShare = itemDetailObject!!.optString("url")
                    } else if (streamItemType === StreamItem.Type.CAFETERIA_MENU_DAY) {
                        textToShare = streamItem!!.cafeteriaMenuDay.fullMenuUrl()
                    } else {
                        textToShare = itemDetailObject!!.optString("link")
                    }
                    shareIntent.putExtra(
                        Intent.EXTRA_SUBJECT, "Check out this article:\n"
                    )
                    shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare)
                    startActivity(Intent.createChooser(shareIntent, getString(net.dorrilin.common.R.string.Share_using)))
                }
                StreamItem.Type.ACADEMIC_ALERT -> {
                    val emailAddress = itemDetailObject!!.optString("teacherContactEmail")
                    if (PLUtil.validateString(emailAddress, true)) {
                        PLUtil.sendEmail(emailAddress, activityContext)
                    }
                }
                StreamItem.Type.CALENDAR_EVENT -> {
                    val calendarEvent = CalendarEvent.fromJSON(itemDetailObject!!)
                    val dialogIntent =
                        Intent.createChooser(calendarEvent.addToDeviceIntent, getString(R.string.Add_to_device_calendar))
                    startActivity(dialogIntent)
                }
                else -> PLLog.debug(
                    activityContext, ">> Action button for " + streamItemType + " not implemented."
                )
            }
        }

        fun getAlertText(detail: JSONObject): String {
            // A non-null alertDescription from the server wins over any text built locally.
            if (!detail.isNull("alertDescription")) {
                return detail.optString("alertDescription")
            }
            val alertType = detail.optString("alertType", "")
            val eventName = detail.optString("description", "")
            val dateDue = detail.optString("dueDate", "")
            val gradeName = detail.optString("gradeDisplay", "")
            val gradeScore = detail.optString("score", "")
            // Alert types not listed here fall back to the generic alert string.
            when (alertType) {
                "MissingAssignment" -> {
                    return getString(
                        net.dorrilin.common.R.string.stream_alert_text_missing_assignment,
                        eventName, DateUtil.formatDateTime(
                            DateUtil.parseDateTime(dateDue), "MMM d, yyyy"
                        )
                    )
                }
                "LowAssignmentScore" -> return getString(
                    net.dorrilin.common.R.string.stream_alert_text_low_assignment_score, eventName, gradeScore
                )
                "AssignmentGraded" -> return getString(
                    net.dorrilin.common.R.string.stream_alert_text_assignment_graded, eventName, gradeScore
                )
                "ClassGradeUpdate" -> return getString(
                    net.dorrilin.common.R.string.stream_alert_text_class_grade_update, gradeName
                )
                "ClassGradeDropped" -> return getString(
                    net.dorrilin.common.R.string.stream_alert_text_class_grade_drop, gradeName
                )
                "CafeteriaBalance" -> return getString(
                    net.dorrilin.common.R.string.stream_alert_text_cafeteria_balance, detail.optString("balance")
                )
            }
            return getString(net.dorrilin.common.R.string.alert)
        }

        private fun insertAds() {
            // An adFrequency of zero turns ads off; no index is generated in that case.
            if (adFrequency == 0) return
            // Stops here when ads is null or has no entries (assuming validateCollection rejects
            // both), which keeps the modulo in the loop below from dividing by zero.
            if (!PLUtil.validateCollection(ads)) return
            var adsInserted = 0
            for (item in items) {
                if (item.isAd) {
                    ++adsInserted
                }
            }

            // Insert ads at the generated indexes until the index runs past the end of the list.
            while (true) {
                // Ads already in the list count toward adsInserted, so a second call resumes the
                // index sequence rather than starting over and inserting duplicates at the same
                // positions.
                val index = PLUtil.generateAdvertisementIndex(
                    adsInserted, adFrequency, Advertisement.Location.STREAM
                )
                // The loop only ends here, so generateAdvertisementIndex must return larger
                // indexes as adsInserted grows, or this never stops.
                if (index >= items.size) break
                val nextItem = items[index]

                // The ad is timestamped one second after the item it is inserted before.
                val adItem = StreamItem.forAd(ads!![adsInserted % ads!!.size], nextItem.time.plusSeconds(1))
                items.add(index, adItem)
                ++adsInserted
            }
        }
    }

    inner class MessageAttachmentsListAdapter internal constructor() : PLRecyclerViewAdapter<JSONObject?, AttachmentViewHolder?>(),
        OnRecyclerViewItemSelectedListener {
        private var item: StreamItem? = null

        /** Determine the type of the attachment at the given position.  */
        fun getAttachmentType(position: Int): AttachType.AttachmentType? {
            val attachmentMetadata = getRow(position)
            // Type detection uses both the content type and the file name, so a missing
            // contentType can still resolve by extension.
            return if (attachmentMetadata != null) {
                AttachType.DetectAttachType(
                    attachmentMetadata.optString("contentType", ""), attachmentMetadata.optString("name")
                )
            } else null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val itemView = inflater.inflate(R.layout.stream_message_attach_item, parent, false)
            return AttachmentViewHolder(itemView)
        }

        override fun onBindViewHolder(viewHolder: AttachmentViewHolder, position: Int) {
            val attachmentMetadata = getRow(position)
            val attachmentUrl = attachmentMetadata!!.optString("url")
            val attachmentType = getAttachmentType(position)
            if (attachmentType === AttachType.AttachmentType.IMAGE) {
                viewHolder.image.setImageUrl(attachmentUrl)
            } else {
                viewHolder.image.setImageResource(AttachType.ResourceForAttachType(attachmentType))
            }
        }

        override fun onItemSelected(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, index: Int, itemID: Long) {
            val attachment = getRow(index)
            val itemId = attachment!!.optLong("id")
            val attachmentUrl = attachment.optString("url", "")
            val contentType = attachment.optString("contentType", "")
            val attachmentType = getAttachmentType(index)
            // PDFs open in the in-app viewer; any other type only records its content type here.
            if (attachmentType === AttachType.AttachmentType.PDF) {
                val pdfViewerIntent = Intent(activityContext, PDFViewer::class.java)
                pdfViewerIntent.putExtra("url", attachmentUrl)
                startActivity(pdfViewerIntent)
            } else {
                downloadContentType = contentType
            }
        }

        fun setItem(item: StreamItem?) {
            this.item = item
            // Throws if item is null even though the parameter type allows it.
            val attachmentsArray = item!!.detail.optJSONArray("attachments")
            // The old rows are cleared first, so a message without an attachments array shows an
            // empty list instead of the previous message's attachments.
            clear()
            val attachments: MutableCollection<JSONObject?> = ArrayList()
            if (attachmentsArray != null) {
                val attachmentCount = attachmentsArray.length()
                for (i in 0 until attachmentCount) {
                    val attachmentObj = attachmentsArray.optJSONObject(i)
                    // Entries that are not JSON objects are skipped, so positions here may differ
                    // from indexes in the raw array.
                    if (attachmentObj != null) {
                        attachments.add(attachmentObj)
                    }
                }
                addAll(attachments)
            }
            // This runs even when nothing was added, so clearing the list still redraws.
            notifyDataSetChanged()
        }
    } // End MessageAttachmentsListAdapter.
}
