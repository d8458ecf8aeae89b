package net.dorrilin.rewrite.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.NY19000966.schoolwires.mobile.AlertList
import com.NY19000966.schoolwires.mobile.Api
import com.NY19000966.schoolwires.mobile.ArticleViewPager
import com.NY19000966.schoolwires.mobile.Directory
import com.NY19000966.schoolwires.mobile.Marketplace
import com.NY19000966.schoolwires.mobile.MessageViewPager
import com.NY19000966.schoolwires.mobile.PLUtil

import java.io.Serializable
import java.util.Collections

import net.dorrilin.common.AccountAssignment
import net.dorrilin.common.AccountClass
import net.dorrilin.common.CalendarEventDetail
import net.dorrilin.common.CustomLink
import net.dorrilin.common.DatabaseUtil
import net.dorrilin.common.OrganizationInfo
import net.dorrilin.common.PLCallback
import net.dorrilin.common.model.Account
import net.dorrilin.common.model.Advertisement
import net.dorrilin.common.model.ExternalApp
import net.dorrilin.common.model.Organization
import net.dorrilin.common.model.StreamItem
import org.json.JSONObject

class HomeFragment : Fragment() {

    internal var mAudioTask: PLUtil.DownloadAndPlayAudioTask? = null
    private var currentMessage: String? = null

    inner class StreamAdapter : RecyclerView.Adapter<StreamViewHolder>(), View.OnClickListener {

        private var items: MutableList<StreamItem> = ArrayList()

        /**
         * Copies the list so later removals never touch the caller's list, sorts it by the items'
         * natural order, and inserts ads only after sorting so the sort cannot move them.
         */
        fun setItems(items: List<StreamItem>) {
            this.items = items.toMutableList()
            Collections.sort(this.items)
            insertAds()
        }

        /**
         * A reused holder must not get a bitmap that arrives late for its old item, so the pending
         * callback is cancelled and both references are cleared. Nothing is cancelled unless both
         * the task and the callback are set.
         */
        override fun onViewRecycled(viewHolder: StreamViewHolder) {
            super.onViewRecycled(viewHolder)
            if (viewHolder.progressBar != null) {
                viewHolder.progressBar!!.visibility = View.GONE
            }
            if (viewHolder.loadBitmapTask != null && viewHolder.bitmapLoadedCallback != null) {
                viewHolder.loadBitmapTask!!.cancelCallback(viewHolder.bitmapLoadedCallback!!)
                viewHolder.loadBitmapTask = null
                viewHolder.bitmapLoadedCallback = null
            }
        }

        fun removeItems(vararg ids: String) {
            removeItems(PLUtil.newArrayList(*ids))
        }

        /**
         * Ids with no matching item are ignored, and only ids that were found are passed to
         * deleteItems. Each id in the request removes at most one item, so [a, a] removes two
         * items with id a. An empty request skips the loop but still calls deleteItems with an
         * empty list and refreshes the view.
         */
        fun removeItems(ids: List<String>) {
            val toRemove = PLUtil.newArrayList(ids)
            val removed = ArrayList<String>()
            val iter = items.iterator()
            // Stops early once every requested id has been found
            while (iter.hasNext() && toRemove.size > 0) {
                val item = iter.next()
                val id = item.id
                if (toRemove.contains(id)) {
                    removed.add(id)
                    toRemove.remove(id)
                    iter.remove()
                }
            }
            StreamItem.deleteItems(removed)
            notifyDataSetChanged()
        }

        /**
         * Empty text hides both the label and the field, and the old text stays in the field while
         * it is hidden. If either view is missing, nothing changes.
         */
        private fun updateField(label: TextView?, field: TextView?, text: String) {
            if (label == null || field == null) return

            if (text.isEmpty()) {
                label.visibility = View.GONE
                field.visibility = View.GONE
            } else {
                field.visibility = View.VISIBLE
                label.visibility = View.VISIBLE
                field.text = text
            }
        }

        /**
         * A tap on an ad records both a TAP and a CONVERSION event before the sponsor link opens.
         * Every other item opens its detail screen.
         */
        private fun visitClicked(viewHolder: StreamViewHolder) {
            val item = viewHolder.item!!

            if (item.isAd) {
                val ad = item.ad!!
                Api.AdvertisementTrackEvent(Advertisement.Event.TAP, ad.id)
                Api.AdvertisementTrackEvent(Advertisement.Event.CONVERSION, ad.id)
                val intent = Intent(activityContext, CustomLink::class.java)
                intent.putExtra("url", ad.link)
                intent.putExtra("title", getString(com.NY19000966.schoolwires.mobile.R.string.Sponsor))
                this@HomeFragment.startActivity(intent)
            } else {
                openItemDetail(viewHolder)
            }
        }

        private fun openItemDetail(viewHolder: StreamViewHolder) {
            val item = viewHolder.item!!
            val type = item.type
            val detail = item.detail

            when (type) {
                StreamItem.Type.FEED_ENTRY -> {
                    // Without an entry id the viewer gets -1, and without a mash id it gets 1. The
                    // top-stories list holds only this one entry.
                    val mashID = detail.optInt("mashID", 1)
                    val feedEntryID = detail.optInt("feedEntryID", -1)
                    val entryIDs = ArrayList<Int>()
                    entryIDs.add(feedEntryID)
                    val intent = Intent(activityContext, ArticleViewPager::class.java)
                    intent.putExtra("mashID", mashID)
                    intent.putExtra("entryID", feedEntryID)
                    intent.putExtra("title", activityContext!!.title.toString())
                    intent.putIntegerArrayListExtra("topStories", entryIDs)
                    intent.putExtra("regardingInitials", detail.optString("regardingInitials", ""))
                    intent.putExtra("regardingPictureUrl", detail.optString("regardingPictureUrl", ""))
                    intent.putExtra("orgThumbnailUrl", detail.optString("orgThumbnailUrl", ""))
                    startActivity(intent)
                }
                StreamItem.Type.FLYER -> loadFlyerDetail(detail)
                StreamItem.Type.MARKETPLACE -> PLUtil.visitWebsite(Marketplace.ssoUrl(detail.optString("url")), activityContext)
                StreamItem.Type.CAFETERIA_MENU_DAY -> {
                    val day = item.cafeteriaMenuDay
                    val url = day.fullMenuUrl()
                    val webIntent = Intent(activityContext, CustomLink::class.java)
                    webIntent.putExtra("url", url)
                    webIntent.putExtra("title", detail.optString("name"))
                    startActivity(webIntent)
                }
                StreamItem.Type.ACADEMIC_ALERT -> {
                    val type = detail.optString("alertType")
                    // A cafeteria balance alert opens the account's cafeteria app or link. If
                    // there is no account or no app or link for that organization, the tap does
                    // nothing.
                    if ("CafeteriaBalance" == type) {
                        val account = DatabaseUtil.queryForId(Account::class.java, detail.optInt("studentPersonID"))
                        if (account == null || !account.hasCafeteriaAppOrUrl(detail.optInt("organizationID"))) {
                            return
                        }

                        // Either an external app description or a plain URL
                        val data = account.getCafeteriaAppOrUrl(detail.optInt("organizationID"))
                        if (data is JSONObject) {
                            ExternalApp.launch(data, activityContext)
                        } else {
                            val url = data as String?
                            val intent = Intent(activityContext, CustomLink::class.java)
                            intent.putExtra("url", url)
                            intent.putExtra("title", detail.optString("title"))
                            startActivity(intent)
                        }
                        return
                    }

                    var intent: Intent
                    val isAssignment = detail.optBoolean("isAssignment", false)
                    // Graded assignments go to the alert list for the section. Other assignment
                    // alerts open the assignment, and non-assignment alerts open the class, with
                    // the whole detail JSON passed as a string.
                    if (isAssignment && "AssignmentGraded" == detail.optString("alertType")) {
                        intent = Intent(activityContext, AlertList::class.java)
                        intent.putExtra("alertType", detail.optString("alertType"))
                        intent.putExtra("studentPersonID", detail.optInt("studentAccountID"))
                        intent.putExtra("sectionID", detail.optString("sectionID"))
                        intent.putExtra("organizationID", detail.optInt("organizationID"))
                    } else {
                        intent = Intent(activityContext, if (isAssignment) AccountAssignment::class.java else AccountClass::class.java)
                        if (isAssignment) {
                            intent.putExtra("assignment", detail.toString())
                        } else {
                            intent.putExtra("class", detail.toString())
                            intent.putExtra("fromAlert", true)
                            intent.putExtra("accountID", detail.optInt("studentAccountID", 0))
                        }
                    }
                    startActivity(intent)
                }
                StreamItem.Type.CALENDAR_EVENT -> {
                    val calendarEventID = detail.optString("eventInstanceID", "")
                    val intent = Intent(activityContext, CalendarEventDetail::class.java)
                    intent.putExtra("eventID", calendarEventID)
                    startActivity(intent)
                }
                StreamItem.Type.ORG_STATUS -> {
                    val directoryID = detail.optInt("directoryID", 0)
                    val organizations = detail.optJSONArray("orgIDs")
                    // With more than one organization the directory opens. Otherwise the first id
                    // is looked up, and if it is not in the database the tap does nothing.
                    if (organizations.length() > 1) {
                        val intent = Intent(activityContext, Directory::class.java)
                        intent.putExtra("extraID", directoryID)
                        startActivity(intent)
                    } else {
                        val organization = DatabaseUtil.queryForId(Organization::class.java, organizations.optInt(0)) ?: return
                        val intent = Intent(activityContext, OrganizationInfo::class.java)
                        intent.putExtra("org", organization as Serializable)
                        // A directory id of 0 means there is none, so no extra is added.
                        if (directoryID != 0) {
                            intent.putExtra("directoryID", directoryID)
                        }
                        startActivity(intent)
                    }
                }
                StreamItem.Type.INBOX_MESSAGE -> {
                    val id = detail.optInt("messageID", 0)
                    // Remembers which message was opened, so the result for RESULT_INBOX_MESSAGE
                    // can be matched to it.
                    currentMessage = "messages - $id"
                    val intent = Intent(activityContext, MessageViewPager::class.java)
                    intent.putExtra("id", id)
                    startActivityForResult(intent, RESULT_INBOX_MESSAGE)
                }
                StreamItem.Type.ADVERTISEMENT -> {
                    val ad = item.ad
                    val intent = Advertisement.viewDetailIntent(activityContext, ad)
                    startActivity(intent)
                }
            }
        }

        private fun playAudio(viewHolder: StreamViewHolder) {
            // Only one message plays at a time
            if (mAudioTask != null)
                mAudioTask!!.cancelPlayback()
            val item = viewHolder.item!!
            val detail = item.detail
            val messageID = detail.optInt("messageID", 0)
            // The callback clears mAudioTask, so the next call cancels playback only while a task
            // is still active.
            mAudioTask = PLUtil.downloadAndPlayAudio(activityContext, messageID, object : PLCallback() {
                override fun callback(vararg args: Any?) {
                    mAudioTask = null
                }
            })
        }

        /**
         * Any alert type not listed here gets the generic alert title.
         */
        private fun prettyNameForAlertType(alertType: String): String {
            when (alertType) {
                "AssignmentGraded" -> return getString(net.dorrilin.common.R.string.alert_title_assignment_graded)
                "ClassGradeDropped" -> return getString(net.dorrilin.common.R.string.alert_title_class_grade_drop)
                "CafeteriaBalance" -> return getString(net.dorrilin.common.R.string.alert_title_cafeteria_balance)
                "LowAssignmentScore" -> return getString(net.dorrilin.common.R.string.alert_title_low_score)
                "MissingAssignment" -> return getString(net.dorrilin.common.R.string.alert_title_missing_assignment)
                "ClassGradeUpdate" -> return getString(net.dorrilin.common.R.string.alert_title_class_grade_update)
            }
            return getString(net.dorrilin.common.R.string.alert)
        }

    }

}
