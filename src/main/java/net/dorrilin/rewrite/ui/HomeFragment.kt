package net.dorrilin.rewrite.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.util.LruCache
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.NY19000966.schoolwires.mobile.ArticleViewPager
import com.NY19000966.schoolwires.mobile.PLUtil
import com.NY19000966.schoolwires.mobile.R
import com.NY19000966.schoolwires.mobile.bottombar.BottomBarActivity
import com.smarteist.autoimageslider.SliderView
import java.util.ArrayList
import java.util.HashMap
import kotlin.jvm.JvmStatic
import net.dorrilin.common.PLBitmapCache
import net.dorrilin.common.model.Advertisement
import net.dorrilin.common.model.Article
import net.dorrilin.common.model.StreamItem
import net.dorrilin.common.widget.ListRecyclerView
import net.dorrilin.rewrite.adapter.ActivityStreamAdapter
import net.dorrilin.rewrite.adapter.SliderImageAdapter
import net.dorrilin.rewrite.model.HomeScreenModel
import net.dorrilin.rewrite.model.ItemsItem
import net.dorrilin.rewrite.model.LatestNewsFeedEntriesItem
import net.dorrilin.rewrite.util.Status

import org.joda.time.DateTime
import org.json.JSONObject

class HomeFragment : Fragment() {

    private var streamListView: ListRecyclerView? = null
    private var emptyView: TextView? = null
    private var streamView: RelativeLayout? = null
    private var loadingView: LinearLayout? = null
    private var loadingBar: LinearLayout? = null

    private var streamAdapter: StreamAdapter? = null
    private var viewFlipper: ViewFlipper? = null

    private var doneLoading = false
    val RESULT_INBOX_MESSAGE = 1001
    private lateinit var mActivityStreamAdapter: ActivityStreamAdapter
    private lateinit var mRvActivityStream: RecyclerView
    private lateinit var mScrollView: NestedScrollView
    private lateinit var mSettingsMenuItem: MenuItem
    private lateinit var mShareMenuItem: MenuItem
    private lateinit var mHomeScreenModel: HomeScreenModel
    private lateinit var mImageSlider: SliderView
    private lateinit var mTopStoriesAdapter: SliderImageAdapter
    private lateinit var mLoadingBar: LinearLayout
    private var currentMessage: String? = null

    private var downloadContentType: String? = null
    private val tiebreakerIDs = HashMap<String, Set<Any>>()
    private var ads: List<Advertisement>? = null
    private var adFrequency = 0
    private var loading = false
    private var pageDateTime: DateTime? = null
    private var fullLoad = true
    private var hasCache = false
    private val cache: LruCache<String, Bitmap> = PLBitmapCache.buildCache()
    private val saveStreamTasks = ArrayList<StreamItem.CreateOrUpdateTask>()

    private var loadStreamTask: LoadStreamTask? = null
    internal var mAudioTask: PLUtil.DownloadAndPlayAudioTask? = null

    private var param1: String? = null
    private var param2: String? = null

    private fun getCachedBitmap(imageUrl: String): Bitmap? {
        return cache[imageUrl]
    }

    private fun setCachedBitmap(imageUrl: String?, bitmap: Bitmap?) {
        // LruCache throws on a null key or value, so a missing URL or bitmap is skipped here
        // rather than stored.
        if (imageUrl != null && bitmap != null) {
            cache.put(imageUrl, bitmap)
        }
    }

    private fun setStreamItems(items: List<StreamItem>, stream: JSONObject?) {
        // setItems replaces the whole list, while addItems appends a further page. Both refresh
        // the full list instead of notifying only the changed range.
        streamAdapter!!.setItems(items)
        streamAdapter!!.notifyDataSetChanged()
        saveStreamItems(items, stream)
    }

    private fun addStreamItems(items: List<StreamItem>, stream: JSONObject?) {
        streamAdapter!!.addItems(items)
        streamAdapter!!.notifyDataSetChanged()
        saveStreamItems(items, stream)
    }

    /**
     * Items are only persisted when the source stream JSON is known. Tasks run on the serial
     * executor, so saves finish in the order they were queued. Each task is also kept in
     * saveStreamTasks so onDestroy can cancel it.
     */
    private fun saveStreamItems(items: List<StreamItem>, stream: JSONObject?) {
        if (stream != null) {
            val task = StreamItem.CreateOrUpdateTask(items, stream)
            saveStreamTasks.add(task)
            net.dorrilin.common.PLUtil.executeSerialAsyncTask(task)
        }
    }

    private fun clearCachedBitmaps() {
        cache.evictAll()
    }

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
        initViews(view)
        setHasOptionsMenu(true)
        return view
    }

    private fun initViews(view: View) {
        (requireActivity() as BottomBarActivity).setActionBarTitle(net.dorrilin.common.PLUtil.getOrgName())
        mImageSlider = view.findViewById(R.id.imageSlider)
        mRvActivityStream = view.findViewById(R.id.rv_activity_stream)
        mScrollView = view.findViewById(R.id.scroll_view)
        mLoadingBar = view.findViewById(R.id.loading_overlay)

        setImageInSlider(mImageSlider)
        setupHomeScreenObserver()


        // loadingView and mLoadingBar are both bound to R.id.loading_overlay, so they refer to the
        // same view. Toggling either one affects both.
        viewFlipper = view.findViewById<View>(net.dorrilin.common.R.id.stream) as ViewFlipper
        streamListView = view.findViewById<View>(android.R.id.list) as ListRecyclerView
        loadingView = view.findViewById<View>(R.id.loading_overlay) as LinearLayout
        streamView = view.findViewById<View>(R.id.stream_layout) as RelativeLayout
        loadingBar = view.findViewById<View>(R.id.loading_bar) as LinearLayout
        emptyView = view.findViewById<View>(android.R.id.empty) as TextView



        streamAdapter = StreamAdapter()
        streamListView!!.adapter = streamAdapter

        loadActivityStream()
    }

    private fun setRecyclerView() {
        // set up the activity stream list
        mActivityStreamAdapter = ActivityStreamAdapter(requireContext())
        mRvActivityStream.layoutManager = LinearLayoutManager(context)
        mRvActivityStream.adapter = mActivityStreamAdapter
    }

    private fun setImageInSlider(imageSlider: SliderView) {
        mTopStoriesAdapter = SliderImageAdapter()

        imageSlider.setSliderAdapter(mTopStoriesAdapter)
        imageSlider.setAutoCycle(true)
        imageSlider.startAutoCycle()

        mTopStoriesAdapter.setOnClickListener(object : SliderImageAdapter.TopStoryClickListener {
            override fun onTopStoryClick(orgName: String, position: String) {
                onTopStoryClicked(position.toInt())
            }
        })
    }

    private fun onTopStoryClicked(position: Int) {
        // position comes from the slider as a string parsed with toInt(). A non-numeric value
        // throws NumberFormatException, and an index beyond topStories throws. This also fails if
        // the fragment is detached, because the activity is asserted non-null.
        val article = activityContext?.topStories!![position]
        val intent = Intent(activityContext, ArticleViewPager::class.java)
        intent.putExtra(
            "mashID",
            1
        ) // When mashID is 1, it is launching articles from "Top Stories" (Home Screen)
        intent.putExtra("entryID", article.id)
        intent.putExtra(
            "title",
            getString(net.dorrilin.common.R.string.top_stories)
        )
        intent.putExtra(
            "orgThumbnailUrl",
            article.feed.organization.thumbnail
        )
        // putIntegerArrayListExtra needs an ArrayList, hence the cast. The ID list keeps the order
        // of topStories, so the clicked article's index lines up with the pager's list.
        val topStoryIDs = PLUtil.map(
            activityContext?.topStories
        ) { art: Article? -> art?.id } as ArrayList<Int>
        intent.putIntegerArrayListExtra("topStories", topStoryIDs)
        startActivity(intent)
    }

    private val activityContext: BottomBarActivity?
        get() = activity as BottomBarActivity?

    override fun onLowMemory() {
        // Cached bitmaps are dropped first, so memory is released before the superclass handles
        // the low-memory call.
        clearCachedBitmaps()
        super.onLowMemory()
    }

    override fun onPause() {
        super.onPause()
        // Playback is stopped whenever the fragment leaves the foreground, so audio never keeps
        // playing behind another screen.
        if (mAudioTask != null) {
            mAudioTask!!.cancelPlayback()
        }
    }

    override fun onDestroy() {
        // "stream" is the key the ad loader callback was registered under, so this stops ad
        // results arriving after destruction.
        Advertisement.cancelLoadAdvertisementsCallback("stream")
        if (loadStreamTask != null) {
            // Only a running task is interrupted. A task that is pending or finished is left
            // alone.
            if (loadStreamTask!!.status == AsyncTask.Status.RUNNING) {
                loadStreamTask!!.cancel(true)
            }
        }

        // Cancel running save tasks and clear the list
        val it = saveStreamTasks.iterator()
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
        // The observer is tied to viewLifecycleOwner, so it is removed with the view and never
        // touches views after onDestroyView.
        activityContext!!.mHomeViewModel.homeScreenDetails.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    Log.e("LiveStatus", "setupHomeScreenObserver Success " + it.message)
                    showLoader(false)
                    // A SUCCESS result is assumed to always carry data, and a null here throws.
                    // Top stories are refreshed only when the response contains a news list.
                    mHomeScreenModel = it.data!!
                    Log.e(
                        "LiveStatus",
                        "setupHomeScreenObserver model " + mHomeScreenModel.mHomeResponse?.calendarEventLabels
                    )
                    mHomeScreenModel.mHomeResponse?.latestNewsFeedEntries?.let { it1 ->
                        showTopStories(it1)
                    }

                }

                Status.ERROR -> {
                    // On error the loader is hidden and the previous content stays on screen.
                    showLoader(false)
                    Log.e("LiveStatus", "setupHomeScreenObserver Error " + it.message)
                }

                Status.LOADING -> {
                    showLoader(true)

                }

            }
        }
    }

    /**
     * The loading overlay and the scroll view are shown mutually exclusively: true shows the
     * overlay, and false shows the content.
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
        mTopStoriesAdapter.refreshListItems(latestNewsFeedEntriesList)
    }

    private fun showStream(activityStreamList: ArrayList<ItemsItem>) {
        mActivityStreamAdapter.refreshListItems(activityStreamList)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
            (requireActivity() as BottomBarActivity).action_menu = menu
            // The share and settings items are only created while the network is on. Otherwise
            // mShareMenuItem and mSettingsMenuItem stay uninitialised, and reading them throws
            // UninitializedPropertyAccessException.
            if (net.dorrilin.common.PLUtil.isNetworkOn()) {
                mShareMenuItem = menu.add(
                    Menu.NONE, R.id.menu_share, 0,
                    net.dorrilin.common.R.string.Share_this_app
                ).setIcon(R.drawable.rewrite_ic_menu_share)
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

    inner class StreamAdapter : RecyclerView.Adapter<StreamViewHolder>(), View.OnClickListener {
        private val items: MutableList<StreamItem> = ArrayList()
        fun setItems(streamItems: List<StreamItem>?) {
            items.clear()
            if (streamItems != null) {
                items.addAll(streamItems)
            }
        }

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
            // The image and category styling are applied after the text bind, for both kinds of
            // item.
            holder.loadImage(item)
            holder.gdl.displayBannerImage(item.category, holder.imageView, true, true)
            holder.gdl.displayCategoryColors(
                item.category,
                holder.entryContainer,
                holder.pubDate,
                holder.textContainer,
                item.mashName,
                item.mashColor,
                item.image === "0"
            )
            // The item is stored on the holder so click handling can find the entry from the
            // clicked view.
            holder.entry = item
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StreamViewHolder {
            val context = parent.context
            val inflater = LayoutInflater.from(context)
            // FEED_TOP_STORIES selects the top-stories layout, and every other view type uses the
            // news item layout.
            val entryView: View = if (viewType == StreamItem.FEED_TOP_STORIES) {
                inflater.inflate(R.layout.rewrite_stream_topstories, parent, false)
            } else {
                inflater.inflate(R.layout.rewrite_stream_news_item, parent, false)
            }
            val holder = StreamViewHolder(entryView)
            // One adapter-wide listener serves all rows. onClick receives the row's item view, not
            // a position.
            holder.itemView.setOnClickListener(this)
            return holder
        }

        override fun onClick(v: View) {
            // Opening an item runs on the serial executor, so rapid taps are handled one after
            // another rather than at the same time.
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

        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            // This is the same category "1" test as in onBindViewHolder, mapped to the view types
            // used in onCreateViewHolder.
            return if (item.category == "1") StreamItem.FEED_TOP_STORIES else StreamItem.FEED_NEWS
        }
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

        @JvmStatic
        fun newInstance(param1: String, param2: String): HomeFragment {
            val fragment = HomeFragment()
            val args = Bundle()
            // Both values go through the arguments bundle, so they survive re-creation of the
            // fragment and are read back in onCreate.
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
