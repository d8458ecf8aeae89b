/*
 * Drives the home tab: a top-stories image slider filled from the host BottomBarActivity's home
 * view model, and a paged activity stream shown in a RecyclerView inside a ViewFlipper. A stream
 * load starts on the sync broadcast, or at once when the home call has already run. It fetches ads
 * first, then runs LoadStreamTask, which requests one page using pageDateTime and tiebreakerIDs
 * and parses the reply into StreamItems. onPostExecute records the page's keys, replaces or
 * appends the adapter list and saves the page to the database through CreateOrUpdateTask runs.
 * StreamAdapter sorts the items, inserts ads, binds each card kind and asks for the next page when
 * the last row is bound. The paging fields fullLoad, pageDateTime, tiebreakerIDs, loading and
 * doneLoading, and a URL-keyed bitmap cache, are the state these steps share.
 */
package net.dorrilin.rewrite.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.LruCache
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.NY19000966.schoolwires.mobile.AlertList
import com.NY19000966.schoolwires.mobile.Api
import com.NY19000966.schoolwires.mobile.ArticleViewPager
import com.NY19000966.schoolwires.mobile.AttachType
import com.NY19000966.schoolwires.mobile.Directory
import com.NY19000966.schoolwires.mobile.FlyerDetail
import com.NY19000966.schoolwires.mobile.Marketplace
import com.NY19000966.schoolwires.mobile.MessageViewPager
import com.NY19000966.schoolwires.mobile.PLUtil
import com.NY19000966.schoolwires.mobile.R
import com.NY19000966.schoolwires.mobile.Settings
import com.NY19000966.schoolwires.mobile.SourceSelection
import com.NY19000966.schoolwires.mobile.bottombar.BottomBarActivity
import com.NY19000966.schoolwires.mobile.bottombar.SettingsFragment
import com.android.volley.toolbox.NetworkImageView
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.stmt.PreparedQuery
import com.j256.ormlite.stmt.QueryBuilder
import com.j256.ormlite.stmt.Where
import com.smarteist.autoimageslider.SliderView
import com.squareup.picasso.Picasso
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import kotlin.jvm.JvmStatic
import net.dorrilin.common.AccountAssignment
import net.dorrilin.common.AccountClass
import net.dorrilin.common.CalendarEventDetail
import net.dorrilin.common.CustomLink
import net.dorrilin.common.DatabaseUtil
import net.dorrilin.common.DateUtil
import net.dorrilin.common.OrganizationInfo
import net.dorrilin.common.PDFViewer
import net.dorrilin.common.PLApplication
import net.dorrilin.common.PLBitmapCache
import net.dorrilin.common.PLBitmapLoader
import net.dorrilin.common.PLCallback
import net.dorrilin.common.PLLog
import net.dorrilin.common.PLRecyclerViewAdapter
import net.dorrilin.common.PLUtil.BitmapLoadedCallback
import net.dorrilin.common.R as CommonR
import net.dorrilin.common.Setting
import net.dorrilin.common.SettingsManager
import net.dorrilin.common.model.Account
import net.dorrilin.common.model.ActiveNotification
import net.dorrilin.common.model.Advertisement
import net.dorrilin.common.model.Article
import net.dorrilin.common.model.CafeteriaMenuDay
import net.dorrilin.common.model.CalendarEvent
import net.dorrilin.common.model.Data
import net.dorrilin.common.model.ExternalApp
import net.dorrilin.common.model.Feed
import net.dorrilin.common.model.Organization
import net.dorrilin.common.model.StreamItem
import net.dorrilin.common.model.StreamItem.Type
import net.dorrilin.common.util.NetworkUtil
import net.dorrilin.common.util.VolleyFuture
import net.dorrilin.common.widget.CircleView
import net.dorrilin.common.widget.GridRecyclerView
import net.dorrilin.common.widget.ListRecyclerView
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener
import net.dorrilin.common.widget.PLNetworkImageView
import net.dorrilin.common.widget.PLRecyclerViewHolder
import net.dorrilin.rewrite.adapter.ActivityStreamAdapter
import net.dorrilin.rewrite.adapter.SliderImageAdapter
import net.dorrilin.rewrite.model.HomeScreenModel
import net.dorrilin.rewrite.model.ItemsItem
import net.dorrilin.rewrite.model.LatestNewsFeedEntriesItem
import net.dorrilin.rewrite.util.Status
import net.dorrilin.widget.ProfileIcon

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the state that both the slider and the stream list read; the nested adapters and holders
 * are inner classes, so they reach these fields, getString and startActivity directly.
 */
class HomeFragment : Fragment() {

    /**
     * The stream RecyclerView; LoadStreamTask scrolls it back to the top after a full load, and
     * loadImage reads its horizontal padding when a card is not laid out yet.
     */
    private var streamListView: ListRecyclerView? = null
    /**
     * Shown by setLoading, with the no-items text, when a finished load leaves the adapter without
     * rows.
     */
    private var emptyView: TextView? = null
    private var streamView: RelativeLayout? = null
    private var loadingView: LinearLayout? = null
    private var loadingBar: LinearLayout? = null

    private var streamAdapter: StreamAdapter? = null
    /**
     * Switches between the loading overlay, the stream layout and the empty text; setLoading picks
     * the child with indexOfChild, so all three views must be direct children of this flipper.
     */
    private var viewFlipper: ViewFlipper? = null

    /**
     * Set once a page comes back with an empty items array; while it is true, binding the last row
     * no longer asks for another page. Only the sync broadcast resets it.
     */
    private var doneLoading = false
    /**
     * Request code passed to startActivityForResult when an inbox message card opens
     * MessageViewPager.
     */
    val RESULT_INBOX_MESSAGE = 1001
    private lateinit var mActivityStreamAdapter: ActivityStreamAdapter
    private lateinit var mRvActivityStream: RecyclerView
    private lateinit var mScrollView: NestedScrollView
    private lateinit var mSettingsMenuItem: MenuItem
    private lateinit var mShareMenuItem: MenuItem
    /**
     * Assigned only on a SUCCESS update from the home view model; onTopStoryClicked reads it,
     * which works because the slider receives its stories in that same update.
     */
    private lateinit var mHomeScreenModel: HomeScreenModel
    private lateinit var mImageSlider: SliderView
    private lateinit var mTopStoriesAdapter: SliderImageAdapter
    private lateinit var mLoadingBar: LinearLayout
    /**
     * Set when an inbox message card is opened, to "messages - " plus the message ID, for example
     * "messages - 42" for message 42.
     */
    private var currentMessage: String? = null

    /**
     * Content type of the last attachment tapped in a message card that was not a PDF.
     */
    private var downloadContentType: String? = null
    /**
     * Keys of every stream item loaded since the last reset, grouped by item group. Each page
     * request sends them as a JSON object of arrays next to pageDateTime. Values are keys, integer
     * keys or small menuID/date JSON objects, depending on the item kind.
     */
    private val tiebreakerIDs = HashMap<String, MutableSet<Any>>()
    /**
     * Ads fetched for the current load, shuffled on success and null after a failed fetch;
     * insertAds takes them in turn.
     */
    private var ads: List<Advertisement>? = null
    // ad frequency
    private var adFrequency = 0
    /**
     * Written only by setLoading: true when a page task starts, false once its result is applied.
     * While true, binding the last row does not start another page.
     */
    private var loading = false
    /**
     * Upper time bound for the next page request, taken from the previous page's nextMaxTime; null
     * asks for the newest page.
     */
    private var pageDateTime: DateTime? = null
    /**
     * True until the first page of a load is posted. It decides which loading view setLoading
     * shows, whether the next result replaces the list, and whether stored stream rows are
     * deleted.
     */
    private var fullLoad = true
    // cached stream
    private var hasCache = false
    /**
     * Decoded card images keyed by URL, shared by every card. LruCache drops the least recently
     * used entries when full, and onLowMemory empties it.
     */
    private val cache: LruCache<String, Bitmap> = PLBitmapCache.buildCache()
    /**
     * Every save task started by saveStreamItems stays here until onDestroy, which cancels the
     * running one and empties the list.
     */
    private val saveStreamTasks = ArrayList<StreamItem.CreateOrUpdateTask>()

    /**
     * The latest page task; loadStream and onDestroy cancel it while it is still running.
     */
    private var loadStreamTask: LoadStreamTask? = null
    /**
     * The current message audio playback. playAudio cancels the previous one before starting
     * another, and the completion callback clears this field, so at most one is kept.
     */
    internal var mAudioTask: PLUtil.DownloadAndPlayAudioTask? = null

    /**
     * Arguments stored by newInstance and copied back in onCreate.
     */
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Returns the bitmap cached for this URL, or null on a miss.
     */
    private fun getCachedBitmap(imageUrl: String): Bitmap? {
        return cache[imageUrl]
    }

    /**
     * A null URL or bitmap is ignored, so a callback without a bitmap leaves the cache unchanged.
     */
    private fun setCachedBitmap(imageUrl: String?, bitmap: Bitmap?) {
        if (imageUrl != null && bitmap != null) {
            cache.put(imageUrl, bitmap)
        }
    }

    /**
     * Replaces the whole list (setItems sorts and inserts ads), redraws it, then saves the page.
     */
    private fun setStreamItems(items: List<StreamItem>, stream: JSONObject?) {
        streamAdapter!!.setItems(items)
        streamAdapter!!.notifyDataSetChanged()
        saveStreamItems(items, stream)
    }

    /**
     * Appends a page: addItems merges, re-sorts and tops up ads before the redraw, then the page
     * is saved.
     */
    private fun addStreamItems(items: List<StreamItem>, stream: JSONObject?) {
        streamAdapter!!.addItems(items)
        streamAdapter!!.notifyDataSetChanged()
        saveStreamItems(items, stream)
    }

    /**
     * Only a fetched page is saved; a null stream means the request gave no result and there is
     * nothing to store. Each task is started through PLUtil.executeSerialAsyncTask and recorded so
     * onDestroy can cancel it.
     */
    private fun saveStreamItems(items: List<StreamItem>, stream: JSONObject?) {
        if (stream != null) {
            val task = StreamItem.CreateOrUpdateTask(items, stream)
            saveStreamTasks.add(task)
            net.dorrilin.common.PLUtil.executeSerialAsyncTask(task)
        }
    }

    /**
     * Called from onLowMemory. Cards on screen keep the bitmaps already set on their views; later
     * binds load them again through loadBitmap.
     */
    private fun clearCachedBitmaps() {
        cache.evictAll()
    }

    /**
     * Copies the newInstance arguments back; a fragment created without arguments keeps both null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        // initViews runs before the view is returned, so the LiveData observer and the broadcast
        // receiver are attached for each new view.
        initViews(view)
        // Without this call onCreateOptionsMenu is not invoked and the share and settings items
        // never appear.
        setHasOptionsMenu(true)
        return view
    }

    /**
     * Binds both halves of the screen. The stream list gets its adapter before any load can start,
     * because every load writes into streamAdapter.
     */
    private fun initViews(view: View) {
        (requireActivity() as BottomBarActivity).setActionBarTitle(net.dorrilin.common.PLUtil.getOrgName())
        mImageSlider = view.findViewById(R.id.imageSlider)
        mRvActivityStream = view.findViewById(R.id.rv_activity_stream)
        mScrollView = view.findViewById(R.id.scroll_view)
        // mLoadingBar here and loadingView below both point to loading_overlay, so showLoader and
        // setLoading drive the same view.
        mLoadingBar = view.findViewById(R.id.loading_overlay)

        // The slider adapter is created before the observer, since each SUCCESS update writes into
        // mTopStoriesAdapter.
        setImageInSlider(mImageSlider)
        setupHomeScreenObserver()


        // The stream views are looked up with casts, so each id must exist in fragment_home with
        // the matching view type, or the cast throws.
        viewFlipper = view.findViewById<View>(net.dorrilin.common.R.id.stream) as ViewFlipper
        streamListView = view.findViewById<View>(android.R.id.list) as ListRecyclerView
        loadingView = view.findViewById<View>(R.id.loading_overlay) as LinearLayout
        streamView = view.findViewById<View>(R.id.stream_layout) as RelativeLayout
        loadingBar = view.findViewById<View>(R.id.loading_bar) as LinearLayout
        emptyView = view.findViewById<View>(android.R.id.empty) as TextView



        streamAdapter = StreamAdapter()
        streamListView!!.adapter = streamAdapter

        // As in StreamFragment, the stream follows the sources the home sync chooses: it loads at
        // once only when the sync is done, and again on the sync's broadcast.
        ContextCompat.registerReceiver(requireContext(), streamSyncReceiver, IntentFilter("BROADCAST_ACTIVITY_STREAM_SYNC"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // The receiver registered just above is not exported, so only this app's broadcasts reach
        // it. It is registered before this check, so a sync that ends after the check still starts
        // a load.
        if (net.dorrilin.common.PLUtil.getIsHomeApiCalled()) {
            loadActivityStream()
        }
    }

    /**
     * Each sync broadcast restarts the stream: fullLoad makes the next result replace the list and
     * delete the stored rows, the null pageDateTime and empty tiebreakerIDs ask for the newest
     * page with nothing excluded, and clearing doneLoading lets paging go on.
     */
    private val streamSyncReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A reload starts again from the newest page.
            fullLoad = true
            pageDateTime = null
            tiebreakerIDs.clear()
            doneLoading = false
            loadActivityStream()
        }
    }

    /**
     * Unregisters the receiver that initViews registered for this view. The two calls stay paired,
     * because unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    override fun onDestroyView() {
        requireContext().unregisterReceiver(streamSyncReceiver)
        super.onDestroyView()
    }

    /**
     * Gives the rv_activity_stream list a vertical layout manager and an ActivityStreamAdapter;
     * showStream writes into that adapter, so this has to run before it.
     */
    private fun setRecyclerView() {
        // set up the activity stream list
        mActivityStreamAdapter = ActivityStreamAdapter(requireContext())
        mRvActivityStream.layoutManager = LinearLayoutManager(context)
        mRvActivityStream.adapter = mActivityStreamAdapter
    }

    /**
     * The slider starts empty and is filled by showTopStories on each SUCCESS update. It cycles on
     * its own, and taps come back with a title and the position as a string.
     */
    private fun setImageInSlider(imageSlider: SliderView) {
        mTopStoriesAdapter = SliderImageAdapter()

        imageSlider.setSliderAdapter(mTopStoriesAdapter)
        imageSlider.setAutoCycle(true)
        imageSlider.startAutoCycle()

        mTopStoriesAdapter.setOnClickListener(object : SliderImageAdapter.TopStoryClickListener {
            override fun onTopStoryClick(title: String, position: String) {
                onTopStoryClicked(position.toInt())
            }
        })
    }

    private fun onTopStoryClicked(position: Int) {
        // position comes from the slider as a string parsed with toInt(). A non-numeric value
        // throws NumberFormatException, and an index beyond the shown list throws. The slider
        // shows latestNewsFeedEntries, so the tapped story is taken from that same list; its
        // stored Article, if any, gives the organization thumbnail.
        val topStories = mHomeScreenModel.mHomeResponse!!.latestNewsFeedEntries!!
        // The tapped story and its stored Article are looked up by the same index and feedEntryID.
        val story = topStories[position]
        val article = DatabaseUtil.queryForId(Article::class.java, story.feedEntryID)
        val intent = Intent(activityContext, ArticleViewPager::class.java)
        intent.putExtra(
            "mashID",
            1
        ) // When mashID is 1, it is launching articles from "Top Stories" (Home Screen)
        // -1 stands for a story without a feedEntryID.
        intent.putExtra("entryID", story.feedEntryID ?: -1)
        intent.putExtra(
            "title",
            getString(net.dorrilin.common.R.string.top_stories)
        )
        // Null when the article is not stored or has no feed or organization.
        intent.putExtra(
            "orgThumbnailUrl",
            article?.feed?.organization?.thumbnail
        )
        // Sends the IDs of all slider stories in slider order, so the pager can move between them;
        // a story without an ID adds null.
        val topStoryIDs = PLUtil.map(
            topStories
        ) { art: LatestNewsFeedEntriesItem? -> art?.feedEntryID } as ArrayList<Int>
        intent.putIntegerArrayListExtra("topStories", topStoryIDs)
        startActivity(intent)
    }

    /**
     * Null while the fragment is detached; every caller that adds !! relies on it being attached
     * at that moment.
     */
    private val activityContext: BottomBarActivity?
        get() = activity as BottomBarActivity?

    override fun onLowMemory() {
        // Only the image cache is released; the stream items and ads stay in memory.
        clearCachedBitmaps()
        super.onLowMemory()
    }

    override fun onPause() {
        // Stops message audio when the fragment leaves the foreground, so playback does not go on
        // behind other screens.
        super.onPause()
        if (mAudioTask != null) {
            mAudioTask!!.cancelPlayback()
        }
    }

    override fun onDestroy() {
        // Cancels the ad callback registered under the same "stream" tag that loadActivityStream
        // passes, so the callback does not start loadStream after this point.
        Advertisement.cancelLoadAdvertisementsCallback("stream")
        if (loadStreamTask != null) {
            // Only a running page task is cancelled; cancel(true) also interrupts its thread.
            if (loadStreamTask!!.status == AsyncTask.Status.RUNNING) {
                loadStreamTask!!.cancel(true)
            }
        }

        // Cancel running save tasks and clear the list
        val it = saveStreamTasks.iterator()
        // Only RUNNING save tasks are cancelled; tasks still waiting to run are just dropped from
        // the list, which is empty afterwards either way.
        while (it.hasNext()) {
            val task: StreamItem.CreateOrUpdateTask = it.next()
            if (task.status == AsyncTask.Status.RUNNING) {
                task.cancel(true)
            }
            it.remove()
        }
        super.onDestroy()
    }

    private fun setupHomeScreenObserver() {
        // Observes with viewLifecycleOwner, so updates stop when the view is destroyed and begin
        // again with the next view. Each status also switches the loader on or off.
        activityContext!!.mHomeViewModel.homeScreenDetails.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    Log.e("LiveStatus", "setupHomeScreenObserver Success " + it.message)
                    showLoader(false)
                    // SUCCESS must carry data; a null value throws here.
                    mHomeScreenModel = it.data!!
                    Log.e(
                        "LiveStatus",
                        "setupHomeScreenObserver model " + mHomeScreenModel.mHomeResponse?.calendarEventLabels
                    )
                    // A response without latestNewsFeedEntries leaves the slider showing its
                    // previous stories.
                    mHomeScreenModel.mHomeResponse?.latestNewsFeedEntries?.let { it1 ->
                        showTopStories(it1)
                    }

                }

                Status.ERROR -> {
                    // An error only hides the loader; the slider and mHomeScreenModel keep what
                    // the last success gave them.
                    showLoader(false)
                    Log.e("LiveStatus", "setupHomeScreenObserver Error " + it.message)
                }

                Status.LOADING -> {
                    // Shown until a SUCCESS or ERROR update arrives.
                    showLoader(true)

                }

            }
        }
    }

    /**
     * Shows either the loading overlay or the scroll view, never both at once.
     */
    private fun showLoader(showLoader: Boolean) {
        if (showLoader) {
            mLoadingBar.visibility = View.VISIBLE
            mScrollView.visibility = View.GONE
        } else {
            mLoadingBar.visibility = View.GONE
            mScrollView.visibility = View.VISIBLE
        }
    }

    private fun showTopStories(latestNewsFeedEntriesList: ArrayList<LatestNewsFeedEntriesItem>) {
        // Replaces the slider's stories with the new list.
        mTopStoriesAdapter.refreshListItems(latestNewsFeedEntriesList)
    }

    private fun showStream(activityStreamList: ArrayList<ItemsItem>) {
        // Fills the rv_activity_stream list; mActivityStreamAdapter is lateinit and exists only
        // once setRecyclerView has run.
        mActivityStreamAdapter.refreshListItems(activityStreamList)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
            (requireActivity() as BottomBarActivity).action_menu = menu
            if (net.dorrilin.common.PLUtil.isNetworkOn()) {
                mShareMenuItem = menu.add(
                    Menu.NONE, R.id.menu_share, 0,
                    net.dorrilin.common.R.string.Share_this_app
                ).setIcon(R.drawable.rewrite_ic_menu_share)
                // SHOW_AS_ACTION_ALWAYS keeps both items in the action bar instead of the overflow
                // menu.
                mShareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                mSettingsMenuItem = menu.add(
                    Menu.NONE, R.id.ab_settings, 0,
                    net.dorrilin.common.R.string.Settings
                ).setIcon(R.drawable.rewrite_ic_menu_settings)
                mSettingsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                mShareMenuItem.setVisible(true)
                mSettingsMenuItem.setVisible(true)
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for the two items added in onCreateOptionsMenu and leaves every other item
        // to the base class.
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
        // Offers the store link through the system chooser, with the app name filled into the
        // subject string.
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(net.dorrilin.common.R.string.Check_out_app, getString(R.string.app_name)))
        sharingIntent.putExtra(Intent.EXTRA_TEXT, SettingsFragment.PLAY_STORE_LINK)
        startActivity(Intent.createChooser(sharingIntent, "Share using..."))
    }

    /**
     * Maps the loading state and fullLoad onto the flipper. A full load shows the full-screen
     * overlay; a later page keeps the list in view with the bottom loading bar. Once loading ends,
     * an empty adapter shows the no-items text, and otherwise the list is shown with the bar
     * hidden. The empty check counts every row, ads included.
     */
    private fun setLoading(loading: Boolean) {
        this.loading = loading
        if (loading) {
            if (fullLoad) {
                viewFlipper!!.displayedChild = viewFlipper!!.indexOfChild(loadingView)
                loadingBar!!.visibility = View.GONE
            } else {
                viewFlipper!!.displayedChild = viewFlipper!!.indexOfChild(streamView)
                loadingBar!!.visibility = View.VISIBLE
            }
        } else {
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
        // Every load refreshes ads before the stream: impressions are cleared, ads are fetched for
        // the stream location, and loadStream runs on success and on error alike, so a failed ad
        // fetch only means no ads.
        Api.clearAdImpressions()
        Advertisement.loadAdvertisementsFromServer(object : net.dorrilin.common.PLUtil.Callback<List<Advertisement>> {
            override fun onSuccess(result: List<Advertisement>) {
                ads = result
                adFrequency = Advertisement.getFrequency(Advertisement.Location.STREAM)
                // Shuffled once per load, so the order in which insertAds uses the ads differs
                // between loads.
                Collections.shuffle(ads)
                loadStream()
            }

            override fun onError(error: Exception) {
                // The error is only logged; the stream still loads without ads.
                PLLog.error(activityContext, "Error fetching ads", error)
                ads = null
                adFrequency = 0
                loadStream()
            }
        }, Advertisement.Location.STREAM, "stream")
    }

    private fun loadStream() {
        // Only one page task runs at a time: a running one is cancelled before the new one starts,
        // and a cancelled AsyncTask gets onCancelled instead of onPostExecute, so its result never
        // reaches the list.
        if (loadStreamTask != null) {
            if (loadStreamTask!!.status == AsyncTask.Status.RUNNING) {
                loadStreamTask!!.cancel(true)
            }
        }
        // The new task copies fullLoad as it is now; changes to the fragment's field later do not
        // affect it.
        loadStreamTask = LoadStreamTask(this, fullLoad)
        PLUtil.executeSerialAsyncTask(loadStreamTask!!)
    }

    /**
     * Fetches one stream page off the main thread and hands it back to the fragment. onPreExecute
     * shows the loading view, doInBackground builds the request from the paging fields and parses
     * the reply, and onPostExecute records the keys and updates the list.
     */
    inner class LoadStreamTask(private val fragment: HomeFragment, private var fullLoad: Boolean) : AsyncTask<Void, List<StreamItem>, List<StreamItem>>() {

        /**
         * The raw page JSON; it stays null when the request gave no result, which onPostExecute
         * treats as a failed fetch.
         */
        private var stream: JSONObject? = null

        override fun onPreExecute() {
            fragment.setLoading(true)
            Log.d("BotttomBarActivity ======>>> ", "items onPreExecute =====>>")
        }

        /**
         * Returns the parsed items of one page, or an empty list when the request gives no result.
         * Status entries are added first, then the items array; their order does not matter
         * because the adapter sorts.
         */
        override fun doInBackground(vararg params: Void?): List<StreamItem> {
            val items = ArrayList<StreamItem>()

            if (fullLoad) {
                // the cached items are read but not shown here
                cachedItems.size
            }

            var tiebreakerStringifiedJSON: JSONObject? = null

            // With nothing loaded yet the map is empty and the first request carries no exclusion
            // list. Otherwise each group becomes one array; for example, keys k1 and k2 in group
            // "status" give {"status":["k1","k2"]}.
            if (fragment.tiebreakerIDs.isNotEmpty()) {
                tiebreakerStringifiedJSON = JSONObject()
                for (key in fragment.tiebreakerIDs.keys) {
                    val array = JSONArray()
                    // The JSON array receives the stored values as they are: keys, integers or
                    // JSON objects.
                    for (`object` in fragment.tiebreakerIDs[key]!!) {
                        array.put(`object`)
                    }
                    try {
                        tiebreakerStringifiedJSON.put(key, array)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }

            // A null result skips all parsing below, leaves stream null and keeps pageDateTime
            // unchanged.
            val streamResult = Api.StreamGetPage(fragment.pageDateTime, tiebreakerStringifiedJSON, VolleyFuture()).orNull

            if (streamResult != null) {
                stream = streamResult

                // The next request starts from this page's nextMaxTime, read in UTC with the given
                // pattern; it is stored before any item is parsed.
                fragment.pageDateTime = DateUtil.parseDateTime(streamResult.optString("nextMaxTime"), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC)

                val deletedMessageIDs = ArrayList<Int>()
                // IDs of inbox messages marked deleted on this device; matching INBOX_MESSAGE
                // items are left out, so a deleted message does not come back with the server
                // page.
                val deletedMessagesQuery = DatabaseUtil.executeSelectQuery("SELECT _id FROM InboxMessage WHERE deleted = 1")
                if (deletedMessagesQuery != null) {
                    while (deletedMessagesQuery.moveToNext()) {
                        deletedMessageIDs.add(deletedMessagesQuery.getInt(0))
                    }
                    // The cursor is closed once read; a null cursor leaves the deleted list empty.
                    deletedMessagesQuery.close()
                }


                // Status entries carry no group of their own, so "group":"status" is written into
                // each one before parsing; an entry whose put fails is skipped.
                val status = streamResult.optJSONArray("status")
                if (status != null) {
                    val statusCount = status.length()
                    for (i in 0 until statusCount) {
                        val streamItemJSON = status.optJSONObject(i)
                        try {
                            streamItemJSON.put("group", "status")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            continue
                        }

                        // Each item is parsed with the whole page JSON passed along as well.
                        val streamItem = StreamItem.fromJson(streamItemJSON, streamResult)
                        items.add(streamItem!!)
                    }
                }

                // Entries that are not objects, or that fromJson cannot parse, are skipped.
                val streamItems = streamResult.optJSONArray("items")
                if (streamItems != null) {
                    val streamItemCount = streamItems.length()
                    for (i in 0 until streamItemCount) {
                        val streamItemJSON = streamItems.optJSONObject(i)
                        if (streamItemJSON != null) {
                            val streamItem = StreamItem.fromJson(streamItemJSON, streamResult)
                            if (streamItem != null) {
                                // Only inbox messages are checked against the deleted list; every
                                // other type is kept.
                                if (streamItem.type != StreamItem.Type.INBOX_MESSAGE || !deletedMessageIDs.contains(streamItem.getKeyAsInteger(0))) {
                                    items.add(streamItem)
                                }
                            }
                        }
                    }
                }
            }

            // A full load replaces the stored stream, so the old rows are deleted once the fresh
            // page has been fetched; a failed fetch leaves them.
            if (fullLoad && stream != null) {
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
                    // The feed groups are added one by one, each only when its source type is
                    // switched on.
                    feedIDs.addAll(PLUtil.getSelectedFeedIDs(1))
                }
                if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.SPORTS)) {
                    feedIDs.addAll(PLUtil.getSelectedFeedIDs(2))
                }
                // Group 3 is always included, whichever source toggles are on.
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
                // Public messages count only from these organizations; the login state decides the
                // private clauses below.
                val inboxOrganizationIDs = PLUtil.getInboxOrganizationIDs()
                val includePrivate = PLUtil.isLoggedIn()
                // The private clauses below are switched by this raw SQL term: "1 = 1" is always
                // true and "1 = 2" never is, so a logged-out user gets no private messages and no
                // alerts.
                val trueIfPrivate = if (includePrivate) "1 = 1" else "1 = 2"

                // One OR over every clause: a row counts if it belongs to a selected feed,
                // calendar, media source or menu, is a public message from an inbox organization,
                // is a private message or an alert while logged in, or is a status item.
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
                    // The prepared SQL is logged so the selection can be checked.
                    PLLog.debug(activityContext, "Cached Stream Items Query: " + query.statement)
                    cache.addAll(dao.query(query))
                    null
                }
                return cache
            }

        override fun onProgressUpdate(vararg values: List<StreamItem>) {
            // Marks the fragment as having cached items and keeps the loading view up.
            fragment.hasCache = true
            fragment.setLoading(true)
        }

        /**
         * Runs on the main thread with the page items. The fragment's fullLoad is cleared first so
         * every later load appends, while this task's own copy still decides how this result is
         * applied.
         */
        override fun onPostExecute(result: List<StreamItem>) {
            fragment.fullLoad = false

            // Each item's identity goes into its group's set so the next request can exclude it:
            // calendar and status items by key, menu days by menuID and date, all others by
            // integer key. The sets ignore duplicates.
            for (item in result) {
                val group = item.group
                if (!fragment.tiebreakerIDs.containsKey(group)) {
                    fragment.tiebreakerIDs[group] = HashSet()
                }

                val groupIDs = fragment.tiebreakerIDs[group]!!

                if (item.isCalendarEvent || item.isStatus) {
                    groupIDs.add(item.key)
                } else if (item.isMenuDay) {
                    try {
                        val obj = JSONObject()
                        // A menu day is identified by menuID and date together, so each day of a
                        // menu gets its own entry.
                        obj.put("menuID", item.detail.optInt("menuID"))
                        obj.put("date", item.detail.optString("date"))
                        groupIDs.add(obj) // menu type
                    } catch (e: JSONException) { }

                } else {
                    groupIDs.add(item.keyAsInteger)
                }
            }

            // Only an items array that is present and empty marks the end of the stream; a missing
            // array or a failed fetch does not.
            if (stream != null) {
                val items = stream!!.optJSONArray("items")
                if (items != null && items.length() == 0) {
                    fragment.doneLoading = true
                }
            }
            Log.d("BotttomBarActivity ======>>> ", "items post stream list size =====>> " + result.size);
            // A full load replaces the list and jumps back to the top, while later pages are
            // appended. A failed fetch (no stream) leaves the list as it is.
            if (fullLoad && stream != null) {
                fragment.setStreamItems(result, stream)
                // stopScroll ends any fling in progress so the jump to the top is not carried away
                // by it.
                fragment.streamListView!!.stopScroll()
                fragment.streamListView!!.scrollToPosition(0)
                // A full reload also deletes every ActiveNotification row.
                ActiveNotification.deleteAll()
            } else {
                fragment.addStreamItems(result, stream)
            }

            // Always called last, so the flipper shows the list or the empty text that matches the
            // updated adapter.
            fragment.setLoading(false)
        }
    }

    /**
     * Adapter for the activity stream. Its list is kept sorted by StreamItem's own ordering, with
     * ads inserted after each sort. Cards are chosen by the item type's ordinal, and the adapter
     * is the click listener of every clickable view it creates.
     */
    inner class StreamAdapter : RecyclerView.Adapter<StreamViewHolder>(), View.OnClickListener {
        /**
         * Owned by the adapter: setItems copies the incoming list, so later changes to the
         * caller's list do not reach it.
         */
        private var items: MutableList<StreamItem> = ArrayList()

        override fun getItemViewType(position: Int): Int {
            // The ordinal is the view type; onCreateViewHolder turns it back with Type.values(),
            // so both must use the same enum.
            return items[position].type.ordinal
        }

        /**
         * Sizes the image view from the available width and the image's aspect ratio, then shows
         * the bitmap from the cache or starts a load. For example, 1000 px for an 800 x 600 image
         * gives ratio 1.25 and height ceil(750) = 750; the JSON default of 1 x 1 gives a square as
         * wide as the view.
         */
        private fun loadImage(imageUrl: String, viewHolder: StreamViewHolder, imageHeight: Int, imageWidth: Int) {
            viewHolder.imageView!!.visibility = View.VISIBLE
            var widthAvailable = viewHolder.imageView!!.width
            if (widthAvailable == 0) { // Not laid out yet, so work from the screen width.
                val screenSize = PLUtil.getScreenSize()
                val streamPadding = streamListView!!.paddingLeft + streamListView!!.paddingRight
                val viewPadding = viewHolder.imageView!!.paddingLeft + viewHolder.imageView!!.paddingRight
                widthAvailable = screenSize.x - streamPadding - viewPadding
            }
            val ratio = widthAvailable.toFloat() / imageWidth
            val scaledHeight = Math.ceil((imageHeight * ratio).toDouble()).toInt()
            val lp = viewHolder.imageView!!.layoutParams
            if (lp != null) { // The layout params can be null here.
                lp.width = widthAvailable
                lp.height = scaledHeight
                viewHolder.imageView!!.layoutParams = lp
            }
            // Kept for the identity check inside the callback below.
            val streamItem = viewHolder.item
            val cachedBitmap = getCachedBitmap(imageUrl)
            // A cache hit is shown at once and the spinner hidden; no load is started.
            if (cachedBitmap != null) {
                viewHolder.imageView!!.visibility = View.VISIBLE
                viewHolder.progressBar!!.visibility = View.GONE
                viewHolder.imageView!!.setImageBitmap(cachedBitmap)
            } else {
                // INVISIBLE rather than GONE keeps the sized space in place while the spinner
                // runs.
                viewHolder.imageView!!.visibility = View.INVISIBLE
                viewHolder.progressBar!!.visibility = View.VISIBLE
                // A holder keeps at most one pending load: the previous callback is detached
                // before a new one is installed.
                if (viewHolder.bitmapLoadedCallback != null && viewHolder.loadBitmapTask != null) viewHolder.loadBitmapTask!!.cancelCallback(
                    viewHolder.bitmapLoadedCallback
                )
                viewHolder.bitmapLoadedCallback = BitmapLoadedCallback { url, bitmap ->
                    setCachedBitmap(url, bitmap)
                    viewHolder.progressBar!!.visibility = View.GONE
                    // The holder may have been reused for another item while loading.
                    if (viewHolder.item === streamItem) {
                        viewHolder.imageView!!.visibility = View.VISIBLE
                        viewHolder.imageView!!.setImageBitmap(bitmap)
                    }
                    viewHolder.bitmapLoadedCallback = null
                    viewHolder.loadBitmapTask = null
                }
                // The bitmap is requested at the computed width and height; the returned task is
                // stored so onViewRecycled and a later bind can detach the callback.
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
            // Hash of the string id, so two different ids can give the same value.
            return items[position].id.hashCode().toLong()
        }

        /** Convenience method to determine the layout to use for displaying the item based on its type.  */
        fun getItemViewLayout(type: StreamItem.Type?): Int {
            // Feed, social and media entries share one layout. Any type not listed yields 0, and
            // onCreateViewHolder inflates whatever comes back, so every type that can appear in
            // the stream needs an entry here.
            return when (type) {
                StreamItem.Type.SOCIAL_POST, StreamItem.Type.FEED_ENTRY, StreamItem.Type.MEDIA_ENTRY -> R.layout.stream_social_post
                StreamItem.Type.CAFETERIA_MENU_DAY -> R.layout.stream_cafeteria_menu_day
                StreamItem.Type.CALENDAR_EVENT -> R.layout.stream_calendar_event
                StreamItem.Type.MARKETPLACE -> R.layout.stream_marketplace
                StreamItem.Type.FLYER -> R.layout.stream_flyer
                StreamItem.Type.ACADEMIC_ALERT -> R.layout.stream_academic_alert
                StreamItem.Type.ORG_STATUS -> R.layout.stream_org_status
                StreamItem.Type.MESSAGE, StreamItem.Type.INBOX_MESSAGE -> R.layout.stream_message
                StreamItem.Type.AD, StreamItem.Type.ADVERTISEMENT -> R.layout.stream_ad
                else -> 0
            }
        }

        /**
         * Merges a page into the list. Status items already shown are removed first, so after each
         * page only that page's status items remain. The whole list is re-sorted and insertAds
         * adds ads; ads already present are counted, not repeated. A null list throws.
         */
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
            Collections.sort(this.items)

            // Add ads if needed.
            insertAds()
        }

        /**
         * Opens the media behind a card's image or play button. Social posts try a video-feed ID
         * first, then videoUrl, then imgUrl; feed entries use url, then url_small; flyers open the
         * flyer screen instead, and marketplace cards do nothing here.
         */
        private fun imageClicked(viewHolder: StreamViewHolder) {
            val streamItem = viewHolder.item
            val itemDetailObject = streamItem!!.detail
            var videoUri: String? = null
            var image: String? = null
            when (streamItem.type) {
                StreamItem.Type.SOCIAL_POST -> {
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
            // A video URI goes to ACTION_VIEW. If no app can take it, the same intent is tried
            // again with the web watch URL, but only for the video feed type; otherwise the
            // exception is dropped.
            if (PLUtil.validateString(videoUri)) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(videoUri)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) { // Try in browser.
                    if ("YOUTUBE" == itemDetailObject.optString("feedType")) {
                        intent.data = Uri.parse("https://www.youtube.com/watch?v=" + itemDetailObject.optString("eID", ""))
                        startActivity(intent)
                    }
                }
            } else if (image != null && image.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.parse(image), "image/*")
                startActivity(intent)
            }
        }

        /**
         * Logs the flyer tap, then opens FlyerDetail with the PDF, registration and website links;
         * missing keys arrive as empty strings.
         */
        private fun loadFlyerDetail(flyer: JSONObject) {
            PLUtil.analyticsTrackEvent("flyers", "tap", flyer.optString("orgID"))
            val flyerDetailIntent = Intent(activityContext, FlyerDetail::class.java)
            flyerDetailIntent.putExtra("pdfUrl", flyer.optString("pdfUrl"))
            flyerDetailIntent.putExtra("registrationUrl", flyer.optString("registration"))
            flyerDetailIntent.putExtra("websiteUrl", flyer.optString("link"))
            activityContext?.startActivity(flyerDetailIntent)
        }

        /**
         * Handles a card's action button. Shareable types send plain text through a chooser;
         * academic alerts start an email to the teacher when the address validates; calendar
         * events open an add-to-calendar chooser; any other type is only logged.
         */
        private fun actionButtonClicked(viewHolder: StreamViewHolder) {
            val streamItem = viewHolder.item
            val streamItemType = streamItem?.type
            val itemDetailObject = streamItem?.detail
            when (streamItemType) {
                StreamItem.Type.SOCIAL_POST, StreamItem.Type.FEED_ENTRY, StreamItem.Type.FLYER, StreamItem.Type.MARKETPLACE, StreamItem.Type.CAFETERIA_MENU_DAY -> {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    var textToShare = ""
                    // Text to share by type: title and link for feed entries, pdfUrl for flyers,
                    // url for marketplace, the full menu URL for menu days, and link for
                    // everything else.
                    if (streamItemType === StreamItem.Type.FEED_ENTRY) {
                        val feedEntry = streamItem?.feedEntry
                        feedEntry?.let {
                            // Gives the title, a blank line, then the link, once trimIndent has
                            // removed the common indent; a missing feed entry leaves the text
                            // empty.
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
                    // The event is rebuilt from the card's detail JSON; addToDeviceIntent is
                    // offered through a chooser.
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

        /**
         * A non-null alertDescription wins. Otherwise the text is built from the alert type; for
         * example, LowAssignmentScore with description "Quiz" and score "60" puts both into its
         * string. Unknown types get the generic alert text.
         */
        fun getAlertText(detail: JSONObject): String {
            if (!detail.isNull("alertDescription")) {
                return detail.optString("alertDescription")
            }
            val alertType = detail.optString("alertType", "")
            val eventName = detail.optString("description", "")
            val dateDue = detail.optString("dueDate", "")
            val gradeName = detail.optString("gradeDisplay", "")
            val gradeScore = detail.optString("score", "")
            when (alertType) {
                "MissingAssignment" -> {
                    // The due date is parsed and formatted as "MMM d, yyyy" before it is placed in
                    // the string.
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

        /**
         * Inserts ads after each sort. Nothing happens with a zero frequency or without ads.
         * adsInserted starts at the number of ads already in the list, so a later call continues
         * the sequence instead of repeating the first positions.
         */
        private fun insertAds() {
            if (adFrequency == 0) return
            if (!PLUtil.validateCollection(ads)) return
            var adsInserted = 0
            for (item in items) {
                if (item.isAd) {
                    ++adsInserted
                }
            }

            // Insert ads at the generated indexes until the index runs past the end of the list.
            while (true) {
                // The loop ends only when this index reaches the list size, so the generated index
                // must grow as adsInserted grows.
                val index = PLUtil.generateAdvertisementIndex(
                    adsInserted, adFrequency, Advertisement.Location.STREAM
                )
                if (index >= items.size) break
                val nextItem = items[index]

                // The ad is timestamped one second after the item it is inserted before.
                val adItem = StreamItem.forAd(ads!![adsInserted % ads!!.size], nextItem.time.plusSeconds(1))
                // ads[adsInserted % ads.size] above cycles through the ads: with 3 ads and 4
                // already inserted, ads[1] comes next. The ad goes in at index, directly in front
                // of nextItem.
                items.add(index, adItem)
                ++adsInserted
            }
        }

        /**
         * Binds one card: header title, profile icon, source icon, subtitle and time, the view-on
         * link, then the type's own content. Each view touched must exist in the card's layout, or
         * the !! throws into the catch below. After binding, reaching the last row asks for the
         * next page.
         */
        override fun onBindViewHolder(viewHolder: StreamViewHolder, position: Int) {
            val item = items[position]

            // Set first, so clicks and image callbacks see the item now bound to this holder.
            viewHolder.item = item

            try {
                val type = item.type
                val detail = item.detail
                val organization = item.organization

                // Get card Title
                if (item.isAd) {
                    // Header title order: the ad's sponsor, then the alert's student, then a
                    // message's regarding text, then the organization name, and empty when there
                    // is no organization.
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
                // Logo, picture and initials for the profile icon by type; types not listed take
                // the regarding picture and initials from the detail JSON.
                when (type) {
                    Type.COMMUNICATION, Type.PEACHJAR_FLYER, Type.MARKETPLACE_PROMOTION, Type.BLOG_POST, Type.CALENDAR_EVENT -> {
                        logoUrl = detail.optString("orgThumbnailUrl", "")
                        picUrl = ""
                        initials = ""
                    }
                    Type.NUTRISLICE_MENU -> {
                        logoUrl = item.organization.thumbnail
                        picUrl = ""
                        initials = ""
                    }
                    Type.ENCOMPASS_TEACHER -> {
                        logoUrl = item.organization.thumbnail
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

                    // Post cards pick the icon from feedType and use the default small icon when
                    // it is empty; blog posts do the same with sourceType.
                    Type.COMMUNICATION -> {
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
                        // Ad holders are reused only for ad rows, since the view type is the item
                        // type, so this GONE never carries over to other cards.
                        viewHolder.sourceImageView!!.visibility = View.GONE
                    }

                    else -> {
                        viewHolder.sourceImageView!!.setImageResource(CommonR.drawable.ic_notification_new)
                    }
                }
                // Subtitle and time by type: author handle and date for posts, the date string for
                // flyers and marketplace, the calendar name for events, the menu date in the login
                // organization's time zone, the sponsor label for ads, and date with time for the
                // rest.
                when (type) {
                    Type.COMMUNICATION, Type.BLOG_POST -> {
                        val cardSubtitle = item.detail.optString("author")
                        if (cardSubtitle.isNotEmpty()) {
                            // An empty author clears the subtitle, so a reused holder does not
                            // keep an earlier author.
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
                        val date = DateUtil.parseDateTime(
                            item.detail.optString("date"),
                            "yyyy-MM-dd",
                            PLUtil.getLoginOrgTimezone()
                        )
                        val timestamp = DateUtil.formatDateTime(date, "d MMM yyyy", PLUtil.getLoginOrgTimezone())
                        viewHolder.cardTimeStamp!!.text = timestamp
                        // Menu cards never show the view-on link.
                        viewHolder.cardViewOnTextView!!.visibility = View.GONE
                        viewHolder.bulletView!!.visibility = View.GONE
                    }

                    Type.ADVERTISEMENT -> {
                        viewHolder.cardSubtitleTextView!!.setText(R.string.Sponsor)
                    }

                    else -> {
                        val subtitleText = DateUtil.formatDateTime(item.time, "MMM d, yyyy, hh:mm a")
                        viewHolder.cardSubtitleTextView!!.text = subtitleText
                    }
                }

                // Cancel any pending bitmap load for this holder
                if (viewHolder.bitmapLoader != null) {
                    viewHolder.bitmapLoader!!.cancel()
                }

                // Set "View on" text and visibility
                if (type === Type.COMMUNICATION || type === Type.BLOG_POST) {
                    // Only post and blog cards set the view-on label here: the service is named
                    // from feedType, the web label is used for the other listed feed and source
                    // values, and for anything else the label and bullet are hidden.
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
                    // The listener captures this bind's detail, so a reused holder opens the
                    // current item's link. It opens link only for the listed feed and source
                    // types, and only when link validates.
                    viewHolder.cardViewOnTextView!!.setOnClickListener {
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
                        // plaintext is preferred; summary is used only when that key is absent.
                        val strBody = if (detail.has("plaintext")) {
                            detail.optString("plaintext", "")
                        } else {
                            detail.optString("summary")
                        }

                        // If the Feed Type is not "Twitter" and the Title is the beginning of the Body, it's a duplicate,
                        // so hide the Title
                        if ("TWITTER" != detail.optString("feedType", "")) {
                            // A case-insensitive prefix check: title "Game Day" with body "game
                            // day tonight at six" hides the title. An empty title also matches,
                            // which leaves it empty.
                            if (strBody.lowercase().startsWith(strTitle.lowercase())) {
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
                            viewHolder.bodyTextView!!.visibility = View.VISIBLE
                        } else {
                            // The block below re-shows the body only when there is neither a title
                            // nor an image.
                            viewHolder.bodyTextView!!.visibility = View.GONE
                        }

                        // Set the Play button Visibility
                        val shouldShowPlayButton = "YOUTUBE" == detail.optString(
                            "feedType",
                            ""
                        ) || PLUtil.validateString(detail.optString("videoUrl"))
                        viewHolder.playVideoImage!!.visibility = if (shouldShowPlayButton) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }

                        // Image View and its layout
                        if (mediaUrl.isNotEmpty()) {
                            viewHolder.imageLayout!!.visibility = View.VISIBLE
                            viewHolder.imageView!!.visibility = View.VISIBLE
                            // The default of 1 for both sides makes the image square when the size
                            // keys are missing.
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

                    // Flyer card: the thumbnail is resized to imgWidth x imgHeight inside the
                    // view, with a placeholder while it loads. The link button prefers the website
                    // link, then the registration link, and hides when neither validates.
                    Type.PEACHJAR_FLYER -> {
                        PLUtil.analyticsTrackEvent(
                            "stream",
                            "flyer_view",
                            detail.optString("orgID")
                        )

                        Picasso.get().load(detail.optString("thumbnailUrl"))
                            .resize(detail.optInt("imgWidth", 1), detail.optInt("imgHeight", 1))
                            .centerInside().placeholder(CommonR.drawable.peachjar_default)
                            .into(viewHolder.imageView)

                        val link = detail.optString("link")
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
                                // The listener is removed too, so a reused holder keeps nothing
                                // from an earlier flyer.
                                viewHolder.flyerLink!!.setOnClickListener(null)
                            }
                        }
                    }

                    // Marketplace card: price, a note when the amount is open, description and an
                    // optional image, each hidden when empty.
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

                        // When "open" is missing, optBoolean gives false and the note stays
                        // hidden.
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

                        val imageUrl = detail.optString("imageUrl")
                        // optString turns a JSON null into the text "null" and a missing one into
                        // ""; both hide the image.
                        if (!PLUtil.validateString(imageUrl)) {
                            viewHolder.imageViewNonInteractive!!.visibility = View.GONE
                        } else {
                            Picasso.get().load(imageUrl)
                                .resize(detail.optInt("imgWidth", 1), detail.optInt("imgHeight", 1))
                                .centerInside().placeholder(Marketplace.defaultImage())
                                .into(viewHolder.imageViewNonInteractive)
                            viewHolder.imageViewNonInteractive!!.visibility = View.VISIBLE
                        }
                    }

                    // Blog card: the HTML-stripped combined description goes into the title view
                    // for one source type and into the body for all others.
                    Type.BLOG_POST -> {
                        val title = PLUtil.stripHTMLFromString(
                            detail.optString("combinedDescription", "")
                        )

                        // url is preferred, url_small is the fallback.
                        var mediaUrl = detail.optString("url", "")
                        if (mediaUrl.isEmpty()) {
                            mediaUrl = detail.optString("url_small", "")
                        }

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

                        // Body visibility depends on the stripped text even when that text went
                        // into the title view.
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
                            // This runs after the earlier loadImage call, so the view keeps the
                            // size computed from imgHeight and imgWidth, and a load the earlier
                            // call left pending has its callback replaced.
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

                    // Calendar card: the item's stored CalendarEvent is preferred, otherwise one
                    // is parsed from the detail.
                    Type.CALENDAR_EVENT -> {
                        var event = item.calendarEvent
                        if (event == null) {
                            event = CalendarEvent.fromJSON(detail)
                        }
                        val allDay = event.isAllDay
                        val eventStart = event.start
                        var eventEnd = event.end
                        if (allDay) {
                            // An all-day end is moved back one minute, so an end exactly at
                            // midnight counts toward the previous day in the date and time
                            // strings.
                            eventEnd = eventEnd.minusMinutes(1)
                        }
                        val eventDate = CalendarEvent.getStreamDateString(activityContext, eventStart, eventEnd, allDay)
                        val eventTime = CalendarEvent.getStreamTimeString(activityContext, eventStart, eventEnd, allDay)
                        // The upcoming label appears only for events that have not started yet.
                        val visibility = if (eventStart.isAfterNow) View.VISIBLE else View.GONE

                        // Title
                        val dateString = detail.optString("summary", "")
                        // The event's summary becomes the card title.
                        viewHolder.titleTextView!!.text = dateString

                        viewHolder.subtitleTextView!!.text =
                            CalendarEvent.getStreamStartDateNumberString(eventStart, eventEnd, allDay)
                        viewHolder.upcomingTextView!!.visibility = visibility

                        // updateField hides a label together with its value when the value is
                        // empty.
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

                    // Menu card: analytics are sent only when the organization is known. The menu
                    // date is parsed in the login organization's zone, so the upcoming label shows
                    // while that zone's start of the day is still ahead.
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
                            // Image slots beyond the menu's images become INVISIBLE, keeping their
                            // space: 4 slots with 2 images show slots 0 and 1. Images beyond the
                            // number of slots are not shown.
                            for (i in viewHolder.images!!.indices) {
                                val networkImageView = viewHolder.images!![i]
                                if (i >= images.size) {
                                    networkImageView.visibility = View.INVISIBLE
                                } else {
                                    val imageUrl = images[i]
                                    // Loaded through the shared Volley ImageLoader, which
                                    // NetworkImageView cancels when a new URL is set.
                                    networkImageView.setImageUrl(
                                        imageUrl,
                                        NetworkUtil.getSharedImageLoader()
                                    )
                                    networkImageView.visibility = View.VISIBLE
                                }
                            }

                            viewHolder.imagesContainer!!.visibility = View.VISIBLE
                        } else {
                            viewHolder.imagesContainer!!.visibility = View.GONE
                        }

                        // Body
                        viewHolder.bodyTextView!!.text = CafeteriaMenuDay.getItemsText(itemsObject)
                    }

                    // Academic alert card: the toolbar shows only for alerts other than the
                    // balance type whose teacher email validates; the chevron is always hidden.
                    Type.ENCOMPASS_TEACHER -> {
                        if ("CafeteriaBalance" == detail.optString("alertType")) {
                            viewHolder.toolbar!!.visibility = View.GONE
                        } else if (PLUtil.validateString(detail.optString("teacherContactEmail"), true)) {
                            viewHolder.toolbar!!.visibility = View.VISIBLE
                        } else {
                            viewHolder.toolbar!!.visibility = View.GONE
                        }
                        viewHolder.alertChevron!!.visibility = View.GONE

                        viewHolder.titleTextView!!.text = prettyNameForAlertType(detail.optString("alertType", ""))
                        // courseName, falling back to the organization name, then to empty.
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
                        // For example, a 1080 px screen and 16 px padding give 1080 - 64 = 1016 px
                        // wide and floor(762) = 762 px high.
                        val imageHeight = Math.floor(imageWidth * 0.75).toInt()

                        viewHolder.titleTextView!!.text = adTitle
                        viewHolder.bodyTextView!!.text = adBody
                        loadImage(adMediaUrl, viewHolder, imageHeight, imageWidth)
                        // An impression is reported on every bind, so scrolling back to an ad
                        // reports it again.
                        Api.AdvertisementTrackEvent(Advertisement.Event.IMPRESSION, ad.id)
                    }

                    // Status card: the colour comes from the status name, and the see-more text is
                    // singular or plural by whether orgIDs holds more than one entry.
                    Type.SPONSORED_ORG -> {
                        val title = detail.optString("name", "")

                        val orgIDs = detail.optJSONArray("orgIDs")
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

                        viewHolder.statusColorView!!.setColor(Organization.colorForStatus(title))

                        val orgLabel = PLUtil.getOrgLabel(isMultipleOrgs).lowercase()
                        viewHolder.seeMoreTextView!!.text = getString(seeMore, orgLabel)
                    }

                    // Message card: the sender is blanked when it equals the organization name,
                    // and the sender line hides when it is blank.
                    Type.INBOX_MESSAGE -> {
                        val subject = detail.optString("subject", "")
                        viewHolder.titleTextView!!.text = subject

                        var sender = detail.optString("sender", "")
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

                        // raw is preferred; plaintext is used when raw is missing or empty.
                        var messageBody = detail.optString("raw", "")
                        if (messageBody.isEmpty()) {
                            messageBody = detail.optString("plaintext", "")
                        }
                        viewHolder.bodyTextView!!.text = messageBody

                        // Audio shows only when audioLength is above zero; the label reads the
                        // audio string followed by the formatted length in brackets.
                        val hasAudio = detail.has("audioLength") && detail.optDouble("audioLength", 0.0) > 0.0
                        viewHolder.audioRow!!.visibility = if (hasAudio) View.VISIBLE else View.GONE
                        if (hasAudio) {
                            val length = detail.optDouble("audioLength", 0.0)
                            viewHolder.audioLabel!!.text = String.format(
                                "%1\$s (%2\$s)",
                                getString(CommonR.string.audio),
                                PLUtil.formatTimeString(length)
                            )

                            viewHolder.audioLabel!!.visibility = View.VISIBLE
                        }

                        val hasAttachment = detail.optBoolean("hasAttachment", false)
                        viewHolder.attachmentsListView!!.visibility = if (hasAttachment) View.VISIBLE else View.GONE
                        if (hasAttachment) {
                            // The grid adapter reloads its rows from this item on every bind.
                            viewHolder.attachmentsAdapter!!.setItem(item)

                            val attachments = detail.optJSONArray("attachments")
                            val size = attachments?.length() ?: 0

                            val params = viewHolder.attachmentsListView!!.layoutParams
                            if (params != null) {
                                val cols = viewHolder.attachmentsListView!!.numColumns

                                // Rows round up: 5 attachments in 3 columns give 1 + 1 = 2 rows,
                                // and the height is rows times the icon size plus one padding.
                                val rows = size / cols + if (size % cols == 0) 0 else 1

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
                // The NullPointerException is logged with the item id and its detail JSON indented
                // by 3, then thrown again, so it still reaches the caller.
                PLLog.error(
                    activityContext,
                    "NullPointerException updating view for stream item " + item.id,
                    e
                )
                try {
                    PLLog.debug(activityContext, item.detail.toString(3))
                } catch (e1: JSONException) {
                    PLLog.error(activityContext, "Error parsing detail json", e1)
                }

                throw e
            }
            // Reaching the last row asks for the next page unless the end was seen or a load is
            // running; ads are not fetched again.
            if (!doneLoading && !loading && position == items.size - 1) {
                loadStream()
            }
        }

        override fun onClick(v: View) {
            // Checked in order against the holder's views; a view that matches none, such as a
            // title, header or detail area, opens the item's detail.
            val viewHolder = v.tag as StreamViewHolder
            // A tap on the image of an ad is not handled as an image tap and falls through to the other checks
            when {
                v === viewHolder.actionButton -> actionButtonClicked(viewHolder)
                (v === viewHolder.imageView || v === viewHolder.playVideoImage) && !viewHolder.item!!.isAd -> imageClicked(viewHolder)
                v === viewHolder.audioRow -> playAudio(viewHolder)
                v === viewHolder.visitButton -> visitClicked(viewHolder)
                else -> openItemDetail(viewHolder)
            }
        }

        // Builds the view holder for each kind of stream card.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StreamViewHolder {
            // The inverse of getItemViewType. Header views are looked up for every layout, the
            // per-type ones only where that layout has them, so fields for other types stay null.
            val type = StreamItem.Type.values()[viewType]
            val layout = getItemViewLayout(type)
            val view = layoutInflater.inflate(layout, parent, false)
            val viewHolder = StreamViewHolder(view)
            viewHolder.cardHeader = view.findViewById(net.dorrilin.common.R.id.card_header)
            viewHolder.thumbnailImageView = view.findViewById(net.dorrilin.common.R.id.card_image)
            viewHolder.sourceImageView = view.findViewById(net.dorrilin.common.R.id.card_type_image)
            viewHolder.cardTitleTextView = view.findViewById(net.dorrilin.common.R.id.card_title)
            viewHolder.cardSubtitleTextView = view.findViewById(net.dorrilin.common.R.id.card_subtitle)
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
                    viewHolder.cardViewOnTextView = view.findViewById(R.id.tv_view_on)
                    viewHolder.bulletView = viewHolder.itemView.findViewById(R.id.view_bullet)
                    viewHolder.postContentLayout = view.findViewById(R.id.ll_post_content)
                    viewHolder.imageLayout = view.findViewById(R.id.rl_image)
                    // These text views open the item's detail when tapped, through the fallback
                    // branch of onClick.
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
                    viewHolder.imageViewNonInteractive = view.findViewById(com.facebook.login.R.id.image)
                    viewHolder.actionButton = view.findViewById(R.id.social_share_button)
                    viewHolder.titleTextView = view.findViewById(coil.svg.R.id.title)
                    viewHolder.subtitleTextView = view.findViewById(net.dorrilin.common.R.id.org_name)
                    viewHolder.priceTextView = view.findViewById(net.dorrilin.common.R.id.price)
                    viewHolder.detailsTextView = view.findViewById(coil.svg.R.id.info)
                    viewHolder.bodyTextView = view.findViewById(R.id.description)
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
                    // The slots are all NetworkImageView children of the container, in child
                    // order; other children are skipped.
                    viewHolder.images = ArrayList()
                    for (i in 0 until viewHolder.imagesContainer!!.childCount) {
                        val child = viewHolder.imagesContainer!!.getChildAt(i)
                        if (child is NetworkImageView) {
                            // Resource 0 means the Volley view draws no placeholder while loading
                            // and no error image after a failure.
                            child.setDefaultImageResId(0)
                            child.setErrorImageResId(0)
                            viewHolder.images!!.add(child)
                        }
                    }
                    viewHolder.visitButton = view.findViewById(R.id.stream_menu_button)
                    viewHolder.actionButton = view.findViewById(R.id.social_share_button)
                    // Menu names are bold on every menu card.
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

            // The header opens the item for every type except media entries.
            if (type != StreamItem.Type.MEDIA_ENTRY) viewHolder.clickableViews.add(viewHolder.cardHeader!!)
            // Shared views are added only when the layout has them, so types without an action
            // button or image get no listener for those.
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

        /**
         * Replaces the list with a sorted copy and inserts ads; the caller must call
         * notifyDataSetChanged, as setStreamItems does.
         */
        fun setItems(items: List<StreamItem>) {
            this.items = items.toMutableList()
            Collections.sort(this.items)
            insertAds()
        }

        /**
         * Hides the spinner and detaches a pending bitmap callback, so a late bitmap is not
         * delivered to a holder that now shows another item.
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
            // Same as the list form, for ids given one by one.
            removeItems(PLUtil.newArrayList(*ids))
        }

        /**
         * Removes the items with the requested ids, then deletes those ids from the database and
         * redraws. Ids not found in the list are ignored and are not passed to deleteItems.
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

        private fun updateField(label: TextView?, field: TextView?, text: String) {
            // Missing views are skipped without error.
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
         * Ad visit buttons report a tap and a conversion, then open the ad link in CustomLink
         * under the sponsor title; on any other card the visit button opens the item's detail.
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

        /**
         * Opens the screen for a card by type. Feed entries open the article pager with that one
         * entry as its page list; menus and ads open their own screens; messages open for a
         * result.
         */
        private fun openItemDetail(viewHolder: StreamViewHolder) {
            val item = viewHolder.item!!
            val type = item.type
            val detail = item.detail

            when (type) {
                StreamItem.Type.FEED_ENTRY -> {
                    // Without mashID the pager is given 1, the value top stories use.
                    val mashID = detail.optInt("mashID", 1)
                    val feedEntryID = detail.optInt("feedEntryID", -1)
                    val entryIDs = ArrayList<Int>()
                    entryIDs.add(feedEntryID)
                    val intent = Intent(activityContext, ArticleViewPager::class.java)
                    intent.putExtra("mashID", mashID)
                    intent.putExtra("entryID", feedEntryID)
                    // The pager takes the host activity's current title.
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
                // Balance alerts open the student's cafeteria app or link and return early; they
                // do nothing when the account is not stored or has neither for the organization.
                StreamItem.Type.ACADEMIC_ALERT -> {
                    val type = detail.optString("alertType")
                    if ("CafeteriaBalance" == type) {
                        val account = DatabaseUtil.queryForId(Account::class.java, detail.optInt("studentPersonID"))
                        if (account == null || !account.hasCafeteriaAppOrUrl(detail.optInt("organizationID"))) {
                            return
                        }

                        // Either an external app description or a plain URL
                        val data = account.getCafeteriaAppOrUrl(detail.optInt("organizationID"))
                        // A JSON object describes an external app to launch; anything else is
                        // taken as a URL string.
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
                    // A graded assignment alert opens the alert list. Other assignment alerts open
                    // the assignment and class alerts open the class with fromAlert set; both pass
                    // the whole detail JSON as a string.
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
                // More than one organization opens the directory; a single one opens its info
                // screen only when it is stored on the device, otherwise nothing happens.
                StreamItem.Type.ORG_STATUS -> {
                    val directoryID = detail.optInt("directoryID", 0)
                    val organizations = detail.optJSONArray("orgIDs")
                    if (organizations.length() > 1) {
                        val intent = Intent(activityContext, Directory::class.java)
                        intent.putExtra("extraID", directoryID)
                        startActivity(intent)
                    } else {
                        val organization = DatabaseUtil.queryForId(Organization::class.java, organizations.optInt(0)) ?: return
                        val intent = Intent(activityContext, OrganizationInfo::class.java)
                        intent.putExtra("org", organization)
                        // A directoryID of 0 means none, so the extra is left out.
                        if (directoryID != 0) {
                            intent.putExtra("directoryID", directoryID)
                        }
                        startActivity(intent)
                    }
                }
                StreamItem.Type.INBOX_MESSAGE -> {
                    val id = detail.optInt("messageID", 0)
                    // Recorded before launch together with the request code RESULT_INBOX_MESSAGE.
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
                else -> {}
            }
        }

        private fun playAudio(viewHolder: StreamViewHolder) {
            // Only one message plays at a time
            if (mAudioTask != null)
                mAudioTask!!.cancelPlayback()
            val item = viewHolder.item!!
            val detail = item.detail
            // A missing messageID gives 0.
            val messageID = detail.optInt("messageID", 0)
            // The callback clears mAudioTask when playback ends, so onPause and the next play see
            // no task.
            mAudioTask = PLUtil.downloadAndPlayAudio(activityContext, messageID, object : PLCallback<Boolean, Void>() {
                override fun callback(vararg args: Any?) {
                    mAudioTask = null
                }
            })
        }

        /**
         * Title for an alert card by type; unknown types get the generic alert text.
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

    /**
     * Grid adapter for one message's attachments. setItem loads the attachment objects from the
     * item's detail; images show their URL and other types an icon; tapping a PDF opens the
     * viewer, while any other type only stores its content type.
     */
    inner class MessageAttachmentsListAdapter internal constructor() : PLRecyclerViewAdapter<JSONObject?, AttachmentViewHolder?>(),
        OnRecyclerViewItemSelectedListener {
        private var item: StreamItem? = null

        /** Determine the type of the attachment at the given position.  */
        fun getAttachmentType(position: Int): AttachType.AttachmentType? {
            // Detects the kind from contentType and the file name; null when the row is missing.
            val attachmentMetadata = getRow(position)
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
                // Image attachments show the file itself from its URL; other kinds show the icon
                // for their type.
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
            // Only PDFs open a screen; other types only set downloadContentType on the fragment.
            if (attachmentType === AttachType.AttachmentType.PDF) {
                val pdfViewerIntent = Intent(activityContext, PDFViewer::class.java)
                pdfViewerIntent.putExtra("url", attachmentUrl)
                startActivity(pdfViewerIntent)
            } else {
                downloadContentType = contentType
            }
        }

        /**
         * Replaces the rows with the item's attachment objects, skipping entries that are not
         * objects; a missing array leaves the grid empty. The item must not be null.
         */
        fun setItem(item: StreamItem?) {
            this.item = item
            val attachmentsArray = item!!.detail.optJSONArray("attachments")
            clear()
            val attachments: MutableCollection<JSONObject?> = ArrayList()
            if (attachmentsArray != null) {
                val attachmentCount = attachmentsArray.length()
                for (i in 0 until attachmentCount) {
                    val attachmentObj = attachmentsArray.optJSONObject(i)
                    if (attachmentObj != null) {
                        attachments.add(attachmentObj)
                    }
                }
                addAll(attachments)
            }
            notifyDataSetChanged()
        }
    } // End MessageAttachmentsListAdapter.

    // Keeps the widgets of a stream card and the item bound to them.
    inner class StreamViewHolder(itemView: View) : PLRecyclerViewHolder(itemView) {

        /**
         * The item last bound. loadImage's callback compares it by identity to drop stale bitmaps,
         * and the click handlers read it.
         */
        var item: StreamItem? = null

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
         * The pending load and its callback are set and cleared together; onViewRecycled and
         * loadImage detach the callback only when both are present.
         */
        var loadBitmapTask: net.dorrilin.common.PLUtil.LoadBitmapTask? = null
        var bitmapLoadedCallback: net.dorrilin.common.PLUtil.BitmapLoadedCallback? = null

        var bitmapLoader: PLBitmapLoader? = null
        /**
         * Filled in onCreateViewHolder; every entry gets this holder as its tag and the adapter as
         * its click listener.
         */
        var clickableViews = ArrayList<View>()
        var progressBar: View? = null
        var alertChevron: View? = null

        var visitButton: Button? = null
        var toolbar: View? = null
        var profileIcon: ProfileIcon? = null

        // The category adapter (CategoryStreamAdapter) calls these members; they fill no views,
        // so the calls do nothing.
        var entry: StreamItem? = null
        var entryContainer: View? = null
        var pubDate: TextView? = null
        var textContainer: View? = null
        val categoryDisplay = CategoryDisplay()
        fun bindTopStory(item: StreamItem) {}
        fun bindEntry(item: StreamItem) {}
        fun loadImage(item: StreamItem) {}

    }

    /**
     * Holder for one attachment tile; the casts require the layout to contain these ids with these
     * view types.
     */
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

    /**
     * Adapter for category rows, with category "1" rows on the top-stories layout and all others
     * on the news layout. The holder's category members it calls fill no views, and a tap runs
     * OpenRemoteStreamItem.
     */
    inner class CategoryStreamAdapter : RecyclerView.Adapter<StreamViewHolder>(), View.OnClickListener {
        private val items: MutableList<StreamItem> = ArrayList()
        /**
         * Replaces the rows, with null meaning none, without notifying; the caller must notify the
         * RecyclerView.
         */
        fun setItems(streamItems: List<StreamItem>?) {
            items.clear()
            if (streamItems != null) {
                items.addAll(streamItems)
            }
        }

        /**
         * Appends without notifying; a null list adds nothing.
         */
        fun addItems(streamItems: List<StreamItem>?) {
            if (streamItems != null) {
                items.addAll(streamItems)
            }
        }

        override fun onBindViewHolder(holder: StreamViewHolder, position: Int) {
            val item = items[position]

            // mashID 1 is for Top Stories
            if (item.category == "1") {
                holder.bindTopStory(item)
            } else {
                holder.bindEntry(item)
            }
            holder.loadImage(item)
            holder.categoryDisplay.displayBannerImage(item.category, holder.imageView, true, true)
            holder.categoryDisplay.displayCategoryColors(
                item.category,
                holder.entryContainer,
                holder.pubDate,
                holder.textContainer,
                item.mashName,
                item.mashColor,
                item.image == "0"
            )
            // Set after the binding calls, so they run before the holder records its new item.
            holder.entry = item
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StreamViewHolder {
            val context = parent.context
            val inflater = LayoutInflater.from(context)
            // FEED_TOP_STORIES rows use the top-stories layout; every other view type uses the
            // news layout.
            val entryView: View = if (viewType == StreamItem.FEED_TOP_STORIES) {
                inflater.inflate(R.layout.rewrite_stream_topstories, parent, false)
            } else {
                inflater.inflate(R.layout.rewrite_stream_news_item, parent, false)
            }
            val holder = StreamViewHolder(entryView)
            // The whole row is the click target.
            holder.itemView.setOnClickListener(this)
            return holder
        }

        override fun onClick(v: View) {
            net.dorrilin.common.PLUtil.executeSerialAsyncTask(
                OpenRemoteStreamItem(
                    activityContext as Activity?,
                    v
                )
            )
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Uses the same category test as onBindViewHolder, so the layout and the binding agree for
         * each row.
         */
        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            return if (item.category == "1") StreamItem.FEED_TOP_STORIES else StreamItem.FEED_NEWS
        }
    }

    /**
     * Adapter over StreamItemView rows, which bind themselves. It asks for the next page when one
     * of the last four rows is bound.
     */
    inner class ItemViewStreamAdapter : RecyclerView.Adapter<ItemViewStreamViewHolder>(), View.OnClickListener {
        // The adapter's items; nothing fills them.
        private var streamItems: List<StreamItem>? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewStreamViewHolder {
            val viewHolder = ItemViewStreamViewHolder(LayoutInflater.from(activityContext).inflate(R.layout.stream_item_view_holder, parent, false))
            viewHolder.streamItemView.setOnClickListener(this)
            return viewHolder
        }

        override fun onBindViewHolder(holder: ItemViewStreamViewHolder, position: Int) {
            val streamItem = streamItems!![position]
            val itemViewType = StreamItemView.ItemViewType.getItemViewType(this, position)
            holder.streamItemView.bindItemView(this@HomeFragment, streamItem, itemViewType)

            // With 20 rows, binding position 16 or later requests a page, unless the end was seen
            // or a load is running.
            if (position >= this.itemCount - 4 && !doneLoading && !loading) {
                loadStream()
            }
        }

        override fun getItemCount(): Int {
            // A null list counts as empty.
            return if (streamItems == null) {
                0
            } else {
                streamItems!!.size
            }
        }
        override fun onClick(v: View) {

        }

    }

    /**
     * The row layout's root must be a StreamItemView, or the cast throws.
     */
    inner class ItemViewStreamViewHolder internal constructor(itemView: View) : PLRecyclerViewHolder(itemView) {
        internal var streamItemView: StreamItemView = itemView as StreamItemView

    }

    /**
     * The task CategoryStreamAdapter runs on the serial executor for a tapped row, given the
     * host activity and the row's view. It opens nothing.
     */
    class OpenRemoteStreamItem(val activity: Activity?, val view: View) : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? = null
    }

    /**
     * The type of StreamViewHolder.categoryDisplay, which CategoryStreamAdapter asks to draw a
     * category's banner image and colours. Both calls draw nothing.
     */
    class CategoryDisplay {
        fun displayBannerImage(category: String?, imageView: ImageView?, a: Boolean, b: Boolean) {}

        fun displayCategoryColors(
            category: String?,
            entryContainer: View?,
            pubDate: TextView?,
            textContainer: View?,
            mashName: Any?,
            mashColor: Any?,
            noImage: Boolean
        ) {}
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment HomeFragment.
         */
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * Stores both strings in the arguments bundle, where onCreate reads them back; arguments
         * are kept when the system recreates the fragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String): HomeFragment {
            val fragment = HomeFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }

        /**
         * Opens the detail's link with ACTION_VIEW; a missing link gives an empty URI.
         */
        private fun openLink(extras: JSONObject, self: HomeFragment, v: View) {

            val uri = Uri.parse(extras.optString("link"))
            self.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        /**
         * Links ending in .pdf open in PDFViewer; the check is case-sensitive, so a link ending in
         * .PDF goes to ACTION_VIEW like any other link.
         */
        private fun openWebsite(link: String, self: HomeFragment, v: View) {
            if (link.endsWith(".pdf")) {
                    val intent = Intent(self.activityContext, PDFViewer::class.java)
                    intent.putExtra("url", link)
                    self.startActivity(intent)
            } else {

                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(link)
                self.startActivity(i)
            }
        }

        /**
         * Same rule as openWebsite, used for registration links.
         */
        private fun openRegistration(link: String, self: HomeFragment, v: View) {
                if (link.endsWith(".pdf")) {
                    val intent = Intent(self.activityContext, PDFViewer::class.java)
                    intent.putExtra("url", link)
                    self.startActivity(intent)
            } else {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(link)
                self.startActivity(i)
            }
        }
    }
}

/**
 * The row view of HomeFragment.ItemViewStreamAdapter (layout stream_item_view_holder, which
 * names it net.dorrilin.rewrite.ui.StreamItemView), which binds a stream item itself. Binding
 * draws nothing.
 */
class StreamItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Has a single value, so every row gets the same kind.
     */
    enum class ItemViewType {
        ITEM;

        companion object {
            fun getItemViewType(adapter: RecyclerView.Adapter<*>, position: Int): ItemViewType = ITEM
        }
    }

    /**
     * Takes the owning fragment, the item and its kind.
     */
    fun bindItemView(fragment: HomeFragment, item: StreamItem, itemViewType: ItemViewType) {}
}
