package net.dorrilin.rewrite.ui

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.NY19000966.schoolwires.mobile.Api
import com.NY19000966.schoolwires.mobile.PLUtil
import com.NY19000966.schoolwires.mobile.R
import com.NY19000966.schoolwires.mobile.Settings
import com.NY19000966.schoolwires.mobile.SourceSelection
import com.NY19000966.schoolwires.mobile.bottombar.SettingsFragment
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.stmt.PreparedQuery
import com.j256.ormlite.stmt.QueryBuilder
import com.j256.ormlite.stmt.Where
import java.util.Collections
import kotlin.jvm.JvmStatic
import net.dorrilin.common.DatabaseUtil
import net.dorrilin.common.DateUtil
import net.dorrilin.common.PLLog
import net.dorrilin.common.Setting
import net.dorrilin.common.SettingsManager
import net.dorrilin.common.model.ActiveNotification
import net.dorrilin.common.model.Advertisement
import net.dorrilin.common.model.Data
import net.dorrilin.common.model.StreamItem
import net.dorrilin.common.util.VolleyFuture
import net.dorrilin.common.widget.ListRecyclerView
import net.dorrilin.common.widget.PLNetworkImageView
import net.dorrilin.common.widget.PLRecyclerViewHolder
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HomeFragment : Fragment() {

    private var param1: String? = null
    private var param2: String? = null

    private var emptyView: TextView? = null
    private var viewFlipper: ViewFlipper? = null
    private var streamView: RelativeLayout? = null
    private var streamListView: ListRecyclerView? = null
    private var streamAdapter: StreamAdapter? = null
    private var loadingView: LinearLayout? = null
    private var loadingBar: LinearLayout? = null
    private var loadStreamTask: LoadStreamTask? = null
    private var ads: List<Advertisement>? = null
    // cached stream
    private var hasCache: Boolean = false
    private var fullLoad: Boolean = true
    private var doneLoading: Boolean = false
    private var loading: Boolean = false
    private var pageDateTime: DateTime? = null
    private val tiebreakerIDs = HashMap<String, MutableSet<Any>>()
    // ad frequency
    private var adFrequency: Int = 0


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.ab_settings) {
            val intent = Intent(requireContext(), Settings::class.java)
            intent.putExtra("title", "Settings")
            startActivity(intent)
        } else if (id == R.id.menu_share) {
            shareThisApp()
        } else {
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun shareThisApp() {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(net.dorrilin.common.R.string.Check_out_app, getString(R.string.app_name)))
        sharingIntent.putExtra(Intent.EXTRA_TEXT, SettingsFragment.PLAY_STORE_LINK)
        startActivity(Intent.createChooser(sharingIntent, "Share using..."))
    }

    private fun setLoading(loading: Boolean) {
        this.loading = loading
        if (loading) {
            // A full load hides the stream behind the loading screen, while a paging load keeps
            // the stream visible and shows the bar beneath it.
            if (fullLoad) {
                viewFlipper!!.displayedChild = viewFlipper!!.indexOfChild(loadingView)
                loadingBar!!.visibility = View.GONE
            } else {
                viewFlipper!!.displayedChild = viewFlipper!!.indexOfChild(streamView)
                loadingBar!!.visibility = View.VISIBLE
            }
        } else {
            // When loading ends with no items at all, the empty message is shown instead of the
            // stream.
            if (streamAdapter!!.itemCount == 0) {
                emptyView!!.setText(net.dorrilin.common.R.string.no_stream_items)
                viewFlipper!!.displayedChild = viewFlipper!!.indexOfChild(emptyView)
            } else {
                viewFlipper!!.displayedChild = viewFlipper!!.indexOfChild(streamView)
                loadingBar!!.visibility = View.GONE
            }
        }
    }

    private fun loadActivityStream() {
        // Ad impressions are reset before ads are reloaded. Whether ads load or fail, the stream
        // load still proceeds, with no ads and a frequency of 0 on error.
        Api.clearAdImpressions()
        Advertisement.loadAdvertisementsFromServer(object : net.dorrilin.common.PLUtil.Callback<List<Advertisement>> {
            override fun onSuccess(result: List<Advertisement>) {
                ads = result
                adFrequency = Advertisement.getFrequency(Advertisement.Location.STREAM)
                // The ad order is randomised on each load.
                Collections.shuffle(ads)
                loadStream()
            }

            override fun onError(error: Exception) {
                PLLog.error(activityContext, "Error fetching ads", error)
                ads = null
                adFrequency = 0
                loadStream()
            }
        }, Advertisement.Location.STREAM, "stream")
    }

    private fun loadStream() {
        // A running task is cancelled before a new one starts, so only the newest page request
        // delivers results. It captures the current fullLoad value.
        if (loadStreamTask != null) {
            if (loadStreamTask!!.status == AsyncTask.Status.RUNNING) {
                loadStreamTask!!.cancel(true)
            }
        }
        loadStreamTask = LoadStreamTask(this, fullLoad)
        // Runs on a serial executor, so a new task does not overlap the background work of an
        // earlier one.
        PLUtil.executeSerialAsyncTask(loadStreamTask!!)
    }

    inner class LoadStreamTask(private val context: HomeFragment, private var fullLoad: Boolean) : AsyncTask<Void, List<StreamItem>, List<StreamItem>>() {

        private var stream: JSONObject? = null

        override fun onPreExecute() {
            context.setLoading(true)
            Log.d("BotttomBarActivity ======>>> ", "items onPreExecute =====>>")
        }

        override fun doInBackground(vararg params: Void?): List<StreamItem> {
            val items = ArrayList<StreamItem>()

            // The cached query runs, but its result is discarded and never published as progress.
            if (fullLoad) {
                // the cached items are read but not shown here
                cachedItems.size
            }

            var tiebreakerStringifiedJSON: JSONObject? = null

            // Tiebreaker IDs are sent as a JSON object mapping each group to the IDs already
            // received for it, so items sharing the page boundary timestamp are not returned
            // twice. On the first load the map is empty and null is sent.
            if (context.tiebreakerIDs.isNotEmpty()) {
                tiebreakerStringifiedJSON = JSONObject()
                for (key in context.tiebreakerIDs.keys) {
                    val array = JSONArray()
                    for (`object` in context.tiebreakerIDs[key]!!) {
                        array.put(`object`)
                    }
                    try {
                        tiebreakerStringifiedJSON.put(key, array)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }

            val streamResult = Api.StreamGetPage(context.pageDateTime, tiebreakerStringifiedJSON, VolleyFuture()).orNull

            if (streamResult != null) {
                stream = streamResult

                // nextMaxTime becomes the cursor for the following page, so each call continues
                // from where the last page ended; if parsing yields null, the next request is sent
                // with no cursor.
                context.pageDateTime = DateUtil.parseDateTime(streamResult.optString("nextMaxTime"), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC)

                val deletedMessageIDs = ArrayList<Int>()
                // Reads IDs of locally deleted inbox messages so they stay hidden even when the
                // server still returns them.
                val deletedMessagesQuery = DatabaseUtil.executeSelectQuery("SELECT _id FROM InboxMessage WHERE deleted = 1")
                if (deletedMessagesQuery != null) {
                    while (deletedMessagesQuery.moveToNext()) {
                        deletedMessageIDs.add(deletedMessagesQuery.getInt(0))
                    }
                    deletedMessagesQuery.close()
                }


                val status = streamResult.optJSONArray("status")
                if (status != null) {
                    val statusCount = status.length()
                    for (i in 0 until statusCount) {
                        val streamItemJSON = status.optJSONObject(i)
                        try {
                            // Status entries are tagged with the "status" group before parsing so
                            // they are grouped and tracked like cached status rows. An entry that
                            // cannot be tagged is skipped.
                            streamItemJSON.put("group", "status")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            continue
                        }

                        val streamItem = StreamItem.fromJson(streamItemJSON, streamResult)
                        // Unlike the items array, a null result from fromJson here is not
                        // tolerated and throws.
                        items.add(streamItem!!)
                    }
                }

                val streamItems = streamResult.optJSONArray("items")
                if (streamItems != null) {
                    val streamItemCount = streamItems.length()
                    for (i in 0 until streamItemCount) {
                        val streamItemJSON = streamItems.optJSONObject(i)
                        if (streamItemJSON != null) {
                            val streamItem = StreamItem.fromJson(streamItemJSON, streamResult)
                            if (streamItem != null) {
                                // Inbox messages the user deleted locally are dropped from the
                                // page; every other item type passes through unfiltered.
                                if (streamItem.type != StreamItem.Type.INBOX_MESSAGE || !deletedMessageIDs.contains(streamItem.getKeyAsInteger(0))) {
                                    items.add(streamItem)
                                }
                            }
                        }
                    }
                }
            }

            // A full load replaces the stored stream, so the old rows are deleted after the fresh
            // page has been fetched, even when the fetch returned nothing.
            if (fullLoad) {
                StreamItem.deleteAllItems()
            }

            return items
        }

        // Stored stream items from the selected sources; private messages and alerts only when logged in
        private val cachedItems: List<StreamItem>
            get() {
                val cache = ArrayList<StreamItem>()
                val feedIDs = ArrayList<Int>()
                val calendarIDs = ArrayList<Int>()
                val mediaSourceIDs = ArrayList<Int>()
                val cafeteriaMenuIDs = ArrayList<Int>()

                // feed groups: 1 = news, 2 = sports, 3 = super
                if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.NEWS)) {
                    feedIDs.addAll(PLUtil.getSelectedFeedIDs(1))
                }
                if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.SPORTS)) {
                    feedIDs.addAll(PLUtil.getSelectedFeedIDs(2))
                }
                // Group 3 feeds are always included, regardless of which source types are enabled.
                feedIDs.addAll(PLUtil.getSelectedFeedIDs(3))
                if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.CALENDAR)) {
                    calendarIDs.addAll(PLUtil.getSelectedCalendarIDs(false))
                }
                if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.MEDIA)) {
                    mediaSourceIDs.addAll(PLUtil.getSelectedMediaSources())
                }
                if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.MENUS)) {
                    cafeteriaMenuIDs.addAll(SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected))
                }
                val inboxOrganizationIDs = PLUtil.getInboxOrganizationIDs()
                val includePrivate = PLUtil.isLoggedIn()
                // Literal SQL conditions let the private message and alert branches be switched on
                // or off by login state without changing the query's shape.
                val trueIfPrivate = if (includePrivate) "1 = 1" else "1 = 2"

                DatabaseUtil.executeBlock { db: Data ->
                    val dao: Dao<StreamItem, String> = db.streamItems
                    val builder: QueryBuilder<StreamItem, String> = dao.queryBuilder()
                    val where: Where<StreamItem, String> = builder.where()
                    where.or(
                            where.`in`("feedID", feedIDs),
                            where.`in`("calendarID", calendarIDs),
                            where.`in`("mediaSourceID", mediaSourceIDs),
                            where.`in`("cafeteriaMenuID", cafeteriaMenuIDs),
                            where.and(where.eq("group", "messages"), where.eq("private", false),
                                    where.`in`("organizationID", inboxOrganizationIDs)),
                            where.and(where.raw(trueIfPrivate), where.eq("private", true),
                                    where.eq("group", "messages")),
                            where.and(where.raw(trueIfPrivate), where.eq("group", "alerts")),
                            where.eq("group", "status"))
                    val query: PreparedQuery<StreamItem> = builder.prepare()
                    PLLog.debug(activityContext, "Cached Stream Items Query: " + query.statement)
                    cache.addAll(dao.query(query))
                    null
                }
                return cache
            }

        override fun onProgressUpdate(vararg values: List<StreamItem>) {
            // Only reached if publishProgress is called, which nothing in this task does.
            context.hasCache = true
            context.setLoading(true)
        }

        override fun onPostExecute(result: List<StreamItem>) {
            // From here on, loads triggered by scrolling are incremental pages that keep the list
            // visible and show only the small loading bar.
            context.fullLoad = false

            // Records every received item under its group for the next page's tiebreaker. Calendar
            // events and status items are tracked by key, menu days by a menuID and date pair, and
            // everything else by the integer key.
            for (item in result) {
                val group = item.group
                if (!context.tiebreakerIDs.containsKey(group)) {
                    context.tiebreakerIDs[group] = HashSet()
                }

                val groupIDs = context.tiebreakerIDs[group]!!

                if (item.isCalendarEvent || item.isStatus) {
                    groupIDs.add(item.key)
                } else if (item.isMenuDay) {
                    try {
                        val obj = JSONObject()
                        obj.put("menuID", item.detail.optInt("menuID"))
                        obj.put("date", item.detail.optString("date"))
                        // The menuID and date object is stored as-is in the set; a JSONObject
                        // without its own equals would not collapse duplicates, so repeated menu
                        // days can accumulate.
                        groupIDs.add(obj) // menu type
                    } catch (e: JSONException) { }

                } else {
                    groupIDs.add(item.keyAsInteger)
                }
            }

            if (stream != null) {
                val items = stream!!.optJSONArray("items")
                // An empty items array marks the end of the stream, which stops further paging
                // from onBindViewHolder. A missing array does not.
                if (items != null && items.length() == 0) {
                    context.doneLoading = true
                }
            }
            Log.d("BotttomBarActivity ======>>> ", "items post stream list size =====>> " + result.size);
            // A full load replaces the list and jumps back to the top, while later pages are
            // appended. Both paths assume the fetch succeeded, because stream is forced non-null.
            if (fullLoad) {
                context.setStreamItems(result, stream!!)
                context.streamListView!!.stopScroll()
                context.streamListView!!.scrollToPosition(0)
                ActiveNotification.deleteAll()
            } else {
                context.addStreamItems(result, stream!!)
            }

            context.setLoading(false)
        }
    }

    inner class StreamAdapter : RecyclerView.Adapter<StreamViewHolder>(), View.OnClickListener {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StreamViewHolder {
            val viewHolder = StreamViewHolder(LayoutInflater.from(activityContext).inflate(R.layout.stream_item_view_holder, parent, false))
            viewHolder.streamItemView.setOnClickListener(this)
            return viewHolder
        }

        override fun onBindViewHolder(holder: StreamViewHolder, position: Int) {
            // Uses streamItems, which is non-null whenever getItemCount returns a positive count.
            val streamItem = streamItems!![position]
            val itemViewType = StreamItemView.ItemViewType.getItemViewType(this, position)
            holder.streamItemView.bindItemView(this@HomeFragment, streamItem, itemViewType)

            // Requests the next page when binding reaches the last four positions. The loading
            // flag prevents a second request while one is in flight, and doneLoading stops
            // requests after the final page.
            if (position >= this.itemCount - 4 && !doneLoading && !loading) {
                loadStream()
            }
        }

        override fun getItemCount(): Int {
            return if (streamItems == null) {
                0
            } else {
                streamItems!!.size
            }
        }
        override fun onClick(v: View) {

        }

    }

    inner class StreamViewHolder internal constructor(itemView: View) : PLRecyclerViewHolder(itemView) {
        internal var streamItemView: StreamItemView = itemView as StreamItemView

    }

    inner class AttachmentViewHolder(itemView: View) : PLRecyclerViewHolder(itemView) {

        var image: PLNetworkImageView
        var mainLabel: TextView
        var secondaryLabel: TextView

        init {
            image = itemView.findViewById<View>(R.id.image) as PLNetworkImageView
            mainLabel = itemView.findViewById<View>(android.R.id.text1) as TextView
            secondaryLabel = itemView.findViewById<View>(android.R.id.text2) as TextView
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(param1: String, param2: String): HomeFragment {
            val fragment = HomeFragment()
            val args = Bundle()
            args.putString("param1", param1)
            args.putString("param2", param2)
            fragment.arguments = args
            return fragment
        }
    }
}
