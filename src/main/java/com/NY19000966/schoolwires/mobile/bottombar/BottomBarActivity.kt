/*
 * Hosts the bottom-navigation screen. It connects a NavHostFragment's controller to the bottom bar
 * and the action bar, styles both, and offers helpers that can retitle the bar, toggle tabs or
 * show and hide it. Home data moves through LoadHomeInfoTask: onResume calls loadHomeInfo when no
 * buttons are held or the home screen is stale and nothing is loading. The task waits for
 * organizations, stores the home-screen response in settings and the database in one transaction,
 * then rebuilds the buttons from the cached home_screen.json. Receivers registered in onCreate and
 * released in onDestroy handle login, logout, district and news events by expiring cached times
 * and data.
 */
package com.NY19000966.schoolwires.mobile.bottombar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.Toolbar

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.window.layout.WindowMetricsCalculator

import com.NY19000966.schoolwires.mobile.Api
import com.NY19000966.schoolwires.mobile.Login
import com.NY19000966.schoolwires.mobile.PLUtil
import com.NY19000966.schoolwires.mobile.R
import com.NY19000966.schoolwires.mobile.Settings
import com.NY19000966.schoolwires.mobile.SetupWizard
import com.NY19000966.schoolwires.mobile.SourceSelection
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.LinkedList
import java.util.Queue
import java.util.Random
import java.util.concurrent.LinkedBlockingQueue

import net.dorrilin.audioplayer.SeekBarOnProgressChanged
import net.dorrilin.audioplayer.WaveformSeekBar
import net.dorrilin.audioplayer.utils.Utils
import net.dorrilin.audioplayer.utils.WaveGravity
import net.dorrilin.common.DatabaseUtil
import net.dorrilin.common.HttpUnauthorizedException
import net.dorrilin.common.MCAParentActivity
import net.dorrilin.common.PLApplication
import net.dorrilin.common.PLLog
import net.dorrilin.common.Setting
import net.dorrilin.common.SettingsManager
import net.dorrilin.common.model.Account
import net.dorrilin.common.model.Advertisement
import net.dorrilin.common.model.Article
import net.dorrilin.common.model.CafeteriaMenu
import net.dorrilin.common.model.Cal
import net.dorrilin.common.model.Data
import net.dorrilin.common.model.Feed
import net.dorrilin.common.model.Link
import net.dorrilin.common.model.MediaSource
import net.dorrilin.common.model.Organization
import net.dorrilin.common.permission.provider.TedPermissionProvider
import net.dorrilin.common.util.CustomRes
import net.dorrilin.common.util.NetworkUtil
import net.dorrilin.common.util.VolleyFuture
import net.dorrilin.common.util.VolleyListener
import net.dorrilin.rewrite.viewmodel.HomeScreenViewModel
import net.dorrilin.rewrite.viewmodel.SuperintendentBioViewModel
import net.dorrilin.widget.HomeScreenButton

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Extends MCAParentActivity. The nested classes declared inner (the task and most receivers) reach
 * this activity's fields and methods directly, such as buttons, deleteFile, startActivity and
 * finish. UpdateMarqueeItems, ConnectionUpdateReceiver, ReachReceiver and AccountChangedReceiver
 * are not inner and hold no reference to the activity.
 */
class BottomBarActivity : MCAParentActivity() {
    /**
     * Assigned in onCreate right after setContentView. setBottomNavigationViewState,
     * showSetupWizard, the task's dialog and toast, and ChangeDistrictReceiver all read it, so
     * none of them may run before that assignment.
     */
    private lateinit var thisActivity: BottomBarActivity
    /**
     * The pending or running home-screen load. loadHomeInfo replaces it and onPostExecute sets it
     * back to null. homeScreenLoading and onDestroy test it, so a stale non-null value would keep
     * onResume from starting a new load.
     */
    private var loadHomeInfoTask: AsyncTask<*, *, *>? = null
    private var loadMarqueeTask: AsyncTask<*, *, *>? = null
    private var customRes: CustomRes? = null
    /**
     * Wraps the platform Resources in CustomRes on the first call and returns that same wrapper on
     * every later call. Lookups that go through this method therefore use the wrapper, including
     * the resources.getIdentifier call in getButtonsFromCache.
     */
    override fun getResources(): Resources {
        if (customRes == null) {
            customRes = CustomRes(super.getResources())
        }
        return customRes!!
    }
    /**
     * getButtonsFromCache sends button types in this set to the last branch of its type checks,
     * which handles types with no url or account data. There, CAFETERIA also gets the _CAFETERIA
     * calendar category in its extras.
     */
    private val TYPE_BASED_INTENTS: Set<String> = PLUtil.newHashSet("FACEBOOK", "TWITTER", "YOUTUBE", "RESOURCES", "CALENDAR", "CAFETERIA" )
    /**
     * Organization types for which tryShowSetupWizard may offer the wizard. The check is made
     * against the type of the login organization only.
     */
    private val setupWizardOrgTypes: Set<String> = WizardOrgTypes()
    /**
     * Maps a home-screen button type to the value stored in ButtonInfo.mTarget.
     * getButtonsFromCache builds no button for a type that is not a key here.
     */
    private val activityClasses = ActivityClassMap()




    /**
     * Current home-screen buttons. onProgressUpdate and onPostExecute replace the whole list,
     * never merge into it. When the list is empty, onResume starts a reload and doInBackground
     * publishes cached buttons on its no-refresh path.
     */
    private val buttons: MutableList<HomeScreenButton.ButtonInfo> = ArrayList()
    /**
     * Cleared in onResume just before loadHomeInfo starts a reload.
     */
    var topStories: MutableList<Article> = ArrayList()

    lateinit var mAppbarLayout: AppBarLayout
    lateinit var mHomeViewModel: HomeScreenViewModel
    lateinit var mSuperintendentViewModel: SuperintendentBioViewModel
    /**
     * Set to true by getButtonsFromCache when it parses a REACH button. No shown code sets it back
     * to false, so it stays true for the life of the activity.
     */
    var isReachEnabled: Boolean = false
    var mPullToRefresh: SwipeRefreshLayout? = null
    lateinit var toolbar: Toolbar
    lateinit var action_menu: Menu
    /**
     * Each receiver instance is created once with the activity. The same instance must be passed
     * to ContextCompat.registerReceiver in registerBroadcastReceivers and to unregisterReceiver in
     * onDestroy, because unregistering an instance that was never registered throws
     * IllegalArgumentException.
     */
    private var accountChangedReceiver: BroadcastReceiver = AccountChangedReceiver()
    private val changeDistrictReceiver: BroadcastReceiver = ChangeDistrictReceiver()
    private val connectionUpdateReceiver = ConnectionUpdateReceiver()
    private val loginReceiver: BroadcastReceiver = LoginReceiver()
    private val logoutReceiver: BroadcastReceiver = LogoutReceiver()
    private val updateMarqueeReceiver: BroadcastReceiver = UpdateMarqueeItems()
    private val reachReceiver = ReachReceiver()
    private val languageReceiver: BroadcastReceiver = LanguageReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view models are obtained before setContentView, which inflates the NavHostFragment
        // and its start destination. They therefore already exist if that fragment asks the
        // activity for them during inflation.
        initViewModel()
        setContentView(R.layout.activity_bottom_bar)
        // Must run before setBottomNavigationViewState further down, which resolves its colors
        // against thisActivity.
        thisActivity = this
        // True when a push notification started the activity. For an activity that is already
        // running, onNewIntent reads the same extra through navigateToPushNotificationScreen.
        val isFromNotification = intent.getBooleanExtra("fromNotification",false)
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.fragment_main) as NavHostFragment?
        val navController = navHostFragment!!.navController

        // On a cold start from a notification, the controller navigates straight to the
        // notifications destination and the bottom bar is forced VISIBLE.
        if (isFromNotification){
            navController.navigate(R.id.fragment_notification)
            updateBottombarVisibility(true)
        }

        // With no organizations stored, PLUtil.clearUpdatedTimes clears every recorded update
        // time, so those times can't describe data that is no longer in the database.
        if (DatabaseUtil.getOrgCount() == 0L) {
            PLUtil.clearUpdatedTimes()
        }
        val bottomNav: BottomNavigationView = findViewById(R.id.bottomNavigationView)
        val layoutConstraint = findViewById<ConstraintLayout>(R.id.layout_constraint)
        // The five tab destinations are top-level, so the action bar shows no Up arrow on any of
        // them. No openable drawer is attached. Up presses that the controller can't handle go to
        // the fallback listener set here.
        val appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.fragment_home,
                R.id.fragment_tipline,
                R.id.fragment_notification,
                R.id.fragment_settings,
                R.id.fragment_more
            )
        )
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener(NavigateUpListener(AppBarNavigateUpDefault))
            .build()
        // Handles a launchActivity extra on the start intent. onNewIntent calls it again for each
        // later intent.
        launchActivityFromIntent()
        // Tapping a tab navigates to the destination whose id equals the menu item's id, and the
        // checked item follows the current destination, so menu ids and graph ids must match.
        bottomNav.setupWithNavController(navController)
        // Binds the action bar title and Up arrow to the controller, using the top-level set from
        // appBarConfiguration.
        setupActionBarWithNavController(navController, appBarConfiguration)

        // Registered here and unregistered in onDestroy, so the receivers stay registered for the
        // whole life of the activity, including while it is stopped in the background.
        registerBroadcastReceivers()
        // Once a reselection listener is set, reselecting a tab no longer runs the item-selected
        // path that navigates. Reselecting any tab other than home therefore does nothing.
        bottomNav.setOnItemReselectedListener { item ->
            // When user is already on home and press home button then scroll to top
            if (item.getItemId() == R.id.fragment_home) {
                val intent = Intent("BROADCAST_STREAM_SCROLL_TO_TOP")
                // Restricted to this app's package, so only this app's receivers get the scroll
                // request. That also matches receivers registered with RECEIVER_NOT_EXPORTED.
                intent.setPackage(PLApplication.getContext().packageName)
                this@BottomBarActivity.sendBroadcast(intent)
            }
        }
        setBottomNavigationViewState()
        layoutConstraint.addView(ConfigurationChangeView(this))
        computeWindowSizeClasses()
    }


    //初始BottombarNavigiton View的状态 selected area
    fun setBottomNavigationViewState() {
        val navView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // ColorStateList takes the first state spec that matches. Index 0 (not checked) gives idle
        // tabs a grey icon and black text, and index 1 (checked) gives the selected tab the
        // district primary color.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked) // pressed
        )
        val colors = intArrayOf(
            ContextCompat.getColor(thisActivity, R.color.rewrite_grey),
            ContextCompat.getColor(thisActivity, R.color.district_primary_color)
        )
        val iconsColorStates = ColorStateList(states, colors)
        val textStates = arrayOf(
            intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked) // pressed
        )
        val textColors = intArrayOf(
            ContextCompat.getColor(thisActivity, R.color.Black),
            ContextCompat.getColor(thisActivity, R.color.district_primary_color)
        )
        val textColorStates = ColorStateList(textStates, textColors)
        navView.itemIconTintList = iconsColorStates
        navView.itemTextColor = textColorStates
        // The bar's background is also set to the district primary color.
        val colorPrimary: Int =
            ContextCompat.getColor(this, R.color.district_primary_color)
        navView.background = ColorDrawable(colorPrimary)
        val selectableItemBackgroundBorderless: Int =
            R.drawable.nav_item_drawable
        // nav_item_drawable becomes the background drawn behind each menu item.
        navView.itemBackgroundResource = selectableItemBackgroundBorderless
    }

    fun computeWindowSizeClasses(): String {
        val metrics = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(this) //当前窗口尺寸
        // Window pixels divided by density give dp. For example, 1080 px at density 2.625 is about
        // 411 dp, which is under 600 and so COMPACT; 700 dp would be MEDIUM and 900 dp EXPANDED.
        val widthDp = metrics.bounds.width() / resources.displayMetrics.density

        val widthWindowSizeClass: WindowSizeClass = if (widthDp < 600f) {
            WindowSizeClass.COMPACT
        } else if (widthDp < 840f) {
            WindowSizeClass.MEDIUM
        } else {
            WindowSizeClass.EXPANDED
        }
        val heightDp = metrics.bounds.height() / resources.displayMetrics.density
        // Height uses lower breakpoints than width: under 480 dp is COMPACT, under 900 is MEDIUM,
        // anything else is EXPANDED. For example, a 2340 px tall window at density 2.625 is about
        // 891 dp, which is MEDIUM.
        val heightWindowSizeClass: WindowSizeClass = if (heightDp < 480f) {
            WindowSizeClass.COMPACT
        } else if (heightDp < 900f) {
            WindowSizeClass.MEDIUM
        } else {
            WindowSizeClass.EXPANDED
        }
        val tempHeight = heightWindowSizeClass.name
        Log.d("vivz","Height= $tempHeight")

     // Returns the enum constant name of the height class, such as "MEDIUM".
     return heightWindowSizeClass.name

    }

    fun updateWaveSeekbarProgress(seekbarView: WaveformSeekBar) {
        // Moves a waveform seek bar back to its start.
        seekbarView.progress = 0.0f
    }
    fun getSelectedItem(): Int {
        val navView: BottomNavigationView  = findViewById(R.id.bottomNavigationView)
        val menu = navView.menu

        val selectedId: Int = navView.selectedItemId


        val size: Int = navView.menu.size()
        // Returns the id of the first checked item in menu order, or 0 when no item is checked,
        // for example before any tab has been selected.
        for (i in 0 until size) {
            val item = menu.getItem(i)
            if (item.isChecked) {
                return item.itemId
            }
        }
        return 0
        }

    fun setupWaveSeekbar(seekbarView: WaveformSeekBar) {
        seekbarView.progress = 0.0f
        // Bar width, gap, minimum height and corner radius are given in dp and converted by
        // Utils.dp against the application context, so they scale with screen density.
        seekbarView.waveWidth = Utils.dp(PLApplication.getContext(),3)
        seekbarView.waveGap = Utils.dp(PLApplication.getContext(),2)
        seekbarView.waveMinHeight = Utils.dp(PLApplication.getContext(),5)
        seekbarView.waveCornerRadius = Utils.dp(PLApplication.getContext(),2)
        seekbarView.waveGravity = WaveGravity.CENTER
        seekbarView.waveBackgroundColor = ContextCompat.getColor(PLApplication.getContext(),R.color.pl_light_gray_new)
        seekbarView.waveProgressColor = ContextCompat.getColor(PLApplication.getContext(),R.color.stream_seekbar_wave)
        // A fixed sample of 22 values sets the bar heights, so every seek bar set up here draws
        // the same waveform shape.
        seekbarView.sample = intArrayOf(12, 16, 8, 4, 12, 12, 16, 24, 12, 8, 4, 12, 16, 8, 4, 8, 12, 16, 24, 16, 12, 8)
        // Each seek bar gets its own new listener instance.
        seekbarView.setOnProgressChanged(BottomBarWaveSeekbarListener())
    }
    /**
     * Generates dummy int array.
     */
    private fun getDummyWaveSample(): IntArray {
        val len = 20
        val sample = IntArray(len)
        for (i in 0 until len) {
            sample[i] = Random().nextInt(20)
        }
        return sample
    }
    private fun registerBroadcastReceivers() {
        // All seven receivers below share one filter with all seven actions, so each receiver gets
        // every one of these broadcasts. Each onReceive compares intent.action itself before
        // acting, and a receiver added to this list must do the same.
        val newsFilter = IntentFilter()
        newsFilter.addAction("BROADCAST_NEWS_CHANGED")
        newsFilter.addAction("BROADCAST_CHANGE_DISTRICT")
        newsFilter.addAction("BROADCAST_LOG_OUT")
        newsFilter.addAction("BROADCAST_LOG_IN")
        newsFilter.addAction("BROADCAST_ACCOUNT_CHANGED")
        newsFilter.addAction("BROADCAST_COMMUNITY_REACH_UPDATED")
        newsFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)

        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. The app's own senders in this
        // activity set their package on the intent.
        ContextCompat.registerReceiver(this, updateMarqueeReceiver, newsFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, changeDistrictReceiver, newsFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, logoutReceiver, newsFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, loginReceiver, newsFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, accountChangedReceiver, newsFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, reachReceiver, newsFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, connectionUpdateReceiver, newsFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // The language receiver uses its own filter and hears only PL_LOCALE_UPDATED.
        ContextCompat.registerReceiver(this, languageReceiver, IntentFilter("PL_LOCALE_UPDATED"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    fun clearHomeScreen() {
        // Clears the recorded HOME_SCREEN update time. onResume and doInBackground read that time
        // through isResourceStale before deciding to reload.
        PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN)
    }

    private fun homeScreenLoading(): Boolean {
        // True while either the home or the marquee task is running. onResume checks it so that
        // resuming during a load doesn't start a second one.
        return PLUtil.asyncTaskIsRunning(loadHomeInfoTask) ||
                PLUtil.asyncTaskIsRunning(loadMarqueeTask)
    }




    private class UpdateMarqueeItems : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // On a news change it only clears the TOP_STORIES update time. _initTopStories sets
            // that time again after it stores new entries.
            if (intent.action != null && intent.action.equals("BROADCAST_NEWS_CHANGED", ignoreCase = true)) {
                PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.TOP_STORIES)

            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Returning true lets the options menu show, with whatever items the superclass added.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        val retval: Boolean
        retval = if (id == R.id.home) {
            true
        } else if (id == R.id.menu_settings) {
            val intent = Intent(this, Settings::class.java)
            intent.putExtra("title", "Settings")
            startActivity(intent)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
        return retval
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent must run first. launchActivityFromIntent and navigateToPushNotificationScreen
        // read getIntent(), which would otherwise still return the intent that created the
        // activity.
        setIntent(intent)
        launchActivityFromIntent()
        navigateToPushNotificationScreen()
    }

    private fun navigateToPushNotificationScreen(){
        val isFromNotification = intent.getBooleanExtra("fromNotification",false)
        val objectId = intent.getIntExtra("id",0)
        // Selecting the notifications item lets the controller wired in onCreate navigate there.
        // This reaches the same destination that onCreate opens directly on a cold start.
        if (isFromNotification){
            val bottomNav: BottomNavigationView = findViewById(R.id.bottomNavigationView)
            bottomNav.setSelectedItemId(R.id.fragment_notification)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the callbacks registered under these tags. HomeScreen and TryShowSetupWizard are
        // the tags that loadHomeInfo and tryShowSetupWizard register their organization callbacks
        // under.
        Advertisement.cancelLoadAdvertisementsCallback("top_stories")
        Organization.cancelOrgLoadedCallback("HomeScreen")
        Organization.cancelOrgLoadedCallback("TryShowSetupWizard")
        // cancel(true) may interrupt the task's thread. A cancelled AsyncTask calls onCancelled
        // instead of onPostExecute.
        if (PLUtil.asyncTaskIsRunning(loadHomeInfoTask)) {
            loadHomeInfoTask!!.cancel(true)
        }
        if (loadMarqueeTask != null) {
            loadMarqueeTask!!.cancel(true)
        }

        // Each receiver registered in registerBroadcastReceivers must be unregistered here.
        unregisterReceiver(connectionUpdateReceiver)
        unregisterReceiver(updateMarqueeReceiver)
        unregisterReceiver(changeDistrictReceiver)
        unregisterReceiver(logoutReceiver)
        unregisterReceiver(loginReceiver)
        unregisterReceiver(accountChangedReceiver)
        unregisterReceiver(reachReceiver)
        unregisterReceiver(languageReceiver)
    }

    override fun onResume() {
        super.onResume()
        // Reloads when there are no buttons yet or the home screen data is stale, but not while a
        // load is in progress. Because this runs on every resume, coming back from another
        // activity after the data has gone stale also starts a reload.
        if ((buttons.size == 0 || PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN)) &&
            !homeScreenLoading()) {
            topStories.clear()
            loadHomeInfo()
        }
    }

    private fun launchActivityFromIntent() {
        // Without a launchActivity extra there is nothing to do.
        val launchActivity = intent.getStringExtra("launchActivity") ?: return
        // Only "Resources" is handled. The org, orgID and parentID extras are copied to the
        // Resources activity, and missing ids default to 0. Any other value is only logged.
        if ("Resources" == launchActivity) {
            val intent = intent
            val org = intent.getSerializableExtra("org") as Organization?
            val orgID = intent.getIntExtra("orgID", 0)
            val parentID = intent.getIntExtra("parentID", 0)
            PLLog.debug("Launching Resources for org $orgID")
            val resourcesIntent = Intent(this, com.NY19000966.schoolwires.mobile.Resources::class.java)
            resourcesIntent.putExtra("org", org)
            resourcesIntent.putExtra("orgID", orgID)
            resourcesIntent.putExtra("parentID", parentID)
            startActivity(resourcesIntent)
        } else {
            PLLog.debug("!!! Unimplemented use of launchActivity")
        }
    }

    private fun initViewModel() {
        // ViewModelProvider(this) scopes both view models to this activity, so the same instances
        // come back after a configuration change. setDataProvider still runs on every onCreate,
        // including after rotation.
        mHomeViewModel = ViewModelProvider(this).get(HomeScreenViewModel::class.java)
        mHomeViewModel.setDataProvider()
        mSuperintendentViewModel = ViewModelProvider(this).get(SuperintendentBioViewModel::class.java)
        mSuperintendentViewModel.setDataProvider()
    }



    fun updateTipline(isEnabled: Boolean, tipLineTitle: String?) {
        val navView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // Renames the tip line tab and shows or hides it. A null title leaves the item without a
        // title.
        navView.menu.findItem(R.id.fragment_tipline).title = tipLineTitle
        navView.menu.findItem(R.id.fragment_tipline).setVisible(isEnabled)
    }

    fun updateMore(isEnabled: Boolean){
        val navView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // Shows or hides the More tab.
        navView.menu.findItem(R.id.fragment_more).setVisible(isEnabled)
    }
    fun setActionBarTitle(title: String) {
        // Each call builds a new TextView and installs it as the action bar's custom view. The
        // standard title is switched off below so it doesn't show beside it.
        val orgNameTv = TextView(this)
        val param = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        orgNameTv.layoutParams = param
        orgNameTv.text = title
        // The font is loaded from assets again on every call.
        val tf = Typeface.createFromAsset(assets, "fonts/OpenSans-Semibold.ttf")
        orgNameTv.setTypeface(tf)
        orgNameTv.setTextColor(ContextCompat.getColor(this, R.color.org_splash_text_color))
        orgNameTv.textSize = 17f
        // Setting gravity after the params were assigned still takes effect, because the view
        // holds this same params object.
        param.gravity = Gravity.CENTER
        // In default mode the bar uses toolbar_default_color. Otherwise it uses the district
        // primary color, the same color as the bottom bar.
        if (PLUtil.isUseDefaultsEnabled()){
            supportActionBar?.setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(
                        this,
                        R.color.toolbar_default_color
                    )
                )
            )
        }
        else {
            supportActionBar?.setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(
                        this,
                        R.color.district_primary_color
                    )
                )
            )
        }
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setCustomView(orgNameTv)
    }

    fun setActionBarTitleCentre(title: String) {
        val orgNameTv = TextView(this)
        val param = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        orgNameTv.layoutParams = param
        orgNameTv.text = title
        val tf = Typeface.createFromAsset(assets, "fonts/OpenSans-Semibold.ttf")
        orgNameTv.setTypeface(tf)
        orgNameTv.setTextColor(ContextCompat.getColor(this, R.color.org_splash_text_color))
        orgNameTv.textSize = 17f
        // This text gravity is the only difference from setActionBarTitle. The view spans the
        // bar's width, so only the text gravity centers the words inside it.
        orgNameTv.gravity = Gravity.CENTER
        param.gravity = Gravity.CENTER
        if (PLUtil.isUseDefaultsEnabled()){
            supportActionBar?.setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(
                        this,
                        R.color.toolbar_default_color
                    )
                )
            )
        }
        else {
            supportActionBar?.setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(
                        this,
                        R.color.district_primary_color
                    )
                )
            )
        }
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setCustomView(orgNameTv)
    }

    private fun centerToolbarText(mTitle: String) {
        val mTitleTextView = AppCompatTextView(this)
        mTitleTextView.text = mTitle
        // Kept to one line so a long title can't wrap and grow the bar.
        mTitleTextView.setSingleLine()
        mTitleTextView.textSize = 17f

        // how you want to layout it
        val params = ViewGroup.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val layout =
            LinearLayout(TedPermissionProvider.context)
        layout.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        supportActionBar?.setCustomView(mTitleTextView, params as ActionBar.LayoutParams)
    }

    fun showSupportActionBar() {
        val supportActionBar = supportActionBar
        // Turning off the animation first makes the bar appear at once instead of sliding in.
        supportActionBar?.setShowHideAnimationEnabled(false)
        getSupportActionBar()?.show()
    }

    fun hideSupportActionBar() {
        val supportActionBar = supportActionBar
        // Turning off the animation first makes the bar vanish at once.
        supportActionBar?.setShowHideAnimationEnabled(false)
        getSupportActionBar()?.hide()
    }

    open fun loadHomeInfo() {
        // A load already in flight is cancelled before a new task replaces it in the field.
        if (PLUtil.asyncTaskIsRunning(loadHomeInfoTask)) {
            if (loadHomeInfoTask != null) {
                loadHomeInfoTask!!.cancel(true)
            }
        }
        // The task is created now but runs only once organizations have loaded. The lambda reads
        // the loadHomeInfoTask field when it fires, so it runs whatever task the field holds at
        // that moment.
        loadHomeInfoTask = LoadHomeInfoTask()
        invalidateOptionsMenu()
        Organization.loadOrganizationsWithCompletion("HomeScreen") { orgs: List<Organization?>? ->
            @Suppress("UNCHECKED_CAST")
            PLUtil.executeSerialAsyncTask(loadHomeInfoTask as AsyncTask<Any, Any, Any>)
        }
    }

    fun updateBottombarVisibility(showBottombar: Boolean){
        val navView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        if(showBottombar){
            // INVISIBLE, not GONE: the hidden bar keeps its space, so the content above it does
            // not change size.
            navView.visibility = View.VISIBLE
        }else{
            navView.visibility = View.INVISIBLE
        }
    }
    private class ConnectionUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != null && intent.action.equals(ConnectivityManager.CONNECTIVITY_ACTION, ignoreCase = true)) {
            }
        }
    }

    private class ReachReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != null &&
                intent.action.equals("BROADCAST_COMMUNITY_REACH_UPDATED", ignoreCase = true)
            ) {
            }
        }
    }




    /**
     * Offers the setup wizard once: when there is more than one organization and the login
     * organization is of a type the wizard serves.
     */
    private fun tryShowSetupWizard() {
        // The callback is registered under the TryShowSetupWizard tag, which onDestroy cancels.
        Organization.loadOrganizationsWithCompletion("TryShowSetupWizard") { orgs: List<Organization?>? ->
            val loginOrg = orgs?.firstOrNull { it?.id == PLUtil.getLoginOrgID() }
            // All conditions must hold. For example, two orgs whose login org has a type outside
            // setupWizardOrgTypes do nothing, and a single org never shows the wizard.
            if (orgs != null && orgs.size > 1 && loginOrg != null && setupWizardOrgTypes.contains(loginOrg.type)
                && !SettingsManager.getBoolean(Setting.SetupWizardShown, false)) {
                showSetupWizard()
            }
        }
    }

    private fun showSetupWizard() {
        // The flag is saved before the activity starts, so the wizard is not offered again even if
        // the user closes it at once.
        SettingsManager.setBoolean(Setting.SetupWizardShown, true)
        startActivity(Intent(thisActivity, SetupWizard::class.java))
    }


    inner class LoginReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != null) {
                // Because this receiver is inner, deleteFile and clearHomeScreen act on this
                // activity's files and fields.
                if (intent.action.equals("BROADCAST_LOG_IN", ignoreCase = true)) {
                    PLLog.debug("** HomeScreen.LoginReceiver")
                    // Expires the inbox, alert triggers and home screen, removes cached ads, and
                    // deletes the home_screen.json that getButtonsFromCache reads, so no buttons
                    // from the earlier session are read back from disk.
                    PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX)
                    PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.ALERT_TRIGGERS)
                    PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN)
                    Advertisement.removeCachedAds()
                    deleteFile("home_screen.json")
                    clearHomeScreen()
                }
            }
        }
    }

    inner class LogoutReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != null) {
                if (intent.action.equals("BROADCAST_LOG_OUT", ignoreCase = true)) {
                    // Delete the cached home screen response.
                    deleteFile("home_screen.json")
                    // Resets the stored account id to 0 and removes the auth token, then clears
                    // the web view cache, the stored reach settings and the permissions.
                    PLUtil.setMyAccountID(0)
                    SettingsManager.delete(Setting.AuthToken)
                    PLUtil.clearWebViewCache()
                    SettingsManager.delete(Setting.ReachBadgeCount)
                    SettingsManager.delete(Setting.ReachDomainUrl)
                    PLUtil.deletePermissions()
                    // Remove the cached button titles
                    for (sourceType in SourceSelection.SourceType.values()) {
                        // Deletes one ButtonTitleV entry per source type. These are the per-type
                        // titles that getButtonsFromCache stores for each button.
                        SettingsManager.deleteV(Setting.ButtonTitleV, sourceType.name)
                    }

                    // Expire the cached resources
                    PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX)
                    PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.ALERT_TRIGGERS)
                    PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN)
                    PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.TOP_STORIES)
                    Advertisement.removeCachedAds()
                    // Remove the non-anonymous inbox messages and the logged-in tables
                    DatabaseUtil.executeTransactionBlock {
                        val deleteBuilder = it.inboxMessages.deleteBuilder()
                        deleteBuilder.where().eq("anonymous", false)
                        deleteBuilder.delete()
                        it.clearLoggedInTables()
                        null
                    }

                    // Update token with no account id
                    PLUtil.execute {
                        // Runs through PLUtil.execute rather than directly in onReceive, which
                        // runs on the main thread for a receiver registered this way.
                        Api.GcmTokenLogout()
                    }

                    // Remove any notifications
                    val notificationManager =
                        NotificationManagerCompat.from(context)
                    // Removes every notification this app has posted.
                    notificationManager.cancelAll()
                    // With public info on and login not forced, the user stays here and the home
                    // screen is expired. Otherwise Login opens with hideBack set, CLEAR_TOP and
                    // NEW_TASK clear the activities above it, and this activity finishes.
                    if (PLUtil.isPublicInfoEnabled() &&
                        !PLUtil.isLoginForced()
                    ) {
                        clearHomeScreen()
                    } else {
                        // Send the user back to the login screen.
                        val intent = Intent(context, Login::class.java)
                        intent.putExtra("hideBack", true)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        finish()
                    }
                }
            }
        }
    }




    class AccountChangedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != null) {
                if (intent.action.equals("BROADCAST_ACCOUNT_CHANGED", ignoreCase = true)) {
                    val changeKey = intent.getIntExtra("changeKey", -1)
                    val accountID = intent.getIntExtra("accountID", -1)
                    if (accountID != -1 && changeKey == 2) {
                        val imgFile = intent.getSerializableExtra("img") as File?
                        if (imgFile != null && imgFile.exists()) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Progress carries a button list. The result is a button list, null, or the string "Logged
     * Out", which onPostExecute turns into a credentials dialog. Background work runs in
     * doInBackground; the other overrides run on the main thread.
     */
    inner class LoadHomeInfoTask : AsyncTask<Any?, List<HomeScreenButton.ButtonInfo>?, Any?>() {
        /**
         * Caches handed to getOrFetch. Each task creates its own, so every load starts with empty
         * caches.
         */
        private val cachedOrgs = SparseArray<Organization>()
        private val cachedFeeds = SparseArray<Feed>()// For savings cached Object instances to avoid refetching .
        private fun _cleanupRecents() {
            // 1. Get all selected and recents values from the settings in the purpose of consolidation
            val validInRecent = LinkedList<Int>()
            // Each source keeps its own list so it can be pruned and saved under its own key,
            // while the combined list is the one sent to the API.
            val fbRecents =
                PLUtil.newLinkedList(SettingsManager.getIntegerList(Setting.FacebookRecent))
            val twitterRecents =
                PLUtil.newLinkedList(SettingsManager.getIntegerList(Setting.TwitterRecent))
            val youTubeRecents =
                PLUtil.newLinkedList(SettingsManager.getIntegerList(Setting.YouTubeRecent))
            validInRecent.addAll(fbRecents)
            validInRecent.addAll(twitterRecents)
            validInRecent.addAll(youTubeRecents)
            val webValidInRecent = LinkedList<Int>()
            val generalRecentsV =
                PLUtil.newLinkedList(SettingsManager.getIntegerListV(Setting.WebRecentV, ""))
            val cafeteriaRecentsV =
                PLUtil.newLinkedList(SettingsManager.getIntegerListV(Setting.WebRecentV, "_CAFETERIA"))
            webValidInRecent.addAll(generalRecentsV)
            webValidInRecent.addAll(cafeteriaRecentsV)
            val scoreValidInRecent = LinkedList<Int>()
            val scoreRecents =
                PLUtil.newLinkedList(SettingsManager.getIntegerList(Setting.SportScoreRecent))
            val websiteRecents =
                PLUtil.newLinkedList(SettingsManager.getIntegerList(Setting.SportWebsiteRecent))
            scoreValidInRecent.addAll(scoreRecents)
            scoreValidInRecent.addAll(websiteRecents)

            // 2. Verify against all items that are "Valid" based on the API
            if (!validInRecent.isEmpty()) {
                val validFeedIDs =
                    Api.FeedsGetValidity(validInRecent, VolleyFuture()).getOrNull()
                if (validFeedIDs != null) {
                    // All three feed sources are checked against one set of valid ids, so a recent
                    // id survives if it is valid as any feed.
                    SettingsManager.setIntegerList(
                        Setting.FacebookRecent,
                        pruneInvalidIDs(
                            validFeedIDs,
                            fbRecents,
                            Setting.FacebookSelected
                        )
                    )
                    SettingsManager.setIntegerList(
                        Setting.TwitterRecent,
                        pruneInvalidIDs(
                            validFeedIDs,
                            twitterRecents,
                            Setting.TwitterSelected
                        )
                    )
                    SettingsManager.setIntegerList(
                        Setting.YouTubeRecent,
                        pruneInvalidIDs(
                            validFeedIDs,
                            youTubeRecents,
                            Setting.YouTubeSelected
                        )
                    )
                }
            }
            // Calendar recents live under WebRecentV with suffix "" for calendars and "_CAFETERIA"
            // for cafeteria menus. Each is pruned against the selected calendar with the same
            // suffix.
            if (!webValidInRecent.isEmpty()) {
                val validCalIDs =
                    Api.CalendarsGetValidity(webValidInRecent, VolleyFuture())
                        .getOrNull()
                if (validCalIDs != null) {
                    SettingsManager.setIntegerListV(
                        Setting.WebRecentV,
                        "",
                        pruneInvalidIDs(
                            validCalIDs,
                            generalRecentsV,
                            Setting.CalendarsWebSelectedV,
                            ""
                        )
                    )
                    SettingsManager.setIntegerListV(
                        Setting.WebRecentV,
                        "_CAFETERIA",
                        pruneInvalidIDs(
                            validCalIDs,
                            cafeteriaRecentsV,
                            Setting.CalendarsWebSelectedV,
                            "_CAFETERIA"
                        )
                    )
                }
            }
            // Sport score and sport website recents are checked together against the links API and
            // pruned separately.
            if (!scoreValidInRecent.isEmpty()) {
                val validLinkIDs =
                    Api.LinksGetValidity(scoreValidInRecent, VolleyFuture())
                        .getOrNull()
                if (validLinkIDs != null) {
                    SettingsManager.setIntegerList(
                        Setting.SportScoreRecent,
                        pruneInvalidIDs(
                            validLinkIDs,
                            scoreRecents,
                            Setting.SportScoreSelected
                        )
                    )
                    SettingsManager.setIntegerList(
                        Setting.SportWebsiteRecent,
                        pruneInvalidIDs(
                            validLinkIDs,
                            websiteRecents,
                            Setting.SportWebsiteSelected
                        )
                    )
                }
            }
        }

        private fun pruneInvalidIDs(validIDs: JSONArray?, allIDs: MutableList<Int>, selectedKey: Setting, keySettingV: Any? = null): List<Int> {
            val vIDs = HashSet<Int>()
            // A null array is treated as empty, which leaves no valid ids.
            val validJsonIDs = validIDs ?: JSONArray()
            run {
                var i = 0
                val c = validJsonIDs.length()
                while (i < c) {
                    try {
                        // An entry that can't be read as an integer is logged and skipped.
                        vIDs.add(validJsonIDs.getInt(i))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    i = i + 1
                }
            }
            // Remove any item that isn't in the list of valid IDs.
            val iterator = allIDs.iterator()
            // allIDs is changed in place and returned, keeping its order. For example, valid [3,
            // 5] and recents [5, 7, 3] leave [5, 3].
            while (iterator.hasNext()) {
                if (!vIDs.contains(iterator.next())) {
                    iterator.remove()
                }
            }

            // If selectedKey is used but is not in the valid list, remove it
            val selectedID = if (keySettingV != null)
                SettingsManager.getIntegerV(selectedKey, keySettingV, -1)
            else
                SettingsManager.getInteger(selectedKey, -1)

            if (selectedID != -1 && !vIDs.contains(selectedID)) {
                if (keySettingV != null) {
                    SettingsManager.deleteV(selectedKey, keySettingV)
                }
                else {
                    SettingsManager.delete(selectedKey)
                }
            }
            return allIDs
        }

        private fun _setupSocialMedia(json: JSONObject, mashName: String, db: Data) {
            // Defined multiple feed flag
            val multipleKey = Setting.fromKey(
                String.format("%1\$s_multiple", mashName.lowercase())
            )
            val hasMultipleKey = String.format("hasMultiple%1\$sFeeds", mashName)

            SettingsManager.setBoolean(multipleKey, json.optBoolean(hasMultipleKey, false))

            // Default feed object
            val defaultFeedKey = String.format("default%1\$sFeed", mashName)
            val defaultFeedObj = json.optJSONObject(defaultFeedKey)
            if (defaultFeedObj != null) {
                // getOrFetch gets the feed's organizationID, or 0 when it is missing, together
                // with the per-task org cache.
                val defaultFeed =
                    Feed.fromJSON(
                        defaultFeedObj, getOrFetch(
                            Organization::class.java,
                            cachedOrgs,
                            defaultFeedObj.optInt(
                                "organizationID"
                            ),
                            db
                        )
                    )
                defaultFeed?.let {
                    // If this is not defined then defined this as the default ones.
                    val selectedKey =
                        Setting.fromKey(
                            String.format(
                                "%1\$s_selected",
                                mashName.lowercase()
                            )
                        )
                    // An existing selection is kept, even one the user chose. Only when there is
                    // none does the default become the selection, with recents reset to just this
                    // feed.
                    if (!SettingsManager.exists(selectedKey)) {
                        SettingsManager.setInteger(selectedKey, defaultFeed.id)

                        SettingsManager.setIntegerList(
                            Setting.fromKey("${mashName.lowercase()}_recent"),
                            PLUtil.newArrayList(defaultFeed.id)
                        )
                    }
                    // The feed row is saved whether or not it became the selection.
                    db.feeds.createOrUpdate(defaultFeed)
                }
            }
        }

        private fun _setupSports(json: JSONObject, db: Data, scoreLinks: JSONArray?, webLinks: JSONArray?) {
            val linksDAO = db.links
            // Five flags, each stored as false when missing from the response.
            SettingsManager.setBoolean(Setting.Sports, json.optBoolean("hasSportsFeeds", false))
            SettingsManager.setBoolean(Setting.SportScore, json.optBoolean("hasSportsScoreLink", false))
            SettingsManager.setBoolean(Setting.SportWebsite, json.optBoolean("hasSportsWebSite", false))
            SettingsManager.setBoolean(Setting.SportScoreMultiple, json.optBoolean("hasMultipleSportsScoreLinks", false))
            SettingsManager.setBoolean(Setting.SportWebsiteMultiple, json.optBoolean("hasMultipleSportsWebSites", false))

            // Default Links object
            val defaultScoreLink = json.optJSONObject("defaultSportsScoreLink")
            if (defaultScoreLink != null) {
                var link =
                    Link.fromJson(
                        defaultScoreLink,
                        getOrFetch(
                            Organization::class.java,
                            cachedOrgs,
                            defaultScoreLink.optInt("orgID"),
                            db
                        )
                    )
                if (link != null) {
                    // Same rule as the social feeds: the default link becomes the selection and
                    // the only recent only when no selection exists yet.
                    if (!SettingsManager.exists(Setting.SportScoreSelected)) {
                        SettingsManager.setInteger(Setting.SportScoreSelected, link.id)
                        SettingsManager.setIntegerList(Setting.SportScoreRecent, PLUtil.newArrayList(link.id))
                    }
                    // The link row is saved whether or not it became the selection.
                    linksDAO.createOrUpdate(link)
                }
            }
            // The full score link list is stored only when the response reports several links and
            // the list fetched before the transaction came back. Only then is the SPORTSCORE links
            // time updated.
            if (json.optBoolean("hasMultipleSportsScoreLinks")) {
                if (scoreLinks != null) {
                    var i = 0
                    val c = scoreLinks.length()
                    while (i < c) {
                        val scoreLink = scoreLinks.optJSONObject(i)
                        val multiLink =
                            Link.fromJson(
                                scoreLink,
                                getOrFetch(
                                    Organization::class.java,
                                    cachedOrgs,
                                    scoreLink.optInt("orgID"),
                                    db
                                )
                            )
                        if (multiLink != null) {
                            linksDAO.createOrUpdate(multiLink)
                        }
                        i++
                    }
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "SPORTSCORE")
                }
            }
            val defaultWebLink = json.optJSONObject("defaultSportsWebSite")
            if (defaultWebLink != null) {
                val link =
                    Link.fromJson(
                        defaultWebLink,
                        getOrFetch(
                            Organization::class.java,
                            cachedOrgs,
                            defaultWebLink.optInt("orgID"),
                            db
                        )
                    )
                if (link != null) {
                    if (!SettingsManager.exists(Setting.SportWebsiteSelected)) {
                        SettingsManager.setInteger(Setting.SportWebsiteSelected, link.id)
                        SettingsManager.setIntegerList(Setting.SportWebsiteRecent, PLUtil.newArrayList(link.id))
                    }
                    linksDAO.createOrUpdate(link)
                }
            }
            // Website links follow the same pattern and update the SPORTWEBSITE links time.
            if (json.optBoolean("hasMultipleSportsWebSites")) {
                if (webLinks != null) {
                    var i = 0
                    val c = webLinks.length()
                    while (i < c) {
                        val webSite = webLinks.optJSONObject(i)
                        val multiLink =
                            Link.fromJson(
                                webSite,
                                getOrFetch(
                                    Organization::class.java,
                                    cachedOrgs,
                                    webSite.optInt("orgID"),
                                    db
                                )
                            )
                        if (multiLink != null) {
                            linksDAO.createOrUpdate(multiLink)
                        }
                        i++
                    }
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "SPORTWEBSITE")
                }
            }
        }

        private fun _setupCalendars(json: JSONObject, db: Data) {
            val calsDAO = db.calendars
            if (calsDAO != null) {
                // The suffixes separate the calendar settings from the cafeteria menu settings.
                val suffixes = arrayOf("", "_CAFETERIA")
                var i = 0
                val c = suffixes.size
                while (i < c) {
                    val suffix = suffixes[i]
                    // Flags are read with the suffix appended, for example hasNativeCals and then
                    // hasNativeCals_CAFETERIA.
                    SettingsManager.setBooleanV(Setting.NativeCalendarsV, suffix, json.optBoolean("hasNativeCals" + suffix, false))
                    SettingsManager.setBooleanV(Setting.WebCalendarsV, suffix, json.optBoolean("hasWebCals" + suffix, false))
                    SettingsManager.setBooleanV(Setting.WebCalendarsMultipleV, suffix, json.optBoolean("hasMultipleWebCals" + suffix, false))
                    // With no stored default view, the value comes from defaultCalendarView.
                    // Anything other than NATIVE, including a missing value, means the web view.
                    if (!SettingsManager.existsV(Setting.CalendarDefaultViewNativeV, suffix)) {
                        val isNative = json.optString("defaultCalendarView" + suffix, "WEB") == "NATIVE"
                        SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, suffix, isNative)
                    } else {
                        val useNative = SettingsManager.getBooleanV(Setting.CalendarDefaultViewNativeV, suffix, false)
                        // A stored choice is replaced only when its view is no longer offered. &&
                        // binds tighter than ||, so this reads as (native and no native calendars)
                        // or (web and no web calendars). For example, a stored native choice with
                        // hasNativeCals false falls back to the server default.
                        if (useNative && !json.optBoolean("hasNativeCals" + suffix) || !useNative && !json.optBoolean("hasWebCals" + suffix)) {
                            val isNative = json.optString("defaultCalendarView" + suffix, "WEB") == "NATIVE"
                            SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, suffix, isNative)
                        }
                    }
                    // The default web calendar is saved on every refresh, even when another
                    // calendar is already selected for this suffix.
                    val defaultWebCalJson = json.optJSONObject("defaultWebCalendar" + suffix)
                    if (defaultWebCalJson != null) {
                        val defaultWebCal =
                            Cal.fromJSON(defaultWebCalJson, getOrFetch(Organization::class.java, cachedOrgs, defaultWebCalJson.optInt("organizationID"), db))
                        if (defaultWebCal != null) {
                            // Select the default calendar if none is selected yet
                            calsDAO!!.createOrUpdate(defaultWebCal)
                            if (!SettingsManager.existsV(Setting.CalendarsWebSelectedV, suffix)) {
                                SettingsManager.setIntegerV(Setting.CalendarsWebSelectedV, suffix, defaultWebCal.id)
                                SettingsManager.addRecentIntegerV(Setting.WebRecentV, suffix, defaultWebCal.id)
                            }
                        }
                    }
                    // Every calendar listed for this suffix is inserted or updated and passed to
                    // PLUtil.selectCalendar.
                    val cals = json.optJSONArray("calendars$suffix")
                    if (cals != null) {
                        var j = 0
                        val len = cals.length()
                        while (j < len) {
                            val cal = cals.optJSONObject(j)
                            val calObj =
                                Cal.fromJSON(cal, getOrFetch(Organization::class.java, cachedOrgs, cal.optInt("organizationID"), db))
                            if (calObj != null) {
                                calObj.insertOrUpdate(calsDAO)
                                PLUtil.selectCalendar(calObj)
                            }
                            j++
                        }
                    }
                    i++
                }
            }
        }

        private fun _setupMenus(json: JSONObject, db: Data) {
            val menuDAO = db.cafeteriaMenus
            // The stored selection only grows: every menu in the response is added and none is
            // removed.
            val selectedMenus = SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected)
            if (menuDAO != null) {
                val menus = json.optJSONArray("cafeteriaMenus")
                if (menus != null) {
                    var i = 0
                    val c = menus.length()
                    while (i < c) {
                        val menu = menus.optJSONObject(i)
                        if (menu != null) {
                            // Menus are parsed with a null organization, unlike the other sources
                            // here.
                            val obj = CafeteriaMenu.fromJSON(menu, null)
                            menuDAO.createOrUpdate(obj)
                            selectedMenus.add(obj.id)
                        }
                        i++
                    }
                }
            }
            // Written back even when the DAO or the array is missing, in which case the set is
            // unchanged.
            SettingsManager.setIntegerSet(Setting.CafeteriaMenusSelected, selectedMenus)
        }

        private fun _setupMedia(json: JSONObject, db: Data) {
            val mediaSourcesJSON = json.optJSONArray("mediaSources")
            if (mediaSourcesJSON != null) {
                val mediaDAO = db.mediaSources
                // Unlike menus, the selection is written back only when the mediaSources array is
                // present.
                val selectedMediaSources = SettingsManager.getIntegerSet(Setting.MediaSourcesSelected)
                // Update all the media sources and select all of the items.
                var i = 0
                val c = mediaSourcesJSON.length()
                while (i < c) {
                    val ms = mediaSourcesJSON.optJSONObject(i)
                    val orgID = ms.optInt("organizationID")
                    val mediaSourceObj =
                        MediaSource.fromJSON(ms, getOrFetch(Organization::class.java, cachedOrgs, orgID, db))
                    if (mediaSourceObj != null) {
                        selectedMediaSources.add(mediaSourceObj.id)
                        mediaDAO!!.createOrUpdate(mediaSourceObj)
                    }
                    i++
                }
                SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, selectedMediaSources)
            }
        }

        private fun _initTopStories(json: JSONObject, db: Data) {
            val topStoryEntriesArray = json.optJSONArray("latestNewsFeedEntries")
            if (topStoryEntriesArray != null) {
                val articleDAO = db.articles
                // Entry ids are kept in response order and replace the previous marquee list.
                val marqueeEntryIDs = arrayListOf<Int>()

                var i = 0
                val c = topStoryEntriesArray.length()
                while (i < c) {
                    val entryJSON = topStoryEntriesArray.optJSONObject(i)
                    val article =
                        Article.fromJSON(
                            entryJSON,
                            getOrFetch(Feed::class.java, cachedFeeds, entryJSON.optInt("feedID"), db)
                        )
                    articleDAO.createOrUpdate(article)
                    marqueeEntryIDs.add(entryJSON.optInt("feedEntryID"))
                    i++
                }
                // The TOP_STORIES time is updated only when the response has
                // latestNewsFeedEntries.
                SettingsManager.setIntegerList(Setting.MarqueeEntryIDs, marqueeEntryIDs)
                PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.TOP_STORIES)
                Log.d("StreamFragment ======>>> ", "_initTopStories timeUpdated called =====>>")
            }
            val customTopStoryFeeds = json.optJSONArray("topStoryFeeds")
            // True only when topStoryFeeds is present and not empty.
            val hasCustomFeeds = customTopStoryFeeds != null && customTopStoryFeeds.length() > 0
            SettingsManager.setBoolean(Setting.CustomTopStoryFeeds, hasCustomFeeds)
            // The stop-sync broadcast is sent on every call, with or without entries, and only to
            // this app's package.
            val i = Intent("BROADCAST_STOP_STORY_SYNC")
            i.setPackage(PLApplication.getContext().packageName)
            sendBroadcast(i)
        }

        private fun _initFeeds(json: JSONObject, db: Data) {
            val feedsArray = json.optJSONArray("feeds")
            val customFeedsArray = json.optJSONArray("topStoryFeeds")
            if (feedsArray != null) {
                // Selected feed sets keyed by mash id: 1 holds NewsSelected, 2 SportsSelected and
                // 3 SuperSelected.
                val selectedFeeds = SparseArray<MutableSet<Int>>()
                selectedFeeds.put(1, SettingsManager.getIntegerSet(Setting.NewsSelected))
                selectedFeeds.put(2, SettingsManager.getIntegerSet(Setting.SportsSelected))
                selectedFeeds.put(3, SettingsManager.getIntegerSet(Setting.SuperSelected))

                val feedsDAO = db.feeds
                var i = 0
                val c = feedsArray.length()
                while (i < c) {
                    val feedJSON = feedsArray.optJSONObject(i)
                    val feed =
                        Feed.fromJSON(
                            feedJSON,
                            getOrFetch(Organization::class.java, cachedOrgs, feedJSON.optInt("organizationID"), db)
                        )
                    if (feed != null) {
                        // Each feed joins the selected set for its mash id, so every feed in the
                        // response ends up selected and earlier selections stay.
                        selectedFeeds[feed.getMashID()].add(feed.id)
                        feedsDAO.createOrUpdate(feed)
                        cachedFeeds.put(feed.id, feed)  //A save cache for feed
                    }
                    i++
                }


                // Custom top story feeds are saved and cached for _initTopStories but are not
                // added to any selected set. They are read only when a feeds array is present as
                // well.
                if (customFeedsArray != null) {
                    var i = 0
                    val c = customFeedsArray.length()
                    while (i < c) {
                        val feedJSON = customFeedsArray.optJSONObject(i)
                        val feed =
                            Feed.fromJSON(
                                feedJSON,
                                getOrFetch(Organization::class.java, cachedOrgs, feedJSON.optInt("organizationID"), db)
                            )
                        if (feed != null) {
                            feedsDAO.createOrUpdate(feed)
                            cachedFeeds.put(feed.id, feed)
                        }
                        i++
                    }
                }
                // Update the setting.
                SettingsManager.setIntegerSet(Setting.NewsSelected, selectedFeeds[1])
                SettingsManager.setIntegerSet(Setting.SportsSelected, selectedFeeds[2])
                SettingsManager.setIntegerSet(Setting.SuperSelected, selectedFeeds[3])
                // The stream sync broadcast and the home-API flag are sent and set only when the
                // response carries a feeds array.
                val intent = Intent("BROADCAST_ACTIVITY_STREAM_SYNC")
                intent.setPackage(PLApplication.getContext().packageName)
                sendBroadcast(intent)
                PLUtil.setIsHomeApiCalled(true)
            }
        }

        private fun _initLoginOrg(loginOrgID: Int, db: Data, orgs: JSONArray?) {
            SettingsManager.setInteger(Setting.LoginOrganization, loginOrgID)
            // refreshHomeScreen sets AlertTriggersNeedUpdating right before calling this. The flag
            // is cleared, anonymous triggers are deleted, then re-added for the login org when
            // public info is on and the id is not -1.
            if (SettingsManager.getBoolean(Setting.AlertTriggersNeedUpdating, false)) {
                SettingsManager.setBoolean(Setting.AlertTriggersNeedUpdating, false)
                Api.AlertTriggersDeleteAnonymous(VolleyListener.stringNoop)
                if (PLUtil.isPublicInfoEnabled() && loginOrgID != -1) {
                    Api.AlertTriggersPutAnonymous(PLUtil.newHashSet(loginOrgID), true, VolleyListener.stringNoop)
                }
            }

            // Simulate the selection of the login org if there is public info enabled.
            if (PLUtil.isPublicInfoEnabled()) {
                SettingsManager.setIntegerSet(Setting.InboxFollowing, PLUtil.newHashSet(loginOrgID))
                SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, PLUtil.newHashSet(loginOrgID))
                SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, PLUtil.newHashSet(loginOrgID))
            }

            // Ensure that the Login Organization exists on the device.
            if (db.organizations.queryForId(loginOrgID) == null) {
                var loginOrg: Organization?
                val loginOrgJSON: JSONObject? = orgs?.optJSONObject(0)
                if (loginOrgJSON != null) {
                    loginOrg = Organization(loginOrgJSON)
                    db.organizations.createIfNotExists(loginOrg)
                }

            }
        }

        private fun _saveAccountInfo(json: JSONObject) {
            // Without accountInfo, CanConfigureAlerts is set to false rather than kept.
            val account = json.optJSONObject("accountInfo")
            if (account != null) {
                Account.saveAccount(account)
                SettingsManager.setBoolean(Setting.CanConfigureAlerts, account.optBoolean("canConfigureAlerts", false))
            } else {
                SettingsManager.setBoolean(Setting.CanConfigureAlerts, false)
            }
        }

        /**
         * Downloads the custom button icons that are neither bundled nor cached yet.
         *
         * @param root Response from the home screen api.
         */
        private fun _downloadCustomButtonImages(root: JSONObject) {
            val btns = root.optJSONArray("buttons")
            val imageLoaders: Queue<VolleyFuture<File>> =
                LinkedBlockingQueue()
            if (btns != null) {
                var i = 0
                val c = btns.length()
                while (i < c) {
                    // 1. Download images that were not downloaded.
                    val btn = btns.optJSONObject(i)
                    if (btn != null) {
                        val type = btn.optString("type")
                        var imageId = btn.optString("imageID", "")
                        imageId = if (imageId.isEmpty()) type.lowercase() else imageId.lowercase()
                        val drawableResID = PLUtil.getDrawableResourceID("ic_$imageId") // it check if there is a any drawableId For usage
                        if (drawableResID == 0) {
                            val imageUrl = btn.optString(
                                "imageUrl"
                            )
                            if (PLUtil.validateString(imageUrl)) {
                                val customImageId =
                                    btn.optString("imageID").lowercase()
                                val customDrawableResID = PLUtil.getDrawableResourceID("${customImageId}_${PLUtil.getEncodedUrl(imageUrl)}")
                                if (customDrawableResID == 0) {
                                    val cachedFile =
                                        PLUtil.getCachedFile(imageUrl)
                                    if (!cachedFile.exists() || cachedFile.exists() && cachedFile.length() == 0L) {
                                        val future = VolleyFuture<File>()
                                        NetworkUtil.download(imageUrl, future, true)
                                        imageLoaders.offer(future)
                                    }
                                }
                            }
                        }
                    }
                    i++
                }
            }

            // 2. Ensure that all downloads complete.
            var imageLoader = imageLoaders.poll()
            while (imageLoader != null) {
                imageLoader.orNull
                imageLoader = imageLoaders.poll()
            }
        }

        /**
         * Refreshes the home screen response.
         */
        @Throws(HttpUnauthorizedException::class)
        fun refreshHomeScreen(): Boolean {
            // Tries HomeScreenInfoGet, then again with an explicit GET. It returns false when both
            // answers are null, and no setting is touched in that case.
            var response = Api.HomeScreenInfoGet(VolleyFuture()).getOrNull()
            if (response == null) {
                response = Api.HomeScreenInfoGet(net.dorrilin.common.PLUtil.HttpMethod.GET, VolleyFuture()).getOrNull()
                if (response == null) {
                    return false
                }
            }
            val res = response
            // Server answers arrive through the UI thread, which may itself wait on the database,
            // so they are fetched before the transaction.
            _cleanupRecents()
            // Each list is fetched only when the response flag that _setupSports checks is true.
            val scoreLinks = if (res.optBoolean("hasMultipleSportsScoreLinks")) Api.LinksGet("SPORTSCORE", VolleyFuture()).getOrNull() else null
            val webLinks = if (res.optBoolean("hasMultipleSportsWebSites")) Api.LinksGet("SPORTWEBSITE", VolleyFuture()).getOrNull() else null
            // Organizations are fetched only when no login org is stored and the response's
            // loginOrgID is not in the database, the same case in which _initLoginOrg needs them.
            val loginOrgs = if (!SettingsManager.exists(Setting.LoginOrganization) && DatabaseUtil.queryForId(Organization::class.java, res.optInt("loginOrgID")) == null)
                Api.OrganizationsGet(true, VolleyFuture()).getOrNull() else null

            DatabaseUtil.executeTransactionBlock { db ->
                val isLoggedIn = PLUtil.isLoggedIn()
                // First login means logged in, public info on, and RequestedHomeInfoAfterLoggingIn
                // not yet set. That flag is set at the end of this block, so this is true on one
                // refresh only.
                val isFirstLogin = isLoggedIn && PLUtil.isPublicInfoEnabled() && !SettingsManager.exists(Setting.RequestedHomeInfoAfterLoggingIn)
                val beRedirectedToSourceSelection = SettingsManager.getBoolean(Setting.ReturnSelectedSources, false)
                _saveAccountInfo(res)
                val myOrgIDs = SettingsManager.getIntegerSet(Setting.MyOrgs)
                val orgID = res.optInt("loginOrgID")
                // _initLoginOrg runs only while no login org is stored, so the alert trigger
                // update happens once per stored login org.
                if (!SettingsManager.exists(Setting.LoginOrganization)) {
                    SettingsManager.setBoolean(Setting.AlertTriggersNeedUpdating, true)
                    _initLoginOrg(orgID, db, loginOrgs)
                }
                // The flyer and marketplace sets default to just the login org when they have
                // never been set.
                if (!SettingsManager.exists(Setting.FlyerOrgIDs)) {
                    SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, PLUtil.newHashSet(orgID))
                }
                if (!SettingsManager.exists(Setting.MarketplaceOrgIDs)) {
                    SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, PLUtil.newHashSet(orgID))
                }

                // After logging in for the first time after logging in, automatically select all organizations as the default for following orgs.
                if (isFirstLogin && !beRedirectedToSourceSelection) {
                    // Skipped when ReturnSelectedSources is set. It is reset to false near the end
                    // of the block, so it affects only this refresh.
                    val followingOrgIDs = SettingsManager.getIntegerSet(Setting.InboxFollowing)
                    followingOrgIDs.addAll(myOrgIDs)
                    SettingsManager.setIntegerSet(Setting.InboxFollowing, followingOrgIDs)
                    Api.AlertTriggersPutAnonymous(myOrgIDs, true, VolleyListener.stringNoop)
                    val flyerOrgIDs = SettingsManager.getIntegerSet(Setting.FlyerOrgIDs)
                    flyerOrgIDs.addAll(myOrgIDs)
                    SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, flyerOrgIDs)
                    val marketplaceOrgIDs =
                        SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs)
                    marketplaceOrgIDs.addAll(myOrgIDs)
                    SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, marketplaceOrgIDs)
                }
                // _initFeeds must run before _initTopStories, which looks up feeds in the
                // cachedFeeds that _initFeeds fills.
                _initFeeds(res, db)
                _initTopStories(res, db)
                _setupSocialMedia(res, "Facebook", db)
                _setupSocialMedia(res, "Twitter", db)
                _setupSocialMedia(res, "YouTube", db)
                _setupSports(res, db, scoreLinks, webLinks)
                _setupCalendars(res, db)
                _setupMenus(res, db)
                _setupMedia(res, db)
                // Missing values fall back to the defaults passed to the opt calls. For example,
                // tipLineDefaultAnonymous and tipLineShowOrgSelection default to true and the
                // other tip line flags to false.
                SettingsManager.setBoolean(Setting.SuperBio, res.optBoolean("superHasBio", false))
                SettingsManager.setBoolean(Setting.Super, res.optBoolean("superHasFeeds", false))

                if (res.has("tipLineCategories")) {
                    SettingsManager.setStringList(
                        Setting.TipCategories,
                        PLUtil.stringListFromJSONArray(res.optJSONArray("tipLineCategories"))
                    )
                }
                // Protected source types, as strings
                val protectedSources = res.optJSONArray("protectedSourceTypes")
                // A missing protectedSourceTypes deletes the stored list, while a missing
                // tipLineCategories keeps the old one.
                if (protectedSources != null) {
                    SettingsManager.setStringList(Setting.ProtectedSourceTypes, PLUtil.stringListFromJSONArray(protectedSources))
                } else {
                    SettingsManager.delete(Setting.ProtectedSourceTypes)
                }
                SettingsManager.setJsonArray(Setting.ValidPhoneLengths, res.optJSONArray("phoneLengths"))
                SettingsManager.setString(Setting.Timezone, res.optString("timezoneName"))
                SettingsManager.setBoolean(Setting.TipLineShow911Alert, res.optBoolean("tipLineShow911Alert", false))
                SettingsManager.setString(Setting.TipLineAlertText, res.optString("tipLineAlertText", ""))
                SettingsManager.setString(Setting.TipLinePlaceholder, res.optString("tipLinePlaceholder", ""))
                SettingsManager.setBoolean(Setting.TipLineDefaultAnonymous, res.optBoolean("tipLineDefaultAnonymous", true))
                SettingsManager.setBoolean(Setting.TipLineForceIdentity, res.optBoolean("tipLineForceIdentity", false))
                SettingsManager.setBoolean(Setting.TipLineShowOrgSelection, res.optBoolean("tipLineShowOrgSelection", true))
                val eventLabels = res.optJSONObject("calendarEventLabels")
                if (eventLabels != null) {
                    SettingsManager.setString(Setting.CalendarEventLabelsAccounts, eventLabels.optString("accounts", "Accounts"))
                    SettingsManager.setString(Setting.CalendarEventLabelsDocuments, eventLabels.optString("documents", "Documents"))
                }
                SettingsManager.setJsonArray(Setting.CalendarTracks, res.optJSONArray("calendarTracks"))
                SettingsManager.setBoolean(Setting.MyEventsEnabled, res.optBoolean("myEventsEnabled", false))
                SettingsManager.setBoolean(Setting.GroupEventsByTime, res.optBoolean("groupEventsByTime", false))
                SettingsManager.setInteger(Setting.SingleBusinessTypeID, res.optInt("singleBusinessTypeID", 0))
                SettingsManager.setJsonObject(Setting.DirectoryInfo, res.optJSONObject("directoryInfo"))
                SettingsManager.setString(Setting.LastHomeInfoRequestDateTime, res.optString("lastRequestDateTime", ""))
                // HOME_SCREEN is stamped inside the transaction, together with the data it
                // describes.
                PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN)

                // If this is the first time after logging in to a public info org set specified flag for later calls to not resend this.
                if (isFirstLogin) {
                    // Clears the FEED_ENTRY_IDS update times for the mash names of ids 1 and 2,
                    // once per login.
                    for (mashName in listOf(PLUtil.MashName(1), PLUtil.MashName(2))) {
                        PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, mashName)
                    }
                    SettingsManager.setBoolean(Setting.RequestedHomeInfoAfterLoggingIn, true)
                }
                SettingsManager.setBoolean(Setting.ReturnSelectedSources, false)
                SettingsManager.setString(Setting.MarketplaceSource, res.optString("marketplaceSource", ""))
                null
            }
            return true
        }

        override fun doInBackground(vararg params: Any?): Any? {
            // Refreshes only when a network is available and the home screen is stale. Otherwise
            // it serves the cache.
            val refresh = PLUtil.isNetworkOn() && PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN)
            return if (refresh) {
                try {
                    if (!refreshHomeScreen()) {
                        return null
                    }
                    // After a successful refresh, buttons come from home_screen.json when that
                    // file exists in app storage, otherwise the result is null.
                    val fileList: List<String> = PLUtil.newArrayList(*fileList())

                    if (fileList.contains("home_screen.json")) {
                        return getButtonsFromCache()
                    } else {
                        return null
                    }
                } catch (ex: HttpUnauthorizedException) {
                    ex.printStackTrace()
                    // This string result is the signal that onPostExecute turns into the invalid
                    // credentials dialog.
                    return "Logged Out"
                }
            } else {
                // Without a refresh, cached buttons are published as progress only when the list
                // is empty, and the result is null.
                if (buttons.size == 0) {
                    publishProgress(getButtonsFromCache())
                }
                null
            }
        }

        /**
         * Reads the home screen buttons from the cached home screen response.
         *
         * @return The buttons, or null if the cached response can't be read
         */
        fun getButtonsFromCache(): List<HomeScreenButton.ButtonInfo>? {
            val buttons = ArrayList<HomeScreenButton.ButtonInfo>()
            var json: String
            try {
                // A missing or unreadable file returns null, and so does text that is not a JSON
                // object.
                json = PLUtil.inputStreamToString(openFileInput("home_screen.json"))
            } catch (e: IOException) {
                return null
            }
            val root: JSONObject
            try {
                root  = JSONObject(json)
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
            val list = root.optJSONArray("buttons")
            var i = 0
            val c = list.length()
            while (i < c) {
                val button = list.optJSONObject(i)
                val id = button.optInt("id", 0)
                val type = button.optString("type")
                // The REACH url is stored even when activityClasses has no entry for REACH.
                if ("REACH" == type) {
                    val reachUrl = button.optString("url")
                    if (PLUtil.validateString(reachUrl)) {
                        PLUtil.setReachDomainUrl(reachUrl)
                    }
                }

                if (activityClasses.containsKey(type)) {
                    val info = HomeScreenButton.ButtonInfo()
                    info.mLabel = button.optString("title")
                    var imageId = button.optString("imageID", "")
                    // The icon name is ic_ plus imageID or, if imageID is empty, the type,
                    // lowercased. For example, type NEWS with no imageID looks up ic_news.
                    imageId = if (imageId.isEmpty()) type.lowercase() else imageId.lowercase()
                    info.mIcon =
                        PLUtil.getDrawableResourceID("ic_$imageId")
                    info.mTarget = activityClasses[type]
                    info.mExtras = Bundle()
                    info.mExtras.putString("title", info.mLabel)
                    info.mExtras.putString("type", type)
                    // A missing, empty or non-numeric badgeCount counts as 0.
                    info.mExtras.putInt("badgeCount", button.optInt("badgeCount"))
                    if ("LOGIN" == type) {
                        info.mExtras.putBoolean("fromHomeScreen", true)
                    }
                    // An id of 0 is treated as no id and left out of the extras.
                    if (id != 0) {
                        info.mExtras.putInt("id", id)
                    }
                    // Without a bundled icon, fall back to the custom icon of the button.
                    if (info.mIcon == 0) {
                        val imageUrl = button.optString("imageUrl")
                        if (PLUtil.validateString(imageUrl)) {
                            val customImageId = button.optString("imageID").lowercase()
                            val customDrawableResID = PLUtil.getDrawableResourceID("${customImageId}_${PLUtil.getEncodedUrl(imageUrl)}")
                            // A bundled resource named imageid_ plus the encoded url is used
                            // first. Otherwise an existing cached file becomes mCustomIcon and
                            // mIcon is set to null. With neither, the icon stays 0.
                            if (customDrawableResID != 0) {
                                info.mExtras.putString("imageUrl", imageUrl)
                                info.mCustomIcon = null
                                info.mIcon = customDrawableResID
                            } else {
                                val imageFile = PLUtil.getCachedFile(imageUrl)
                                if (imageFile.exists()) {
                                    info.mExtras.putString("imageUrl", imageUrl)
                                    info.mCustomIcon = imageFile
                                    info.mIcon = null
                                }
                            }
                        }
                    }
                    if ("MYACCOUNT" == type || "ACCOUNT" == type) {
                        val accountID = button.optInt("accountID", 0)
                        DatabaseUtil.executeSelectQuery("SELECT profilePicUrl FROM Account WHERE _id = $accountID")
                        var imageUrl: String?
                        try {
                            // getString throws when imageUrl is missing, and the catch turns that
                            // into a null profile picture.
                            imageUrl = button.getString("imageUrl")
                            info.mProfilePicUrl = null
                            if (PLUtil.validateString(imageUrl)) {
                                info.mProfilePicUrl = imageUrl
                            }
                        } catch (ex: Exception) {
                            info.mProfilePicUrl = null
                            PLLog.debug("JSON Exception", "Unable to get image URL from JSON")
                        }
                        // Account buttons always get ic_account, which replaces any icon found
                        // above.
                        info.mIcon = resources.getIdentifier("ic_account", "drawable", packageName)
                        info.mExtras.putInt("accountID", accountID)
                        // For example, accountID 42 gives the url /m/accounts/42/, and a missing
                        // accountID gives /m/accounts/0/.
                        val accountURL = String.format("/m/accounts/%1\$s/", button.optInt("accountID", 0))
                        info.mExtras.putString("url", accountURL)
                    } else if ("REACH" == type) {
                        info.mExtras.putString("url", button.optString("url"))
                        info.mExtras.putString("imageUrl", button.optString("imageUrl"))
                        // Sets both the activity field and the global reach flag.
                        isReachEnabled = true
                        PLUtil.setReachEnabled(true)
                    } else if ("CUSTOM" == type) {
                        info.mExtras.putString("url", button.optString("url"))
                        if (button.has("externalApp")) {
                            val externalApp = button.optString("externalApp")
                            info.mExtras.putString("externalApp", externalApp)
                        }
                    } else if ("LOGIN" == type) {
                        info.mExtras.putString("title", info.mLabel)
                        info.mExtras.putBoolean("fromHome", true)
                    } else if (TYPE_BASED_INTENTS.contains(type)) {
                        info.mExtras.putString("type", type)
                        if ("CAFETERIA" == type) {
                            info.mExtras.putString("calendarCategory", "_CAFETERIA")
                        }
                    }
                    // Saves the title for each button type, the same setting LogoutReceiver
                    // deletes for each source type.
                    SettingsManager.setStringV(Setting.ButtonTitleV, type, info.mLabel)
                    if (button.has("mashID")) {
                        val mashID = button.optInt("mashID")
                        info.mExtras.putInt("mashID", mashID)
                    }
                    if (button.has("extraID")) {
                        info.mExtras.putInt("extraID", button.optInt("extraID"))
                    }
                    // Buttons go into a local list that hides the activity field of the same name.
                    // Callers decide whether to copy it over.
                    buttons.add(info)
                }
                i += 1
            }
            return buttons
        }

        /**
         * Collects the buttons that belong to an account.
         *
         * @param buttons The buttons to check.
         */
        private fun loadProfilePics(buttons: List<HomeScreenButton.ButtonInfo>) {
            val accountButtons = ArrayList<HomeScreenButton.ButtonInfo>()
            for (button in buttons) {
                if (button.mExtras.getInt("accountID", -1) != -1) {
                    accountButtons.add(button)
                }
            }
        }

        override fun onProgressUpdate(vararg buttons: List<HomeScreenButton.ButtonInfo>?) {
            // Runs on the main thread. A null list leaves the current buttons in place.
            val newButtons = buttons[0]
            if (newButtons != null) {
                this@BottomBarActivity.buttons.clear()
                this@BottomBarActivity.buttons.addAll(newButtons)
            }
        }

        override fun onPreExecute() {
            invalidateOptionsMenu()
        }

        override fun onPostExecute(retval: Any?) {
            // Clearing the field first makes homeScreenLoading false, so onResume can start a new
            // load.
            loadHomeInfoTask = null
            invalidateOptionsMenu()
            if (retval is String) {
                PLUtil.getAlertDialogBuilder(thisActivity)
                    .setMessage(getString(R.string.Login_credentials_no_longer_valid))
                    .setPositiveButton(R.string.ok, null)
                    .show()
            } else {
                // Results that are neither a string nor a list of buttons come out of typeSafeCast
                // as null. The failure toast is shown only if the home screen is still stale.
                val buttons = PLUtil.typeSafeCast(retval as List<*>?, HomeScreenButton.ButtonInfo::class.java, net.dorrilin.common.PLUtil.TypeCheck.FIRST)
                if (buttons == null) {
                    if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN)) {
                        Toast.makeText(
                            thisActivity,
                            getString(R.string.unable_to_retrieve, getString(R.string.home_screen_info)),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                if (buttons != null) {
                    this@BottomBarActivity.buttons.clear()
                    this@BottomBarActivity.buttons.addAll(buttons)
                    loadProfilePics(buttons)
                }
                // The setup wizard check runs after every load that didn't end in the credentials
                // dialog, except in the parent app.
                if (!PLUtil.isParentApp()) {
                    tryShowSetupWizard()
                }
            }
        }
    }

    inner class ChangeDistrictReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != null && intent.action.equals("BROADCAST_CHANGE_DISTRICT", ignoreCase = true)) {
                // Inner class, so it can pass this activity to PLUtil.changeDistrict.
                PLUtil.changeDistrict(thisActivity)
            }
        }
    }

    inner class LanguageReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != null && intent.action.equals("PL_LOCALE_UPDATED", ignoreCase = true)) {
            }
        }
    }



}
