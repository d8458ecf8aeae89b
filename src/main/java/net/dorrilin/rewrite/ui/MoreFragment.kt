/*
 * Shows the More screen's configurable buttons as horizontal ViewPager2 pages and turns a tapped
 * button into a launch of the matching screen. Button data comes from the host BottomBarActivity's
 * view model through setupMoreScreenObserver, which runs when the view is created, on
 * pull-to-refresh and after Settings reports a language change. A successful result stores theme
 * and tipline flags in PLUtil, computes the page count and hands the buttons to
 * MoreIconsMainAdapter. The adapter reports clicks back; performButtonNavigation packs the
 * button's fields into a HomeScreenButton.ButtonInfo bundle, and createNavigationIntent chooses
 * the target activity, any special launch path and the analytics event. mActivity must be set in
 * onAttach before the observer runs, and the observer's states show or hide the loader overlay,
 * the swipe spinner and the dots indicator.
 */
package net.dorrilin.rewrite.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.widget.ViewPager2.ORIENTATION_HORIZONTAL

import com.NY19000966.schoolwires.mobile.BusinessTypes
import com.NY19000966.schoolwires.mobile.CafeteriaMenus
import com.NY19000966.schoolwires.mobile.Calendar
import com.NY19000966.schoolwires.mobile.CalendarPDF
import com.NY19000966.schoolwires.mobile.CalendarTracks
import com.NY19000966.schoolwires.mobile.CommunityStream
import com.NY19000966.schoolwires.mobile.Directory
import com.NY19000966.schoolwires.mobile.Flyers
import com.NY19000966.schoolwires.mobile.InboxActivity
import com.NY19000966.schoolwires.mobile.Login
import com.NY19000966.schoolwires.mobile.Marketplace
import com.NY19000966.schoolwires.mobile.Media
import com.NY19000966.schoolwires.mobile.NewsMash
import com.NY19000966.schoolwires.mobile.PLUtil
import com.NY19000966.schoolwires.mobile.R
import com.NY19000966.schoolwires.mobile.ReachParentActivity
import com.NY19000966.schoolwires.mobile.Resources
import com.NY19000966.schoolwires.mobile.SchoolFinder
import com.NY19000966.schoolwires.mobile.Settings
import com.NY19000966.schoolwires.mobile.SocialMedia
import com.NY19000966.schoolwires.mobile.Sports
import com.NY19000966.schoolwires.mobile.SuperCorner
import com.NY19000966.schoolwires.mobile.TipLine
import com.NY19000966.schoolwires.mobile.bottombar.BottomBarActivity
import com.NY19000966.schoolwires.mobile.bottombar.SettingsFragment
import com.NY19000966.schoolwires.mobile.bottombar.StreamActivity
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import kotlin.math.ceil

import net.dorrilin.common.AccountInfo
import net.dorrilin.common.CustomLink
import net.dorrilin.common.DatabaseUtil
import net.dorrilin.common.PLApplication
import net.dorrilin.common.PLLog
import net.dorrilin.common.Setting
import net.dorrilin.common.SettingsManager
import net.dorrilin.common.model.ExternalApp
import net.dorrilin.common.permission.PermissionListener
import net.dorrilin.common.permission.TedPermission
import net.dorrilin.common.reach.ReachUtils
import net.dorrilin.common.util.ToastUtil
import net.dorrilin.rewrite.adapter.MoreIconsMainAdapter
import net.dorrilin.rewrite.model.ButtonsItem
import net.dorrilin.rewrite.model.ExternalAppBean
import net.dorrilin.rewrite.model.HomeScreenModel
import net.dorrilin.rewrite.util.DisplayScalingUtils
import net.dorrilin.rewrite.util.OnlyVerticalSwipeRefreshLayout
import net.dorrilin.widget.HomeScreenButton

/**
 * Implements ReachUtils.IBadgeCount so that onCreateView can pass the fragment to
 * ReachUtils.setBadgeCount.
 */
class MoreFragment : Fragment(), ReachUtils.IBadgeCount {

    /**
     * Recreated on every setupViewPager call, so clear and refreshListItems act on whichever
     * instance is attached to mViewPager at that moment.
     */
    internal lateinit var mMoreIconsAdapter: MoreIconsMainAdapter
    private lateinit var mViewPager: ViewPager2
    private lateinit var mTabIndicator: TabLayout
    private lateinit var mDotsIndicator: SpringDotsIndicator
    private lateinit var mProgressLoader: LinearLayout
    lateinit var mMoreView: View
    var showMarquee: Boolean = false
    private var isReachEnabled: Boolean = false

    lateinit var mPullToRefresh: OnlyVerticalSwipeRefreshLayout
    private lateinit var mProgressBar: ProgressBar
    /**
     * Touch threshold in pixels, derived in onCreateView from GESTURE_THRESHOLD_DP and passed to
     * the adapter through setDisplayValues.
     */
    private var mGestureThreshold = 0
    var mViewPagerHeight = 0

    private var mShareMenuItem: MenuItem? = null
    private var mSettingsMenuItem: MenuItem? = null
    /**
     * True when the host's selected bottom item is not fragment_home; it is forwarded to Settings
     * as the fromMoreTab extra.
     */
    var isMoreTabSelected: Boolean = false

    /**
     * Number of icon pages from the last non-empty showMoreIcons call; it controls the dots'
     * visibility and is handed to the adapter.
     */
    var mPageCount: Int = 0
    /**
     * Request code that lets onActivityResult recognise the return from Settings.
     */
    private val CHANGE_LANGUAGE_REQUEST_CODE = 1231
    private val GESTURE_THRESHOLD_DP = 16.0f

    /**
     * Read from the "isMore" argument and passed to the adapter constructor.
     */
    var isHome: Boolean = false
    /**
     * Set in onAttach and null when the host is not a BottomBarActivity; its mHomeViewModel
     * supplies the button data.
     */
    var mActivity: BottomBarActivity? = null

    /**
     * Holds the last model delivered with SUCCESS status.
     */
    internal lateinit var mHomeScreenModel: HomeScreenModel

    /**
     * Types that put their type extra again in performButtonNavigation; of these, only CAFETERIA
     * adds anything more, a calendarCategory.
     */
    private val TYPE_BASED_INTENTS = PLUtil.newHashSet(
        "FACEBOOK",
        "TWITTER",
        "YOUTUBE",
        "RESOURCES",
        "CALENDAR",
        "CAFETERIA"
    )

    /**
     * Maps a button type to the activity it opens. Several types share one activity (CALENDAR and
     * CAFETERIA both go to Calendar, the three corner types to SuperCorner), and the type extra is
     * what tells them apart. A type missing from this map leaves ButtonInfo.mTarget null.
     */
    private val activityClasses: HashMap<String, Class<*>> = object : HashMap<String, Class<*>>() {
        init {
            put("NEWS", NewsMash::class.java)
            put("SPORTS", Sports::class.java)
            put("CALENDAR", Calendar::class.java)
            put("CALENDARTRACKS", CalendarTracks::class.java)
            put("CAFETERIA", Calendar::class.java)
            put("NOTIFICATIONS", InboxActivity::class.java)
            put("TIPLINE", TipLine::class.java)
            put("SERVICEREQUEST", TipLine::class.java)
            put("SUPERCORNER", SuperCorner::class.java)
            put("MAYORCORNER", SuperCorner::class.java)
            put("PRINCIPALCORNER", SuperCorner::class.java)
            put("YOUTUBE", SocialMedia::class.java)
            put("FACEBOOK", SocialMedia::class.java)
            put("TWITTER", SocialMedia::class.java)
            put("DIRECTORY", Directory::class.java)
            put("BUSINESSES", BusinessTypes::class.java)
            put("SETTINGS", Settings::class.java)
            put("MYACCOUNT", AccountInfo::class.java)
            put("ACCOUNT", AccountInfo::class.java)
            put("LOGIN", Login::class.java)
            put("CUSTOM", CustomLink::class.java)
            put("RESOURCES", Resources::class.java)
            put("MEDIA", Media::class.java)
            put("ORGFINDER", SchoolFinder::class.java)
            put("STREAM", CommunityStream::class.java)
            put("FLYERS", Flyers::class.java)
            put("MARKETPLACE", Marketplace::class.java)
            put("MENUS", CafeteriaMenus::class.java)
            put("REACH", ReachParentActivity::class.java)
        }
    }
    /**
     * Buttons from the last showMoreIcons call that had at least one entry.
     */
    var mButtonsList: ArrayList<ButtonsItem> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mMoreView = inflater.inflate(R.layout.fragment_more, container, false)
        // Both flags must be read before initViews, because setupViewPager passes them to the
        // adapter constructor.
        isHome = arguments?.getBoolean("isMore") == true
        showMarquee = arguments?.getBoolean("showMarquee") == true
        val density = resources.displayMetrics.density
        // Converts 16 dp to whole pixels with rounding: at density 2.0, 16 * 2.0 + 0.5 = 32.5
        // truncates to 32, and at 1.5 the sum 24.5 gives 24. It is computed before initViews so
        // that setupViewPager can pass it on.
        mGestureThreshold = (GESTURE_THRESHOLD_DP * density + 0.5f).toInt()

        // Hands this fragment to ReachUtils as its IBadgeCount before any badge check is started.
        ReachUtils.setBadgeCount(this)

        if (net.dorrilin.common.PLUtil.isReachEnabled()) {
            ReachUtils.checkBadgeCount()
        }
        // Lets the fragment receive onOptionsItemSelected for the settings and share items.
        setHasOptionsMenu(true)

        initViews(mMoreView)
        return mMoreView
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onAttach runs before onCreateView, so mActivity is already in place when initViews
        // starts the first data observation.
        mActivity = context as? BottomBarActivity
    }

    private fun initViews(view: View) {
        mViewPager = view.findViewById(R.id.view_pager)
        mTabIndicator = view.findViewById(R.id.tab_layout)
        mDotsIndicator = view.findViewById(R.id.dots_indicator)
        mProgressLoader = view.findViewById(R.id.loading_overlay)
        mPullToRefresh = view.findViewById(R.id.swipeContainer)
        mProgressBar = view.findViewById(R.id.progressBar)
        // Tints the spinner with the primary color; SRC_IN keeps the spinner's shape and replaces
        // only its color.
        mProgressBar.indeterminateDrawable.setColorFilter(
            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(requireContext(), R.color.district_primary_color),
                BlendModeCompat.SRC_IN
            )
        )

        // The adapter must exist before the observer can deliver buttons to it.
        setupViewPager()
        /** Check Internet Connection */
        if (net.dorrilin.common.PLUtil.isNetworkOn()) {
            // With a connection, the view model is asked for fresh data (isCache false).
            setupMoreScreenObserver(false, false)
        } else {
            // Without a connection, the user is warned and the view model is asked for cached data
            // (isCache true).
            showInternetAlert()
            setupMoreScreenObserver(true, false)
        }

        setupPullToRefresh()
        // Enables or disables the pull gesture according to the host's selected bottom item.
        checkBottomViewToDisableSwipeRefresh()

        mViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                Log.e("Selected_Page", position.toString())

                // Tells receivers to show top stories only on the first page; setPackage limits
                // delivery to this app's own package.
                val intent = Intent("BROADCAST_SHOW_HIDE_TOP_STORIES")
                if (position == 0) {
                    intent.putExtra("showTopStory", true)
                } else {
                    intent.putExtra("showTopStory", false)
                }
                intent.setPackage(PLApplication.getContext().packageName)
                requireActivity().sendBroadcast(intent)

            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
            }
        })
    }

    private fun checkBottomViewToDisableSwipeRefresh() {
        val activity = getActivityContext()!!
        // On the home tab the pull gesture follows the activity stream flag; on the More tab it is
        // always enabled and the action bar title is set to More.
        if (activity.getSelectedItem() == R.id.fragment_home) {
            // On the home tab, SwipeRefresh follows the activity stream setting
            mPullToRefresh.isEnabled = net.dorrilin.common.PLUtil.getIsActivityStreamEnabled()
            isMoreTabSelected = false
        } else {
            // Enable SwipeRefresh
            mPullToRefresh.isEnabled = true
            isMoreTabSelected = true
            val activityContext = requireActivity() as BottomBarActivity
            activityContext.setActionBarTitleCentre("More")
        }
    }

    private fun setupPullToRefresh() {
        // Each pull checks the connection again. Online, it refreshes the badge count when enabled
        // and requests fresh data; offline, it warns and requests cached data. isPullToRefresh
        // true keeps the full-screen loader hidden and rebuilds the pager on success.
        mPullToRefresh.setOnRefreshListener {
            when {
                net.dorrilin.common.PLUtil.isNetworkOn() -> {
                    /**
                     * If enable, check for reach badge count else leave it,
                     */
                    if (net.dorrilin.common.PLUtil.isReachEnabled()) {
                        ReachUtils.checkBadgeCount()
                    }

                    setupMoreScreenObserver(false, true)
                }
                else -> {
                    showInternetAlert()
                    setupMoreScreenObserver(true, true)
                }
            }
        }

        mPullToRefresh.setColorSchemeResources(R.color.district_primary_color)
    }

    private fun showInternetAlert() {
        // Checks the connection again itself, so a call made while online shows nothing.
        if (!net.dorrilin.common.PLUtil.isNetworkOn()) {
            val dialog = PLUtil.getAlertDialogBuilder(requireContext())
                .setTitle(R.string.error)
                .setMessage(getString(R.string.internet_not_available))
                .setNeutralButton(R.string.ok, null).show()
            // Taps outside do not close the alert; only its OK button, which has no listener,
            // closes it.
            dialog.setCanceledOnTouchOutside(false)

            dialog.setOnDismissListener {
                dialog.dismiss()
            }
        }

    }

    internal fun stopRefresh() {
        // Stops the swipe spinner; both SUCCESS and ERROR call this.
        mPullToRefresh.isRefreshing = false
    }

    @SuppressLint("UseRequireInsteadOfGet")
    internal fun setupViewPager() {
        // Each run replaces any previous adapter and click listener. It runs once from initViews
        // and again on every successful pull-to-refresh.
        mMoreIconsAdapter = MoreIconsMainAdapter(requireContext(), requireActivity() as BottomBarActivity,isHome,showMarquee)
        mMoreIconsAdapter.setDisplayValues(mGestureThreshold)
        mViewPager.orientation = ORIENTATION_HORIZONTAL
        mViewPager.adapter = mMoreIconsAdapter
        // Keeps one page on each side of the current page built.
        mViewPager.offscreenPageLimit = 1
        // Attaches the dots to the pager again so they follow the new adapter.
        mDotsIndicator.setViewPager2(mViewPager)
        mMoreIconsAdapter.setIconClickListener(object : MoreIconsMainAdapter.MoreIconMainClickListener {
            override fun onMoreIconMainClick(type: String, bean: ButtonsItem) {
                performButtonNavigation(bean)
            }
        })
    }

    private fun setTabSelectedDotColor() {
        // Any failure is only logged and leaves the dot colors unchanged. This includes the layer
        // not being found, in which case the cast of null to GradientDrawable throws.
        try {
            val themeColor = ContextCompat.getColor(
                requireContext(),
                R.color.district_primary_color
            )
            val selectedDrawable =
                ContextCompat.getDrawable(requireContext(), R.drawable.rewrite_selected_dot) as LayerDrawable?
            val gradientDrawable = selectedDrawable?.findDrawableByLayerId(R.id.shape_selected_circle) as GradientDrawable
            gradientDrawable.setColor(themeColor)
            mDotsIndicator.setDotIndicatorColor(themeColor)

            Log.e("LiveStatus","setTabSelectedDotColor getInterfaceSkin - called "+net.dorrilin.common.PLUtil.getInterfaceSkin())
            Log.e("LiveStatus","setTabSelectedDotColor tabIconColor - called #"+Integer.toHexString(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.district_primary_color
                ) and 0xffffff)
            )
        }catch (e:Exception){
            Log.e("LiveStatus","setTabSelectedDotColor Exception - called "+e.localizedMessage)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var rValue: Boolean
        when (item.itemId) {
            R.id.ab_settings -> {
                // Settings is started for a result so that onActivityResult can pick up a language
                // change.
                val intent = Intent(requireContext(), Settings::class.java)
                intent.putExtra("title", "Settings")
                intent.putExtra("fromMoreTab", isMoreTabSelected)
                intent.putExtra("callFrom", "more_screen")
                startActivityForResult(intent, CHANGE_LANGUAGE_REQUEST_CODE)

                rValue = true
            }
            R.id.menu_share -> {
                shareThisApp()

                rValue = true
            }
            else -> rValue = super.onOptionsItemSelected(item)
        }
        return rValue
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result for the Settings request is handled. When Settings reports
        // isLanguageChanged, the old pages are cleared and fresh data is loaded with the
        // full-screen loader, since isPullToRefresh is false.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CHANGE_LANGUAGE_REQUEST_CODE) {
                if (data!!.getBooleanExtra("isLanguageChanged", false)) {
                    mMoreIconsAdapter.clear()
                    setupMoreScreenObserver(false, false)
                }
            }
        }
    }

    fun shareThisApp() {
        // Opens the system chooser with a plain-text message whose subject names the app and whose
        // body is the store link.
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT

        sharingIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            getString(R.string.Check_out_app, getString(R.string.app_name))
        )
        sharingIntent.putExtra(Intent.EXTRA_TEXT, SettingsFragment.PLAY_STORE_LINK)
        val shareIntent = Intent.createChooser(sharingIntent, "Share using...")

        startActivity(shareIntent)
    }

    override fun onPause() {
        super.onPause()
    }

    @SuppressLint("UseRequireInsteadOfGet")
    private fun getActivityContext(): BottomBarActivity? {
        return activity as BottomBarActivity?
    }

    /**
     * Observes the view model's LiveData with the view lifecycle owner, so updates stop when the
     * view is destroyed. isCache chooses cached over fresh data, and isPullToRefresh decides
     * whether LOADING shows the overlay and whether SUCCESS rebuilds the pager.
     */
    private fun setupMoreScreenObserver(isCache: Boolean, isPullToRefresh: Boolean) {
        val liveData = mActivity!!.mHomeViewModel.getMoreScreenDetails(isCache)
        liveData.observe(viewLifecycleOwner, Observer { resourceList ->

            when (resourceList.status) {
                net.dorrilin.rewrite.util.Status.SUCCESS -> {
                    /**
                     * Display the more screen buttons
                     */
                    Log.e("LiveStatus","setupMoreScreenObserver Success "+resourceList.message)
                    /**
                     * Rebuild the adapter when the list is refreshed
                     */
                    if (isPullToRefresh) {
                        // Pull-to-refresh clears the current pages and builds a new adapter before
                        // the new buttons are shown.
                        mMoreIconsAdapter.clear()
                        setupViewPager()
                    }
                    /**
                     * if more buttons response is success, call method to check Tipline,
                     * Interface Color, Font Color and Toolbar Color enabled cases
                     *
                     */
                    val tipLineEnabled = resourceList.data?.mHomeResponse?.isTipLineEnabled
                    val tipLineTitle = resourceList.data?.mHomeResponse?.tipLineTitle
                    // Tipline state is stored in PLUtil and pushed to the host so that other
                    // screens see the new values.
                    net.dorrilin.common.PLUtil.setTiplineEnabled(tipLineEnabled!!)
                    net.dorrilin.common.PLUtil.setTipLineTitle(tipLineTitle)
                    mActivity?.updateTipline(tipLineEnabled,tipLineTitle)

                    val interfaceSkin = resourceList.data!!.mHomeResponse?.interfaceSkin
                    val fontColor = resourceList.data!!.mHomeResponse?.fontColor
                    val toolbarSkin = resourceList.data!!.mHomeResponse?.toolBarColor
                    val useDefaults = resourceList.data!!.mHomeResponse?.useDefaults

                    // Colors and the use-defaults flag from the response are stored in PLUtil
                    // before the icons are drawn.
                    net.dorrilin.common.PLUtil.setInterfaceSkin(interfaceSkin)
                    net.dorrilin.common.PLUtil.setFontColor(fontColor)
                    net.dorrilin.common.PLUtil.setToolbarSkin(toolbarSkin)
                    net.dorrilin.common.PLUtil.setUseDefaultsEnabled(useDefaults!!)
                    // Hides both the overlay and the spinner once data has arrived.
                    showLoader(false)
                    stopRefresh()
                    mHomeScreenModel = resourceList.data!!

                    val moreResponse = mHomeScreenModel.mHomeResponse!!
                    val buttons = moreResponse.buttons
                    // A response without a buttons list keeps whatever pages are already shown.
                    if (buttons != null) {
                        showMoreIcons(buttons)
                    }
                }

                net.dorrilin.rewrite.util.Status.ERROR -> {
                    showLoader(false)
                    stopRefresh()
                    showError()
                    Log.e("LiveStatus","setupMoreScreenObserver Error "+resourceList.message)
                }

                net.dorrilin.rewrite.util.Status.LOADING -> {
                    // During pull-to-refresh the swipe spinner already shows progress, so the
                    // overlay stays hidden.
                    if (!isPullToRefresh)
                        showLoader(true)
                }

                else -> {
                }
            }
        })
    }


    /**
     * Shown on ERROR status; its OK button dismisses it.
     */
    internal fun showError() {
        net.dorrilin.common.PLUtil.getAlertDialogBuilder(requireContext())
            .setTitle(R.string.error)
            .setMessage(
                getString(
                    R.string.unable_to_retrieve,
                    getString(R.string.more_screen_info)
                )
            )
            .setPositiveButton(R.string.ok) { di, _ -> di.dismiss() }
            .show()
    }

    @SuppressLint("UseRequireInsteadOfGet")
    internal fun showMoreIcons(buttonsList: ArrayList<ButtonsItem>) {
        // An empty list returns without changes, so the old pages stay.
        if (buttonsList.size > 0) {
            mButtonsList = buttonsList
            val buttonCount = buttonsList.size
            if (showMarquee) {
                val totalItems :Double =  buttonsList.size.toDouble()
                Log.d("MoreFragment =====>> ","totalItems ======>> $totalItems")

                val itemsPerPage : Int = DisplayScalingUtils.itemsPerPage
                Log.d("MoreFragment =====>> ","itemsPerPage ======>> $itemsPerPage")

                val homeCount : Int =  DisplayScalingUtils.homeCount
                Log.d("MoreFragment =====>> ","homeCount ======>> $homeCount")

                // With the marquee shown, the first page holds homeCount items and each later page
                // holds itemsPerPage. For example, with 20 buttons, homeCount 8 and itemsPerPage
                // 12: (20 - 8) / 12 + 1 = 2.0, so 2 pages. With 5 buttons: (5 - 8) / 12 + 1 =
                // 0.75, which rounds up to 1.
                val pageCount : Double = ((totalItems - homeCount)/itemsPerPage) + 1
                Log.d("MoreFragment =====>> ","pageCount ======>> $pageCount")

                mPageCount = ceil(pageCount).toInt()
                Log.d("MoreFragment =====>> ","mPageCount ======>> $mPageCount")
            } else {
                val totalItems : Double = buttonCount.toDouble()
                // Without the marquee every page holds itemsPerPage items: 20 buttons at 12 per
                // page gives 20 / 12 = 1.67, rounded up to 2 pages.
                val pageCount : Double = totalItems / DisplayScalingUtils.itemsPerPage
                Log.d("MoreFragment =====>> ","quotient ======>> $pageCount")

                mPageCount = ceil(pageCount).toInt()
                Log.d("MoreFragment =====>> ","pageCount ======>> $mPageCount")
            }
            // Dots appear only when there are at least two pages.
            if (mPageCount > 1) {
                mDotsIndicator.visibility = View.VISIBLE
            } else {
                mDotsIndicator.visibility = View.GONE
            }
            // The dot color is set on the host's UI thread; with no host, the color is not set.
            mActivity?.runOnUiThread {
                setTabSelectedDotColor()
            }
            // Hands the buttons and the page count to the adapter, which lays the buttons out over
            // the pages.
            mMoreIconsAdapter.refreshListItems(buttonsList, mPageCount)
        }
    }

    fun changeDrawableColor(context: Context, icon: Int, newColor: Int): Drawable {
        val drawable =
            ContextCompat.getDrawable(requireContext(), icon)
        // mutate gives this drawable its own state, so the color filter does not tint other
        // drawables loaded from the same resource.
        val mutatedDrawable = drawable!!.mutate()
        mutatedDrawable.colorFilter = PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN)
        return mutatedDrawable
    }

    private fun setTabSelectedDotColorNew() {

        val themeColor = ContextCompat.getColor(
            requireContext(),
            R.color.district_primary_color
        )

        val selectedIndicator = AppCompatResources.getDrawable(
            requireContext(),
            R.drawable.rewrite_selected_dot
        )
        // Mutates and wraps the selected-dot drawable, tints it with the primary color and
        // installs it as the tab layout's selected indicator.
        val mutatedIndicator = selectedIndicator?.mutate()
        val compatDrawable = DrawableCompat.wrap(mutatedIndicator!!)
        DrawableCompat.setTint(compatDrawable, themeColor)
        mTabIndicator.setSelectedTabIndicator(compatDrawable)
    }

    internal fun showLoader(isLoading:Boolean){
        if (isLoading) {
            mProgressLoader.visibility = View.VISIBLE
        }
        else {
            mProgressLoader.visibility = View.GONE
        }
    }



    /**
     * Call When Button is clicked
     *
     * @param buttonInfo the clicked button
     */
    private fun performButtonNavigation(buttonInfo: ButtonsItem) {
        // The type string is the key for activityClasses, the type extra and the analytics event.
        val buttonTitle = buttonInfo.type.toString()
        val bi = HomeScreenButton.ButtonInfo()
        bi.mLabel = buttonInfo.title

        // The icon name falls back to the lowercased type, so a NEWS button with no imageID looks
        // up ic_news.
        var iconID = buttonInfo.imageID.orEmpty()
        iconID = iconID.ifEmpty {
            buttonTitle.lowercase(Locale.ROOT)
        }
        iconID = iconID.lowercase(Locale.ROOT)

        bi.mIcon =
            net.dorrilin.common.PLUtil.getDrawableResourceID("ic_$iconID")

        // Null for types that are not listed in activityClasses.
        bi.mTarget = activityClasses[buttonTitle]
        bi.mExtras = Bundle()
        bi.mExtras.putString("title", bi.mLabel)
        bi.mExtras.putString("type", buttonTitle)
        // A button without a badge count counts 0.
        bi.mExtras.putInt("badgeCount", buttonInfo.badgeCount ?: 0)

        // LOGIN buttons are marked as coming from the home screen here, and get fromHome as well
        // further down.
        if ("LOGIN" == buttonTitle) {
            bi.mExtras.putBoolean("fromHomeScreen", true)
        }

        /**
         * If there's no built in default icon, check to see if there is an icon URL to reference
         */
        if (bi.mIcon == 0) {
            // Runs only when no ic_ resource matched. A bundled drawable named from the imageID
            // and the encoded URL is used first; failing that, a cached download of the URL is
            // used; if neither exists, mIcon stays 0.
            val tmpUrl = buttonInfo.imageUrl.toString()

            if (net.dorrilin.common.PLUtil.validateString(tmpUrl)) {

                val urlResourceID = net.dorrilin.common.PLUtil.getDrawableResourceID(
                    "${buttonInfo.imageID?.lowercase(Locale.ROOT)}_${net.dorrilin.common.PLUtil.getEncodedUrl(
                        tmpUrl
                    )}"
                )

                if (urlResourceID == 0) {
                    val cachedFile = PLUtil.getCachedFile(tmpUrl)
                    if (cachedFile.exists()) {
                        bi.mExtras.putString("imageUrl", tmpUrl)
                        bi.mCustomIcon = cachedFile
                        bi.mIcon = null
                    }
                } else {
                    bi.mExtras.putString("imageUrl", tmpUrl);
                    bi.mCustomIcon = null;
                    bi.mIcon = urlResourceID;
                }

            }
        }


        if (buttonTitle == "MYACCOUNT" || buttonTitle == "ACCOUNT") {
            // Account buttons must carry an accountID. It goes into the extras and into the
            // relative URL, so 7 gives /m/accounts/7/.
            val accountID = buttonInfo.accountID!!
            DatabaseUtil.executeSelectQuery("SELECT profilePicUrl FROM Account WHERE _id = $accountID")
            try {
                // The profile picture URL is the button's imageUrl when PLUtil.validateString
                // accepts it, and null otherwise.
                val imageUrl = buttonInfo.imageUrl.toString()
                bi.mProfilePicUrl = null
                if (PLUtil.validateString(imageUrl)) {
                    bi.mProfilePicUrl = imageUrl
                }
            } catch (ex: Exception) {
                bi.mProfilePicUrl = null
                PLLog.debug("JSON Exception", "Unable to get image URL from JSON")
            }

            // Account buttons always use the ic_account drawable, replacing any icon chosen above.
            bi.mIcon =
                resources.getIdentifier("ic_account", "drawable", requireActivity().packageName)
            bi.mExtras.putInt("accountID", accountID)
            val url = String.format("/m/accounts/%1\$s/", buttonInfo.accountID)
            bi.mExtras.putString("url", url)
        } else if ("REACH" == buttonTitle) {
            bi.mExtras.putString("url", buttonInfo.url)
            bi.mExtras.putString("imageUrl", buttonInfo.imageUrl.toString())
            // Set when a REACH button is tapped and not reset in this class.
            isReachEnabled = true
        } else if ("CUSTOM" == buttonTitle) {
            bi.mExtras.putString("url", buttonInfo.url)
            // The external app description, when present, travels as a Gson JSON string. Whether
            // it is present later decides that ExternalApp.launch is used instead of an activity.
            val externalAppBean = buttonInfo.externalAppBean
            externalAppBean?.let {
                val jsonData = convertExternalAppToJson(it)
                bi.mExtras.putString("externalApp", jsonData)
            }
        } else if ("LOGIN" == buttonTitle) {
            bi.mExtras.putString("title", bi.mLabel)
            bi.mExtras.putBoolean("fromHome", true)
        } else if (TYPE_BASED_INTENTS.contains(buttonTitle)) {
            bi.mExtras.putString("type", buttonTitle)
            if ("CAFETERIA" == buttonTitle) {
                // calendarCategory later selects which calendar view setting
                // createNavigationIntent reads.
                bi.mExtras.putString(
                    "calendarCategory",
                    "_CAFETERIA"
                )
            }
        }

        // Stores the button's label under its type in the ButtonTitleV setting.
        SettingsManager.setStringV(Setting.ButtonTitleV, buttonTitle, bi.mLabel)

        // Optional ids are added only when present, so for a missing id the key is absent rather
        // than set.
        buttonInfo.mashID?.let {
            bi.mExtras.putInt("mashID", it)
        }

        buttonInfo.extraID?.let {
            bi.mExtras.putInt("extraID", it)
        }

        buttonInfo.id?.let {
            bi.mExtras.putInt("id", it)
        }

        createNavigationIntent(bi)
    }

    /**
     * activity link to the button that was clicked
     *
     * @param - Object of HomeScreenButton.ButtonInfo
     */
    private fun createNavigationIntent(bi: HomeScreenButton.ButtonInfo) {
        // Three types skip activityClasses and return early without an analytics event. REACH
        // opens ReachParentActivity with a URL built by ReachUtils; CUSTOM with externalApp JSON
        // goes to ExternalApp.launch; STREAM opens StreamActivity in a new task after flagging the
        // call origin in PLUtil. CUSTOM without externalApp falls through to its mapped activity.
        if ("REACH" == bi.mExtras.getString("type")) {
            val intent = Intent(getActivityContext(), ReachParentActivity::class.java)
            intent.putExtra("title", bi.mLabel)
            intent.putExtra("url", ReachUtils.getTwoWayCommsWebUrl(bi.mExtras.getString("url")))
            startActivity(intent)
            return
        } else if ("CUSTOM" == bi.mExtras.getString("type") && bi.mExtras.containsKey("externalApp")) {
            ExternalApp.launch(bi.mExtras.getString("externalApp"), requireContext())
            return
        } else if ("STREAM" == bi.mExtras.getString("type")) {
            val intent = Intent(getActivityContext(), StreamActivity::class.java)
            intent.putExtra("title", bi.mLabel)
            intent.putExtra("fromMoreScreen", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            net.dorrilin.common.PLUtil.setCallFromMoreScreen(true)
            startActivity(intent)
            return
        }

        val intent = Intent(getActivityContext(), bi.mTarget)
        intent.setPackage(PLApplication.getContext().packageName)
        // Calendar targets (CALENDAR and CAFETERIA) open CalendarPDF unless the
        // CalendarDefaultViewNativeV setting for the button's calendarCategory is true. CALENDAR
        // sets no category, so it reads the setting with the default category argument.
        if (bi.mTarget == Calendar::class.java) {
            if (!SettingsManager.getBooleanV(
                    Setting.CalendarDefaultViewNativeV,
                    bi.mExtras.getString("calendarCategory", ""),
                    false
                )
            ) {
                intent.setClass(requireContext(), CalendarPDF::class.java)
            }
        }

        if ("RESOURCES" == bi.mExtras.getString("type")) {
            // These extras are added before putExtras copies the bundle into the intent, so they
            // reach the Resources screen.
            val orgID = SettingsManager.getInteger(Setting.LastResourcesOrgID, 0)
            bi.mExtras.putInt("orgID", orgID)
            bi.mExtras.putInt("parentID", 0)
        }

        intent.putExtras(bi.mExtras)

        val type = bi.mExtras.getString("type")

        // SUPERCORNER ignores the prepared intent, opens SuperintendentActivity with only the
        // title and returns before analytics.
        if ("SUPERCORNER" == bi.mExtras.getString("type")) {
            val intent = Intent(activity, SuperintendentActivity::class.java)
            intent.putExtra("title", bi.mLabel)
            activity?.startActivity(intent)
            return
        } else if ("ORGFINDER" == bi.mExtras.getString("type")) {
            // ORGFINDER starts only after location permission is granted.
            callTedLocationPermission(intent)
        } else {
            // All other types start with request code 100.
            startActivityForResult(intent, 100)
        }
        // CUSTOM and DIRECTORY events add the button's id extra to the event name.
        val trackName = if ("CUSTOM" == type || "DIRECTORY" == type) {
            // For example, a CUSTOM button with id 42 is tracked as CUSTOM_42; without an id,
            // getInt returns 0, giving CUSTOM_0.
            type + "_" + bi.mExtras.getInt("id")
        } else {
            type
        }
        net.dorrilin.common.PLUtil.analyticsTrackEvent(getActivityContext(), "Button press", trackName)
    }

    override fun setBadgeCountToHomeScreen() {
        // IBadgeCount callback; this implementation only logs PLUtil's current badge count.
        Log.d("MoreFragment ===>> ","setBadgeCountToHomeScreen count ===>> "+PLUtil.getReachBadgeCount())
    }

    /**
     * Serializes the bean with Gson into the JSON string that travels in the externalApp extra.
     */
    private fun convertExternalAppToJson(externalAppBean: ExternalAppBean): String {

        //Instantiate GSON
        val gson = Gson()

        //Convert Java Object to JSON
        val json: String = gson.toJson(externalAppBean)

        Log.d("MoreFragment ===>> ","json data ===>> $json")
        return json
    }

    private fun callTedLocationPermission(intent:Intent?){
        // On grant, the main thread shows a toast and starts the ORGFINDER intent with request
        // code 100. On denial, only a debug line is logged and nothing opens.
        val permissionListener = object : PermissionListener {
            override fun onPermissionGranted() {
                PLLog.debug("LocationUpdate", "onPermissionGranted is called")
                PLUtil.executeOnMainThread {
                    ToastUtil.showToast(
                        requireActivity(), R.string.Getting_User_Location
                    )
                    startActivityForResult(intent, 100)
                } }

            override fun onPermissionDenied(deniedPermissions: List<String>) {
                PLLog.debug("LocationUpdate", "onPermissionDenied is called")

            }
        }

        // Requests fine and coarse location, with rationale and denied messages taken from string
        // resources; check starts the request.
        TedPermission.create().setPermissionListener(permissionListener)
            .setRationaleTitle(resources.getString(R.string.PERMISSION_REQUEST_PROMPT_TITLE_GENERIC))
            .setRationaleMessage(resources.getString(R.string.PERMISSION_REQUEST_PROMPT_MESSAGE_LOCATIONSERVICE))
            .setRationaleConfirmText(resources.getString(R.string.PERMISSION_REQUEST_PROMPT_POSITIVEBUTTON_GENERIC))
            .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .setDeniedMessage(resources.getString(R.string.PERMISSION_DENIED_PROMPT_MESSAGE_LOCATIONSERVICE)).check()
    }
}
