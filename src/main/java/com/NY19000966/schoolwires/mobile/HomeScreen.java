/*
 * Runs the app's home screen. It fetches a home-screen configuration from the server, stores its
 * feeds, calendars, links, menus, media sources and settings in the database and SettingsManager,
 * then builds paged grids of buttons from a cached button file, with an optional top-stories
 * marquee on the first page. LoadHomeInfoTask does the fetch and parses the buttons, then loads
 * ads and starts LoadMarquee, which decides whether the marquee shows and fills it through
 * populateMarquee. HomeScreenAdapter slices the shared buttons list into ViewPager pages and hands
 * the marquee view back to the activity. Receivers registered in onCreate and removed in onDestroy
 * handle login, logout, account, news, reach and connectivity broadcasts by clearing cached state
 * or redrawing views.
 */
package com.NY19000966.schoolwires.mobile;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.ActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.viewpagerindicator.PageIndicator;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.HttpUnauthorizedException;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLInfo;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.CafeteriaMenu;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.Link;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.permission.PermissionListener;
import net.dorrilin.common.permission.TedPermission;
import net.dorrilin.common.reach.ReachUtils;
import net.dorrilin.common.util.FontUtil;
import net.dorrilin.common.util.Function;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.ToastUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.Marquee;
import net.dorrilin.common.widget.MarqueeItemViewHolder;
import net.dorrilin.widget.HomeScreenButton;
import net.dorrilin.widget.MashEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreen extends PLActivity implements View.OnClickListener, Marquee.Delegate, ReachUtils.IBadgeCount, ReachUtils.IRefreshHomeScreen
{
    /**
     * Button types whose "type" extra is written again in getButtonsFromCache. For "CAFETERIA"
     * that branch also adds the "_CAFETERIA" calendar category, which onClick later reads to pick
     * the calendar view.
     */
    private static final Set TYPE_BASED_INTENTS = PLUtil.newHashSet(new String[]{ "FACEBOOK", "TWITTER", "YOUTUBE", "RESOURCES", "CALENDAR", "CAFETERIA" });

    /**
     * Login-organization types for which tryShowSetupWizard may open the setup wizard; a login org
     * of any other type never triggers it.
     */
    private static final Set<String> setupWizardOrgTypes = new HashSet<String>(){{
        add("DISTRICT");
        add("HIGH");
        add("MIDDLE");
        add("ELEMENTARY");
    }};

    /**
     * Maps a server button type to the activity its button opens, and getButtonsFromCache drops
     * buttons whose type is not a key here. Several types share a class, so the target activity
     * has to tell them apart by the "type" extra. "CAFETERIA" reuses Calendar with a calendar
     * category.
     */
    private static HashMap<String, Class> activityClasses = new HashMap<String, Class>() {{
        put("NEWS", NewsMash.class);
        put("SPORTS", Sports.class);
        put("CALENDAR", Calendar.class);
        put("CALENDARTRACKS", CalendarTracks.class);
        put("CAFETERIA", Calendar.class);
        put("NOTIFICATIONS", InboxActivity.class);
        put("TIPLINE", TipLine.class);
        put("SERVICEREQUEST", TipLine.class);
        put("SUPERCORNER", SuperCorner.class);
        put("MAYORCORNER", SuperCorner.class);
        put("PRINCIPALCORNER", SuperCorner.class);
        put("YOUTUBE", SocialMedia.class);
        put("FACEBOOK", SocialMedia.class);
        put("TWITTER", SocialMedia.class);
        put("DIRECTORY", Directory.class);
        put("BUSINESSES", BusinessTypes.class);
        put("SETTINGS", Settings.class);
        put("MYACCOUNT", AccountInfo.class);
        put("ACCOUNT", AccountInfo.class);
        put("LOGIN", Login.class);
        put("CUSTOM", CustomLink.class);
        put("RESOURCES", Resources.class);
        put("MEDIA", Media.class);
        put("ORGFINDER", SchoolFinder.class);
        put("STREAM", CommunityStream.class);
        put("FLYERS", Flyers.class);
        put("MARKETPLACE", Marketplace.class);
        put("MENUS", CafeteriaMenus.class);
        put("REACH", ReachParentActivity.class);
    }};

    /**
     * Pixel size of a button icon, read once when the class loads; AccountChangedReceiver decodes
     * new profile pictures to this size.
     */
    private static int iconSize = (int) PLApplication.getContext().getResources().getDimension(R.dimen.hs_button_icon_size);
    /**
     * Ad frequency for the top-stories location. It is set when ads load, reset to 0 when they
     * fail, and passed to the marquee along with the ads.
     */
    private int adFrequency;
    private BroadcastReceiver accountChangedReceiver = new HomeScreen.AccountChangedReceiver();
    private List<Advertisement> ads;
    /**
     * Background tasks are kept in fields so homeScreenLoading can test them and onDestroy or a
     * new load can cancel them. Both the home-info and marquee tasks set their field back to null
     * in onPostExecute.
     */
    private AsyncTask loadHomeInfoTask;
    private AsyncTask loadMarqueeTask;
    /**
     * Class name of the last activity started through startActivityForResult; onActivityResult
     * uses it to decide on the share popup.
     */
    private String currentModuleClass;
    private TextView loadingText;
    private BroadcastReceiver changeDistrictReceiver = new ChangeDistrictReceiver();
    private ViewSwitcher viewSwitcher;
    private TextView noInternet;
    private BroadcastReceiver connectionUpdateReceiver = new ConnectionUpdateReceiver();
    private ViewPager pager;
    private PageIndicator pageIndicator;
    private HomeScreenAdapter homeScreenAdapter;
    /**
     * IDs of marquee articles with an image load in progress. LoadMarqueeImage removes its ID in a
     * finally block, so the ID leaves even when the load fails.
     */
    private Set<Integer> loadingImages = new HashSet<>();
    private BroadcastReceiver loginReceiver = new LoginReceiver();
    private BroadcastReceiver logoutReceiver = new LogoutReceiver();
    private ActionProvider shareProvider;
    private Intent shareIntent;
    private LoadMarqueeImage loadMarqueeImageTask;
    private HomeScreen.ProfilePicLoader profilePicLoaderTask;
    /**
     * marqueeWantsLoad is set by LoadMarquee when the marquee should show and cleared by
     * populateMarquee, which also sets marqueeIsLoaded. instantiateItem reads the pair to
     * repopulate page 0 when the marquee task finished before that page existed.
     */
    private boolean marqueeIsLoaded = false;
    private Marquee marquee;
    /**
     * Articles currently in the marquee, in display order. marqueeClicked indexes into it, and
     * LoadMarquee compares its IDs with new entry IDs so it can skip unchanged updates.
     */
    private List<Article> topStories = new ArrayList<>();
    private boolean marqueeWantsLoad = false;
    /**
     * Last selected pager page, kept only to detect a move off page 0 for analytics.
     */
    private int previousPage = 0;
    /**
     * Account ID mapped to the icon view of that account's button. It is filled as pages are
     * built, so profile-picture broadcasts can update the icon in place.
     */
    private SparseArray<ImageView> profilePicImageViewMap = new SparseArray<>();
    /**
     * Whether page 0 carries the marquee. LoadMarquee writes it and the adapter receives it on
     * each setData.
     */
    private boolean showMarquee = false;
    private BroadcastReceiver updateMarqueeReceiver = new UpdateMarqueeItems();
    private HomeScreen.ReachReceiver reachReceiver = new HomeScreen.ReachReceiver();
    /**
     * Set when the cached button file contains a "REACH" button; onPause then asks ReachUtils to
     * refresh the badge count.
     */
    private boolean isReachEnabled = false;

    /**
     * Buttons parsed from the cached home-screen file. An empty list makes onResume reload and
     * makes LoadHomeInfoTask publish cached buttons early.
     */
    private List<HomeScreenButton.ButtonInfo> buttons = new ArrayList<>();

    /**
     * True while the home-info or marquee task runs. During that time onResume skips reloads and
     * onCreateOptionsMenu leaves the menu empty.
     */
    public boolean homeScreenLoading()
    {
        return PLUtil.asyncTaskIsRunning(this.loadHomeInfoTask) || PLUtil.asyncTaskIsRunning(this.loadMarqueeTask);
    }

    /**
     * Empties the grid and hides the page indicator, then clears the home-screen update time. The
     * resource now counts as stale, so the next onResume, finding no buttons, loads it again.
     */
    public void clearHomeScreen()
    {
        ((View) this.pageIndicator).setVisibility(View.GONE);
        this.buttons.clear();
        this.homeScreenAdapter.clear();
        PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN);
    }

    /**
     * Loads articles for the given IDs from the database and sorts them by Article's own ordering,
     * which can differ from the order of ids. Returns null when PLUtil.validateCollection rejects
     * the ID list or the query yields null.
     */
    private List<Article> getMarqueeItems(List<Integer> ids)
    {
        List<Article> marqueeItems = null;
        if (PLUtil.validateCollection(ids))
        {
            marqueeItems = DatabaseUtil.queryByIntegerIDs(Article.class, ids);
            if (marqueeItems != null)
            {
                Collections.sort(marqueeItems);
            }
        }
        return marqueeItems;
    }

    /**
     * Turns the saved marquee entry IDs into sorted articles; LoadMarqueeImage uses it to reload
     * the stories after clearing a broken image URL.
     */
    private List<Article> getMarqueeItemsFromSetting()
    {
        return getMarqueeItems(SettingsManager.getIntegerList(Setting.MarqueeEntryIDs));
    }

    /**
     * Reads a "launchActivity" extra from the current intent. Only the value "Resources" is acted
     * on: Resources opens with the org, orgID and parentID extras copied over, and both IDs
     * default to 0 when absent. Runs from onCreate and, after setIntent, from onNewIntent.
     */
    private void launchActivityFromIntent()
    {
        String launchActivity = this.getIntent().getStringExtra("launchActivity");
        if (launchActivity != null)
        {
            if (launchActivity.equals("Resources"))
            {
                Intent intent = getIntent();
                Organization org = (Organization)intent.getSerializableExtra("org");
                int orgID = intent.getIntExtra("orgID", 0);
                int parentID = intent.getIntExtra("parentID", 0);

                PLLog.debug("Launching Resources for org " + orgID);

                Intent resourcesIntent = new Intent(this, Resources.class);
                resourcesIntent.putExtra("org", org);
                resourcesIntent.putExtra("orgID", orgID);
                resourcesIntent.putExtra("parentID", parentID);
                startActivity(resourcesIntent);
            }
            else
            {
                PLLog.debug("!!! Unimplemented use of launchActivity");
            }
        }
    }

    @Override
    public void marqueeClicked(Marquee clickedMarquee)
    {
        PLUtil.analyticsTrackEvent(this, "View top stories");
        if(clickedMarquee.isShowingAd())
        {
            Advertisement displayedAd = clickedMarquee.getDisplayedAd();
            this.startActivity(Advertisement.viewDetailIntent(this, displayedAd));
        }
        else
        {
            Article article = this.topStories.get(clickedMarquee.getDisplayedTopStoryIndex());
            Intent intent = new Intent(this, ArticleViewPager.class);
            intent.putExtra("mashID", 1);
            intent.putExtra("entryID", article.getId());
            intent.putExtra("title", this.getString(R.string.top_stories));
            intent.putExtra("orgThumbnailUrl", article.getFeed().getOrganization().getThumbnail());
            intent.putIntegerArrayListExtra("topStories", PLUtil.map(this.topStories, new Function<Article, Integer>()
            {
                @Override
                public Integer apply(Article x)
                {
                    // A null article maps to a null entry instead of being skipped, so list
                    // positions still match topStories indexes.
                    return x == null ? null : Integer.valueOf(x.getId());
                }
            }));

            this.startActivity(intent);
        }
    }

    /**
     * Reloads the marquee when news selections change. It cancels a running marquee task and
     * clears the top-stories update time, so the new LoadMarquee treats the cache as stale and
     * fetches from the server. The ads already held are reused.
     */
    private class UpdateMarqueeItems extends BroadcastReceiver
    {
        private UpdateMarqueeItems()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction() != null && intent.getAction().equalsIgnoreCase("BROADCAST_NEWS_CHANGED"))
            {
                PLLog.debug(HomeScreen.this, "News items changed");
                if(PLUtil.asyncTaskIsRunning(loadMarqueeTask))
                {
                    PLLog.debug(HomeScreen.this, "Cancelling load marquee task");
                    loadMarqueeTask.cancel(true);
                }

                PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.TOP_STORIES);
                loadMarqueeTask = new HomeScreen.LoadMarquee();
                PLUtil.executeSerialAsyncTask(loadMarqueeTask);
            }

        }
    }

    /**
     * Updates an account button's icon when that account's profile picture changes. Change key 2
     * brings an image file in the "img" extra, which is decoded to iconSize; change key 3 restores
     * the default account drawable. A broadcast without an account ID changes nothing, and neither
     * does an account with no button on a built page.
     */
    protected class AccountChangedReceiver extends BroadcastReceiver
    {
        protected AccountChangedReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction() != null && intent.getAction().equalsIgnoreCase("BROADCAST_ACCOUNT_CHANGED"))
            {
                int changeKey = intent.getIntExtra("changeKey", -1);
                int accountID = intent.getIntExtra("accountID", -1);
                if(accountID != -1)
                {
                    if(changeKey == 2)
                    {
                        File imageFile = (File)intent.getSerializableExtra("img");
                        if(imageFile != null && imageFile.exists())
                        {
                            ImageView profilePicView = profilePicImageViewMap.get(accountID);
                            if(profilePicView != null)
                            {
                                profilePicView.setImageBitmap(PLUtil.decodeFile(imageFile, iconSize));
                            }
                        }
                    }
                    else if(changeKey == 3)
                    {
                        ImageView profilePicView = profilePicImageViewMap.get(accountID);
                        if(profilePicView != null)
                        {
                            profilePicView.setImageDrawable(PLUtil.getDrawable(R.drawable.ic_account_new));
                        }
                    }
                }

            }
        }
    }

    /**
     * Background value for a marquee item, derived by MashEntry from the article ID.
     */
    private int marqueeDefaultBackground(Integer articleID)
    {
        return MashEntry.backgroundColorForIndex(articleID);
    }


    /**
     * Shows the share popup on return from the inbox or account module, but only if it has never
     * been shown and the stored launch count is at least 3. It relies on startActivityForResult
     * having recorded the module's class name.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        PLLog.debug("** Returning from module: " + this.currentModuleClass);
        if(!SettingsManager.getBoolean(Setting.SharePopupShown, false))
        {
            if(SettingsManager.getInteger(Setting.SharePopupLaunchCount, 0) >= 3)
            {
                if(InboxActivity.class.getName().equals(this.currentModuleClass) || AccountInfo.class.getName().equals(this.currentModuleClass))
                {
                    this.showSharePopup();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes a button tap using the ButtonInfo stored as the view's tag. "REACH" opens
     * ReachParentActivity at a URL that ReachUtils builds from the button's url extra. A "CUSTOM"
     * button with an "externalApp" extra launches that app. Every other button starts its mapped
     * activity with request code 100.
     */
    public void onClick(View view)
    {
        HomeScreenButton.ButtonInfo info = (HomeScreenButton.ButtonInfo)view.getTag();
        if("REACH".equals(info.mExtras.getString("type")))
        {
            Intent reachIntent = new Intent(this, ReachParentActivity.class);
            reachIntent.putExtra("title", info.mLabel);
            reachIntent.putExtra("url", String.valueOf(ReachUtils.getTwoWayCommsWebUrl(info.mExtras.getString("url"))));
            this.startActivity(reachIntent);
        }
        else if(!"CUSTOM".equals(info.mExtras.getString("type")) || !info.mExtras.containsKey("externalApp"))
        {
            Intent targetIntent = new Intent(this, info.mTarget);
            // Calendar-type buttons open CalendarPDF unless the stored default view for the
            // button's calendar category is native. The category is "" for CALENDAR, which has no
            // such extra, and "_CAFETERIA" for CAFETERIA.
            if(info.mTarget == Calendar.class && !SettingsManager.getBooleanV(Setting.CalendarDefaultViewNativeV, info.mExtras.getString("calendarCategory", ""), false))
            {
                targetIntent.setClass(this, CalendarPDF.class);
            }

            if("RESOURCES".equals(info.mExtras.getString("type")))
            {
                // Resources opens at the org stored in LastResourcesOrgID, or 0 if none. These
                // extras are written into the button's own bundle, so they stay on the ButtonInfo
                // for later taps.
                Integer lastOrgID = SettingsManager.getInteger(Setting.LastResourcesOrgID, 0);
                info.mExtras.putInt("orgID", lastOrgID);
                info.mExtras.putInt("parentID", 0);
            }

            targetIntent.putExtras(info.mExtras);
            String type = info.mExtras.getString("type");
            // The org finder's launch waits for the location permission result instead of starting
            // at once.
            if("ORGFINDER".equals(info.mExtras.getString("type"))) {
               callTedLocationPermission(targetIntent);
            }
            else
            {
                this.startActivityForResult(targetIntent,100);
            }

            // The analytics label is the type itself, except for CUSTOM and DIRECTORY, which
            // append the button ID. A CUSTOM button with id 42 logs "CUSTOM_42", and one without
            // an id logs "CUSTOM_0".
            PLUtil.analyticsTrackEvent(this, "Button press", !"CUSTOM".equals(type) && !"DIRECTORY".equals(type)?type:type + "_" + info.mExtras.getInt("id"));
        }
        else
        {
            ExternalApp.launch(info.mExtras.getString("externalApp"), this);
        }
    }

    /**
     * Requests fine and coarse location through TedPermission, with a rationale dialog first and a
     * denied message after refusal. On grant it shows a toast and starts the target on the main
     * thread through this class's startActivityForResult, so the module is recorded. On denial
     * nothing is launched.
     */
    public void callTedLocationPermission(final Intent targetIntent)
    {
        PermissionListener permissionListener= new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                PLLog.debug("LocationUpdate","onPermissionGranted is called");
                PLUtil.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(HomeScreen.this, R.string.Getting_User_Location);
                        startActivityForResult(targetIntent, 100);
                    }
                });

            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                PLLog.debug("LocationUpdate","onPermissionDenied is called");
            }
        };


        TedPermission.create()
                .setPermissionListener(permissionListener)
                /**
                 * Real-time permission reminder by pop-up window
                 */
                .setRationaleTitle(getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_TITLE_GENERIC))
                .setRationaleMessage(getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_MESSAGE_LOCATIONSERVICE))
                .setRationaleConfirmText(getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_POSITIVEBUTTON_GENERIC))
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .setDeniedMessage(getResources().getString(R.string.PERMISSION_DENIED_PROMPT_MESSAGE_LOCATIONSERVICE))
                .check();
    }

    /**
     * Builds the pager and its indicator, registers receivers and handles any launch extra.
     * Loading itself waits for onResume, which starts it because buttons is still empty.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = this.getActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        // With no organizations in the database, every stored update time is cleared, so all
        // resources count as stale and are fetched again.
        if(DatabaseUtil.getOrgCount() == 0L)
        {
            PLUtil.clearUpdatedTimes();
        }

        this.setContentView(R.layout.home_screen);
        this.noInternet = this.findViewById(R.id.no_internet);
        this.viewSwitcher = this.findViewById(R.id.switcher);
        this.pager = this.findViewById(R.id.pager);
        this.pageIndicator = (PageIndicator)this.findViewById(R.id.vpi);
        this.loadingText = this.findViewById(R.id.loadingText);
        // Keeps up to five pages on each side of the current one alive, so they are not rebuilt
        // while swiping.
        this.pager.setOffscreenPageLimit(5);
        this.noInternet.setTypeface(FontUtil.actionbarTitleFont());
        this.homeScreenAdapter = new HomeScreen.HomeScreenAdapter();
        this.pager.setAdapter(this.homeScreenAdapter);
        this.pager.setVisibility(View.VISIBLE);
        this.pageIndicator.setViewPager(this.pager);
        // The indicator takes over the pager's page-change listener, so page selections reach the
        // adapter through it.
        this.pageIndicator.setOnPageChangeListener(this.homeScreenAdapter);
        // The app's broadcasts are sent with sendBroadcast, so these receivers go through PLUtil.
        // The connectivity receiver is registered on the activity, so onDestroy must unregister
        // each one the same way.
        PLUtil.registerReceiver(this.updateMarqueeReceiver, "BROADCAST_NEWS_CHANGED");
        PLUtil.registerReceiver(this.changeDistrictReceiver, "BROADCAST_CHANGE_DISTRICT");
        PLUtil.registerReceiver(this.logoutReceiver, "BROADCAST_LOG_OUT");
        PLUtil.registerReceiver(this.loginReceiver, "BROADCAST_LOG_IN");
        PLUtil.registerReceiver(this.accountChangedReceiver, "BROADCAST_ACCOUNT_CHANGED");
        PLUtil.registerReceiver(this.reachReceiver, "BROADCAST_COMMUNITY_REACH_UPDATED");
        this.registerReceiver(this.connectionUpdateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // Any "launchActivity" extra is handled after setup, opening the requested module on top
        // of this screen.
        this.launchActivityFromIntent();
        ReachUtils.setBadgeCount(this);
    }

    /**
     * Inflates the menu only while no load task runs. The tasks call invalidateOptionsMenu when
     * they start and end, so the menu appears once loading stops. The share item gets the action
     * provider when the menu has that item.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        if(!this.homeScreenLoading())
        {
            this.getMenuInflater().inflate(R.menu.home_screen, menu);
            MenuItem shareItem = menu.findItem(R.id.menu_share);
            if(shareItem != null)
            {
                MenuItemCompat.setActionProvider(shareItem, this.shareProvider);
            }

        }

        return true;
    }

    /**
     * Cancels pending organization and ad callbacks using the keys they were registered with, then
     * cancels each background task. Every receiver is unregistered, the connectivity one through
     * the activity and the others through PLUtil.
     */
    protected void onDestroy()
    {
        Advertisement.cancelLoadAdvertisementsCallback("top_stories");
        Organization.cancelOrgLoadedCallback("HomeScreen");
        Organization.cancelOrgLoadedCallback("TryShowSetupWizard");
        if(PLUtil.asyncTaskIsRunning(this.loadHomeInfoTask))
        {
            this.loadHomeInfoTask.cancel(true);
        }

        if(this.profilePicLoaderTask != null)
        {
            this.profilePicLoaderTask.cancel(true);
        }

        if(this.loadMarqueeTask != null)
        {
            this.loadMarqueeTask.cancel(true);
        }

        if(this.loadMarqueeImageTask != null)
        {
            this.loadMarqueeImageTask.cancel(true);
        }

        this.unregisterReceiver(this.connectionUpdateReceiver);
        PLUtil.unregisterReceiver(this.updateMarqueeReceiver);
        PLUtil.unregisterReceiver(this.changeDistrictReceiver);
        PLUtil.unregisterReceiver(this.logoutReceiver);
        PLUtil.unregisterReceiver(this.loginReceiver);
        PLUtil.unregisterReceiver(this.accountChangedReceiver);
        PLUtil.unregisterReceiver(this.reachReceiver);
        super.onDestroy();
    }

    /**
     * setIntent comes first so launchActivityFromIntent reads the new intent's extras rather than
     * the original ones.
     */
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        this.setIntent(intent);
        this.launchActivityFromIntent();
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // Up navigation is consumed without doing anything.
            case android.R.id.home:
                return true;
            case R.id.menu_settings:
                Intent settingsIntent = new Intent(this, Settings.class);
                settingsIntent.putExtra("title", "Settings");
                this.startActivity(settingsIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Refreshes the reach badge count when leaving the screen, but only after a REACH button has
     * been parsed.
     */
    protected void onPause()
    {
        super.onPause();
        if(this.isReachEnabled)
        {
            ReachUtils.checkBadgeCount();
        }

    }

    /**
     * Starts a full reload when there are no buttons or the home-screen data is stale, as long as
     * nothing is already loading. Clearing topStories first means LoadMarquee has no current
     * stories to compare, so it always replaces them. The brand stamp image is set again on every
     * resume.
     */
    protected void onResume()
    {
        super.onResume();
        if((this.buttons.size() == 0 || PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN)) && !this.homeScreenLoading())
        {
            this.topStories.clear();
            this.loadHomeInfo();
        }

        ((ImageView)this.findViewById(R.id.pl_info)).setImageResource(PLUtil.getBrandstamp());
    }

    public void setBadgeCountToHomeScreen()
    {
        PLUtil.isLoggedIn().booleanValue();
    }

    /**
     * Starts this screen again with a fresh intent; how Android delivers it depends on the
     * activity's launch mode.
     */
    public void refreshHomeScreen()
    {
        this.startActivity(new Intent(this, HomeScreen.class));
    }

    /**
     * Sends the current buttons to the adapter again, which rebuilds every page so button badges
     * are redrawn.
     */
    private void updateHomeScreenIconBadges()
    {
        this.homeScreenAdapter.setData(this.buttons, this.showMarquee);
    }

    /**
     * Replaces any running home-info task with a new one, but executes it only after organizations
     * have loaded. The callback is keyed "HomeScreen" so onDestroy can cancel it.
     */
    private void loadHomeInfo()
    {
        if(PLUtil.asyncTaskIsRunning(this.loadHomeInfoTask))
        {
            this.loadHomeInfoTask.cancel(true);
        }

        this.loadHomeInfoTask = new HomeScreen.LoadHomeInfoTask();
        this.invalidateOptionsMenu();
        Organization.loadOrganizationsWithCompletion("HomeScreen", new Organization.OrganizationsLoadedCallback()
        {
            public void organizationsLoaded(List<Organization> orgs)
            {
                PLUtil.executeSerialAsyncTask(loadHomeInfoTask);
            }
        });
    }

    /**
     * Sets the title to the org name and shows the no-internet banner when the network is off;
     * ConnectionUpdateReceiver keeps the banner current afterwards.
     */
    protected void onStart()
    {
        super.onStart();
        this.setTitle(PLUtil.getOrgName());
        this.noInternet.setVisibility(PLUtil.isNetworkOn()?View.GONE:View.VISIBLE);
    }

    /**
     * Copies the ads and top stories into the marquee view, reusing the item view at each index
     * and creating items only when needed. Returns at once when the marquee page has not been
     * built yet, leaving the load flags untouched so instantiateItem can populate later.
     */
    public void populateMarquee()
    {
        PLLog.debug(this, "Populate Marquee. Null: " + (this.marquee == null ? "Yes" : "No"));
        if(this.marquee == null)
        {
            return;
        }
        this.marquee.setAds(this.ads, this.adFrequency);
        int index = 0;
        try
        {
            while(true)
            {
                if(index >= this.topStories.size())
                {
                    // Drops leftover items past the last story: with 5 items and 3 stories, 2
                    // items are removed starting at index 3. Flipping runs only when items remain.
                    this.marquee.removeItems(this.topStories.size(), this.marquee.getItemCount() - this.topStories.size());
                    if(this.marquee.getItemCount() == 0)
                    {
                        this.marquee.stopFlipping();
                    }
                    else
                    {
                        this.marquee.startFlipping();
                    }
                    break;
                }
                Article article = this.topStories.get(index);
                View item = this.marquee.getItem(index);
                MarqueeItemViewHolder holder;
                if(item == null)
                {
                    item = this.marquee.createMarqueeItem();
                    if(item == null)
                    {
                        // Leaves without setting the load flags, so a later page build can try
                        // again.
                        return;
                    }

                    this.marquee.addItem(item);
                }

                holder = (MarqueeItemViewHolder)item.getTag();
                Integer articleID = article.getId();
                holder.title.setText(article.getTitle());
                String imageURL = article.getImageURL();
                Feed feed = article.getFeed();
                if(feed == null)
                {
                    PLLog.error("********* Marquee Entry Feed " + article.getId() + " Is Null ***********");
                }
                else
                {
                    feed.getType();
                }

                // A story without a usable image URL stores null, leaving only its background
                // value.
                holder.backgroundColor = this.marqueeDefaultBackground(articleID);
                if(PLUtil.validateString(imageURL))
                {
                    holder.imageUrl = imageURL;
                }
                else
                {
                    holder.imageUrl = null;
                }
                ++index;
            }
        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
        }
        // Also reached after an IllegalStateException, so a partly filled marquee still counts as
        // loaded.
        this.marqueeWantsLoad = false;
        this.marqueeIsLoaded = true;
    }

    public void showParentlinkInfo(View view)
    {
        this.startActivity(new Intent(this, PLInfo.class));
    }

    /**
     * Rebuilds the pages when reach data changes, so the badge counts on the buttons are redrawn.
     */
    private class ReachReceiver extends BroadcastReceiver
    {
        private ReachReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction() != null && intent.getAction().equalsIgnoreCase("BROADCAST_COMMUNITY_REACH_UPDATED"))
            {
                HomeScreen.this.updateHomeScreenIconBadges();
            }

        }
    }

    /**
     * Waits 500 ms on the main thread, then offers to share the app through shareIntent. Deleting
     * the launch count and setting SharePopupShown make onActivityResult's checks fail on later
     * returns.
     */
    private void showSharePopup()
    {
        (new Handler(this.getMainLooper())).postDelayed(new Runnable()
        {
            public void run()
            {
                (new AlertDialog.Builder(HomeScreen.this)).setMessage(R.string.share_popup_text).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        HomeScreen.this.startActivity(Intent.createChooser(shareIntent, getString(R.string.Share_using)));
                    }
                }).setNegativeButton(R.string.no, null).show();
                SettingsManager.delete(Setting.SharePopupLaunchCount);
                SettingsManager.setBoolean(Setting.SharePopupShown, true);
            }
        }, 500L);
    }

    /**
     * Records the class name of every explicitly targeted activity before starting it, for
     * onActivityResult to read. Intents without a component leave the previous value in place.
     */
    public void startActivityForResult(Intent intent, int requestCode)
    {
        ComponentName component = intent.getComponent();
        if(component != null)
        {
            this.currentModuleClass = component.getClassName();
            PLLog.debug("** Launching Module: " + this.currentModuleClass);
        }

        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Once organizations load, opens the setup wizard only if there is more than one organization,
     * the login org is among them, its type is in setupWizardOrgTypes and the wizard has not been
     * shown. When the pager exists it waits for the first layout, so the wizard starts after the
     * home screen is laid out.
     */
    private void tryShowSetupWizard()
    {
        Organization.loadOrganizationsWithCompletion("TryShowSetupWizard", new Organization.OrganizationsLoadedCallback()
        {
            public void organizationsLoaded(List<Organization> orgs)
            {
                Integer loginOrgID = PLUtil.getLoginOrgID();
                // A failed org load shows no wizard.
                if(orgs == null)
                {
                    return;
                }

                Organization loginOrg = null;
                for(Organization org : orgs)
                {
                    if(org.getId().equals(loginOrgID))
                    {
                        loginOrg = org;
                        break;
                    }
                }

                if(orgs.size() > 1 && loginOrg != null)
                {
                    String type = loginOrg.getType();
                    PLLog.debug(HomeScreen.this, "Login Org: " + loginOrg.getId() + "; " + type);
                    if(setupWizardOrgTypes.contains(type))
                    {
                        boolean wizardShown = SettingsManager.getBoolean(Setting.SetupWizardShown, false);
                        PLLog.debug(HomeScreen.this, "Setup Wizard already shown.");
                        if(!wizardShown)
                        {
                            View pagerView = HomeScreen.this.findViewById(R.id.pager);
                            if(pagerView != null)
                            {
                                // Wait for the first layout pass before showing the wizard
                                final ViewTreeObserver observer = pagerView.getViewTreeObserver();
                                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                                {
                                    @Override
                                    public void onGlobalLayout()
                                    {
                                        observer.removeOnGlobalLayoutListener(this);
                                        HomeScreen.this.showSetupWizard();
                                    }
                                });
                                return;
                            }
                            PLLog.debug("ViewPager not found...");
                            HomeScreen.this.showSetupWizard();
                        }
                    }
                }
            }
        });
    }

    /**
     * The shown flag is saved before launching, so later checks skip the wizard even if it is
     * closed at once.
     */
    private void showSetupWizard()
    {
        SettingsManager.setBoolean(Setting.SetupWizardShown, true);
        this.startActivity(new Intent(this, SetupWizard.class));
    }

    public void setLoadingText(int resID)
    {
        this.setLoadingText(this.getString(resID));
    }

    /**
     * Posts the text change to the UI thread, so the background steps of LoadHomeInfoTask can
     * report progress directly.
     */
    public void setLoadingText(final CharSequence text)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                HomeScreen.this.loadingText.setText(text);
            }
        });
    }

    @Override
    protected String getAnalyticsViewTitle()
    {
        return "Home";
    }

    /**
     * Turns the flat button list into ViewPager pages of grids. When the marquee is shown, page 0
     * is the marquee page with one row of buttons and later pages continue the list from there.
     * The marquee page view is cached and reused until the data changes.
     */
    private class HomeScreenAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener
    {
        /**
         * Cached marquee page; notifyDataSetChanged resets it to null so new data builds a new
         * one.
         */
        ViewGroup marqueePage;
        private List<HomeScreenButton.ButtonInfo> mButtons = new ArrayList<>();
        private boolean mShowMarquee = false;
        /**
         * Buttons per grid page. instantiateItem overwrites it with 6 when there are six or fewer
         * buttons, and with the resource value otherwise.
         */
        private int itemsPerPage = getResources().getInteger(R.integer.items_per_page);

        public HomeScreenAdapter() {}

        public void setData(List<HomeScreenButton.ButtonInfo> buttonInfos, boolean showMarquee)
        {
            List<HomeScreenButton.ButtonInfo> buttons = new ArrayList();
            for(int i = 0; i < buttonInfos.size(); i++)
            {
                if(buttonInfos.get(i).mExtras.get("type").equals("CUSTOM"))
                {
                    Object url =  buttonInfos.get(i).mExtras.get("url");
                    if(!PLUtil.validateString(url.toString())||PLUtil.isHttpsUrl(url.toString()))
                    {
                        buttons.add(buttonInfos.get(i));
                    }
                }
                else
                {
                    buttons.add(buttonInfos.get(i));
                }
            }
            mButtons.clear();
            mButtons.addAll(buttons);
            this.mShowMarquee = showMarquee;
            this.notifyDataSetChanged();
        }

        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View)object);
        }

        /**
         * Page count from the fractional per-page resource. Without the marquee, 10 buttons at 9
         * per page give ceil(10/9) = 2 pages. With it, three buttons are counted as sitting on the
         * marquee page, giving ceil(7/9) + 1 = 2. With fewer than three buttons the remainder is
         * negative and ceil yields 0, so only the marquee page remains.
         */
        public int getCount()
        {
            int pageCount = 0;

            if (!PLUtil.validateCollection(mButtons))
            {
                return pageCount;
            }
            TypedValue outValue = new TypedValue();
            getResources().getValue(R.dimen.items_per_page_dec, outValue, true);
            float itemsPerPageFloat = outValue.getFloat();
            if (!this.mShowMarquee)
            {
                pageCount = (int)Math.ceil(mButtons.size() / itemsPerPageFloat);
            }
            else
            {
                pageCount = (int)Math.ceil((mButtons.size() - 3) / itemsPerPageFloat) + 1;
            }

            return pageCount;
        }

        /**
         * Builds one page. Six or fewer buttons use 2 columns and 6 per page; more buttons use 3
         * columns and the resource count. The marquee page takes the first row, buttons 0 up to
         * the column count, and other pages take a slice shifted back by an offset when the
         * marquee shows. Account buttons register their icon view, and short pages after page 0
         * are padded with invisible buttons.
         */
        public Object instantiateItem(ViewGroup container, int position)
        {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());

            boolean isMarqueePosition = position == 0 && this.mShowMarquee;
            ViewGroup page = (ViewGroup)inflater.inflate(isMarqueePosition?R.layout.home_screen_page_marquee:R.layout.home_screen_page, container, false);
            GridLayout buttonGrid = page.findViewById(R.id.buttons);
            int columns;
            int startIndex;
            int endIndex;
            boolean isNewMarqueePage;

            if(mButtons.size() <= 6)
            {
                columns = 2;
                this.itemsPerPage = 6;
            }
            else
            {
                columns = 3;
                this.itemsPerPage = getResources().getInteger(R.integer.items_per_page);
            }

            buttonGrid.setColumnCount(columns);

            PLLog.debug(HomeScreen.this, "Creating page " + position + ". Columns: " + columns + ". Items per page: " + this.itemsPerPage + ".");
            if(isMarqueePosition)
            {
                if(this.marqueePage != null)
                {
                    PLLog.debug(HomeScreen.this, "Using existing marquee page.");
                    PLLog.debug(HomeScreen.this, "Marquee is visible: " + (this.marqueePage.getVisibility() == View.VISIBLE ? "Yes" : "No"));
                    container.addView(this.marqueePage);
                    return this.marqueePage;
                }

                PLLog.debug(HomeScreen.this, "Creating marquee page.");
                this.marqueePage = page;
                marquee = page.findViewById(R.id.marquee);
                marquee.setVisibility(View.VISIBLE);
                marquee.setDelegate(HomeScreen.this);
                PLLog.debug(HomeScreen.this, "Marquee page has buttons 0 through " + columns + ".");
                // The marquee page holds a single row of buttons below the marquee
                startIndex = 0;
                endIndex = columns;
                isNewMarqueePage = true;
            }
            else
            {
                buttonGrid.setRowCount(getResources().getInteger(R.integer.row_count));
                if (this.mShowMarquee)
                {
                    int addend;

                    if (mButtons.size() <= 6)
                    {
                        addend = 4;
                    }
                    else
                    {
                        addend = getResources().getInteger(R.integer.marquee_position);
                    }
                    // Shifts the slice back so it continues after the marquee page's buttons. With
                    // 5 buttons, 2 columns and an offset of 4, page 1 starts at 6 - 4 = 2, right
                    // after buttons 0 and 1 on the marquee page, and ends at 5 because 6 + 2 > 5.
                    startIndex = (this.itemsPerPage * position) - (addend);
                    endIndex = ((this.itemsPerPage + startIndex) > mButtons.size()) ? mButtons.size() : startIndex + getResources().getInteger(R.integer.items_per_page);
                }
                else
                {
                    // Plain paging: with 5 buttons and 6 per page, page 0 covers indexes 0 up to
                    // 5.
                    startIndex = position * this.itemsPerPage;
                    endIndex = ((this.itemsPerPage + startIndex) > mButtons.size()) ? mButtons.size() : startIndex + this.itemsPerPage;
                }
                PLLog.debug(HomeScreen.this, "Page " + position + " has buttons " + startIndex + " through " + endIndex + ".");
                isNewMarqueePage = false;
            }
            List<HomeScreenButton.ButtonInfo> subList = mButtons.subList(startIndex, endIndex);
            // Integer.MIN_VALUE is GridLayout's undefined index, so each button goes into the next
            // free cell, centered and with weight 1.
            GridLayout.Spec rowAndColumnSpec = GridLayout.spec(Integer.MIN_VALUE, GridLayout.CENTER, 1);
            for (HomeScreenButton.ButtonInfo buttonInfo : subList)
            {
                HomeScreenButton button = (HomeScreenButton)inflater.inflate(R.layout.home_screen_button, container, false);
                if (button == null)
                {
                    continue;
                }
                button.setButtonInfo(buttonInfo, HomeScreen.this);
                if (buttonInfo.mExtras.getInt("accountID", -1) != -1)
                {
                    HomeScreen.this.profilePicImageViewMap.put(buttonInfo.mExtras.getInt("accountID"), button.getIcon());
                }
                button.setOnClickListener(HomeScreen.this);
                button.setVisibility(View.VISIBLE);
                buttonGrid.addView(button, new GridLayout.LayoutParams(rowAndColumnSpec, rowAndColumnSpec));
            }
            // Padding keeps cells sized like a full page: page 1 holding 3 buttons at 6 per page
            // gets 3 invisible buttons.
            if ((subList.size() < this.itemsPerPage) && (position != 0))
            {
                for (int i = subList.size(); i < this.itemsPerPage; i++)
                {
                    HomeScreenButton button = (HomeScreenButton)inflater.inflate(R.layout.home_screen_button, buttonGrid, false);
                    if (button != null)
                    {
                        button.setVisibility(View.INVISIBLE);
                        buttonGrid.addView(button, new GridLayout.LayoutParams(rowAndColumnSpec, rowAndColumnSpec));
                    }
                }
            }
            // A fresh marquee page fills itself at once. Any other page at position 0 repopulates
            // only when the marquee is wanted, is not yet loaded and its task has finished;
            // populateMarquee returns at once if no marquee view exists.
            if (isNewMarqueePage)
            {
                PLLog.debug(HomeScreen.this, "Populating new marquee page.");
                HomeScreen.this.populateMarquee();
            }
            else
            {
                PLLog.debug(HomeScreen.this, "Page " + position + ". Marquee wants load: " + (HomeScreen.this.marqueeWantsLoad ? "Yes" : "No") + ". Marquee is loaded: " + (HomeScreen.this.marqueeIsLoaded ? "Yes" : "No"));
                if (position == 0 && HomeScreen.this.marqueeWantsLoad && !HomeScreen.this.marqueeIsLoaded)
                {
                    PLLog.debug(HomeScreen.this, "Marquee task " + (HomeScreen.this.loadMarqueeTask == null ? "is" : "is not") + " null.");
                    if (HomeScreen.this.loadMarqueeTask != null)
                    {
                        PLLog.debug(HomeScreen.this, "Marquee task " + (HomeScreen.this.loadMarqueeTask.getStatus() != AsyncTask.Status.FINISHED ? "is not" : "is") + " finished.");
                        if (HomeScreen.this.loadMarqueeTask.getStatus() == AsyncTask.Status.FINISHED)
                        {
                            PLLog.debug(HomeScreen.this, "Page 0, marquee wants load, but is not yet loaded. Load marquee task is finished. Re-populating marquee.");
                            HomeScreen.this.populateMarquee();
                        }
                    }
                }
            }
            container.addView(page);
            return page;
        }

        /**
         * Pages are their own keys, because instantiateItem returns the page view.
         */
        public boolean isViewFromObject(View view, Object object)
        {
            return view.equals(object);
        }

        /**
         * Dropping the cached marquee page here makes the next build of page 0 inflate a fresh one
         * for the new data.
         */
        public void notifyDataSetChanged()
        {
            PLLog.debug(HomeScreen.this, "PageAdapter notifyDataSetChanged");
            this.marqueePage = null;
            super.notifyDataSetChanged();
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            if(previousPage == 0 && position != 0)
            {
                PLUtil.analyticsTrackEvent(HomeScreen.this, "Scroll off first page");
            }

            previousPage = position;
        }

        public void clear()
        {
            this.mButtons.clear();
            this.notifyDataSetChanged();
        }

        /**
         * POSITION_NONE makes the pager destroy and rebuild every page on each
         * notifyDataSetChanged, so setData redraws all buttons.
         */
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }
    }

    /**
     * On logout, removes the cached button file, account ID, token, web cache, reach settings,
     * permissions and stored button titles. It clears update times so inbox, alert triggers, home
     * screen and top stories reload, and drops cached ads. Then it either keeps an emptied home
     * screen or replaces this screen with Login.
     */
    private class LogoutReceiver extends BroadcastReceiver
    {
        private LogoutReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction() != null && intent.getAction().equalsIgnoreCase("BROADCAST_LOG_OUT"))
            {
                HomeScreen.this.deleteFile(Api.HOME_SCREEN_FILE);
                PLUtil.setMyAccountID(0);
                SettingsManager.delete(Setting.AuthToken);
                PLUtil.clearWebViewCache();
                SettingsManager.delete(Setting.ReachBadgeCount);
                SettingsManager.delete(Setting.ReachDomainUrl);
                PLUtil.deletePermissions();
                for(SourceSelection.SourceType sourceType : SourceSelection.SourceType.values())
                {
                    SettingsManager.deleteV(Setting.ButtonTitleV,sourceType.name());

                }

                PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
                PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.ALERT_TRIGGERS);
                PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN);
                PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.TOP_STORIES);
                Advertisement.removeCachedAds();
                // Deletes inbox messages that are not anonymous and clears the logged-in tables in
                // one transaction, so anonymous messages survive logout.
                DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>()
                {
                    public Object databaseTransaction(Data data) throws SQLException
                    {
                        DeleteBuilder<InboxMessage, Integer> inboxMessageDeleteBuilder = data.getInboxMessages().deleteBuilder();
                        Where<InboxMessage, Integer> inboxMessageWhere = inboxMessageDeleteBuilder.where();
                        inboxMessageWhere.eq("anonymous", false);
                        inboxMessageDeleteBuilder.delete();
                        data.clearLoggedInTables();
                        return null;
                    }
                });
                // The push-token logout call runs off the main thread through PLUtil.execute.
                PLUtil.execute(new Runnable()
                {
                    public void run()
                    {
                        Api.GcmTokenLogout();
                    }
                });
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(HomeScreen.this);
                notificationManager.cancelAll();
                // With public info on and login not forced, the screen is cleared and stays open,
                // and the next onResume finds no buttons and reloads. Otherwise Login opens in a
                // cleared task with its back button hidden, and this activity finishes.
                if(PLUtil.isPublicInfoEnabled() && !PLUtil.isLoginForced())
                {
                    clearHomeScreen();
                }
                else
                {
                    Intent loginIntent = new Intent(HomeScreen.this, Login.class);
                    loginIntent.putExtra("hideBack", true);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(loginIntent);
                    finish();
                }

            }
        }
    }

    /**
     * On login, discards the cached button file, cached ads and the alert-trigger and home-screen
     * update times, and empties the grid so the next onResume loads fresh data. Parents and
     * students are then sent to Settings with a message asking them to set up alerts.
     */
    private class LoginReceiver extends BroadcastReceiver
    {
        private LoginReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction() != null && intent.getAction().equalsIgnoreCase("BROADCAST_LOG_IN"))
            {
                PLLog.debug("** HomeScreen.LoginReceiver");
                PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.ALERT_TRIGGERS);
                PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN);
                Advertisement.removeCachedAds();
                HomeScreen.this.deleteFile(Api.HOME_SCREEN_FILE);
                HomeScreen.this.clearHomeScreen();
                if(PLUtil.userIsParentOrStudent())
                {
                    Intent settingsIntent = new Intent(HomeScreen.this, Settings.class);
                    settingsIntent.putExtra("title", "Settings");
                    settingsIntent.putExtra("alertMessage", HomeScreen.this.getString(R.string.post_login_setup_alerts));
                    HomeScreen.this.startActivity(settingsIntent);
                }

            }
        }
    }

    /**
     * Downloads the home-screen configuration, stores it and parses buttons from the cached button
     * file. The result is a button list, null when nothing was loaded, or the string "Logged Out"
     * after an unauthorized response, and onPostExecute tells these apart. Progress carries cached
     * buttons for an immediate display.
     */
    private class LoadHomeInfoTask extends AsyncTask<Object, List<HomeScreenButton.ButtonInfo>, Object>
    {
        /**
         * Per-run caches of database rows, so feeds, calendars and links that share an
         * organization or feed need only one query for it.
         */
        private SparseArray<Organization> cachedOrgs;
        private SparseArray<Feed> cachedFeeds;

        private LoadHomeInfoTask()
        {
            this.cachedOrgs = new SparseArray();
            this.cachedFeeds = new SparseArray();
        }

        /**
         * Returns the organization from the cache, or loads it and caches it. A missing row is
         * cached as null, which SparseArray.get cannot tell from absent, so it is queried again
         * next time.
         */
        private Organization getOrganization(int orgID, Data data) throws SQLException
        {
            Organization org = this.cachedOrgs.get(orgID);
            if(org == null)
            {
                org = data.getOrCreateDao(Organization.class).queryForId(orgID);
                this.cachedOrgs.put(orgID, org);
            }

            return org;
        }

        private Feed getFeed(int feedID, Data data) throws SQLException
        {
            Feed feed = this.cachedFeeds.get(feedID);
            if(feed == null)
            {
                feed = data.getOrCreateDao(Feed.class).queryForId(feedID);
                this.cachedFeeds.put(feedID, feed);
            }

            return feed;
        }

        /**
         * Removes recently used IDs the server no longer accepts. Recent social feeds go in one
         * validity request, recent web calendars of both categories in a second and recent sports
         * links in a third. Each list is then pruned against its shared valid set, and its
         * selection is dropped if invalid. A failed request leaves its lists unchanged, and empty
         * lists send no request.
         */
        private void _cleanupRecents()
        {
            HomeScreen.this.setLoadingText(R.string.homescreen_loading_cleanup);
            LinkedList feedIDs = new LinkedList();
            LinkedList facebookRecent = PLUtil.newLinkedList(SettingsManager.getIntegerList(Setting.FacebookRecent));
            LinkedList twitterRecent = PLUtil.newLinkedList(SettingsManager.getIntegerList(Setting.TwitterRecent));
            LinkedList youTubeRecent = PLUtil.newLinkedList(SettingsManager.getIntegerList(Setting.YouTubeRecent));
            feedIDs.addAll(facebookRecent);
            feedIDs.addAll(twitterRecent);
            feedIDs.addAll(youTubeRecent);
            if(!feedIDs.isEmpty())
            {
                JSONArray validFeedIDs = Api.FeedsGetValidity(feedIDs, new VolleyFuture<>()).getOrNull();
                if(validFeedIDs != null)
                {
                    SettingsManager.setIntegerList(Setting.FacebookRecent, this.pruneInvalidIDs(validFeedIDs, facebookRecent, Setting.FacebookSelected));
                    SettingsManager.setIntegerList(Setting.TwitterRecent, this.pruneInvalidIDs(validFeedIDs, twitterRecent, Setting.TwitterSelected));
                    SettingsManager.setIntegerList(Setting.YouTubeRecent, this.pruneInvalidIDs(validFeedIDs, youTubeRecent, Setting.YouTubeSelected));
                }
            }

            // Web calendars are stored per category, "" and "_CAFETERIA", the same variants
            // _setupCalendars writes.
            LinkedList webRecent = PLUtil.newLinkedList(SettingsManager.getIntegerListV(Setting.WebRecentV,""));
            LinkedList cafeteriaWebRecent = PLUtil.newLinkedList(SettingsManager.getIntegerListV(Setting.WebRecentV, "_CAFETERIA"));
            LinkedList calendarIDs = new LinkedList();
            calendarIDs.addAll(webRecent);
            calendarIDs.addAll(cafeteriaWebRecent);
            if(!calendarIDs.isEmpty())
            {
                JSONArray validCalendarIDs = Api.CalendarsGetValidity(calendarIDs, new VolleyFuture<>()).getOrNull();
                if(validCalendarIDs != null)
                {
                    SettingsManager.setIntegerListV(Setting.WebRecentV,"",this.pruneInvalidIDs(validCalendarIDs, webRecent, Setting.CalendarsWebSelectedV, ""));
                    SettingsManager.setIntegerListV(Setting.WebRecentV,"_CAFETERIA",this.pruneInvalidIDs(validCalendarIDs, cafeteriaWebRecent, Setting.CalendarsWebSelectedV, "_CAFETERIA"));
                }
            }

            LinkedList sportScoreRecent = PLUtil.newLinkedList(SettingsManager.getIntegerList(Setting.SportScoreRecent));
            LinkedList sportWebsiteRecent = PLUtil.newLinkedList(SettingsManager.getIntegerList(Setting.SportWebsiteRecent));
            LinkedList linkIDs = new LinkedList();
            linkIDs.addAll(sportScoreRecent);
            linkIDs.addAll(sportWebsiteRecent);
            if(!linkIDs.isEmpty())
            {
                JSONArray validLinkIDs = Api.LinksGetValidity(linkIDs, new VolleyFuture<>()).getOrNull();

                if(validLinkIDs != null)
                {
                    SettingsManager.setIntegerList(Setting.SportScoreRecent, this.pruneInvalidIDs(validLinkIDs, sportScoreRecent, Setting.SportScoreSelected));
                    SettingsManager.setIntegerList(Setting.SportWebsiteRecent, this.pruneInvalidIDs(validLinkIDs, sportWebsiteRecent, Setting.SportWebsiteSelected));
                }
            }
        }

        /**
         * Downloads custom button images that have no bundled drawable. A button is skipped when a
         * drawable named "ic_" plus its imageID exists, or "ic_" plus its type when imageID is
         * empty, for example "ic_news" for type NEWS. Otherwise its imageUrl is downloaded, unless
         * a drawable named from the imageID and the encoded URL exists or a non-empty cached file
         * is present.
         */
        private void _downloadCustomButtonImages(JSONObject root)
        {
            HomeScreen.this.setLoadingText(R.string.homescreen_loading_images);
            JSONArray buttonsJSON = root.optJSONArray("buttons");
            Queue downloads = new LinkedBlockingQueue();
            if(buttonsJSON != null)
            {
                for(int i = 0; i < buttonsJSON.length(); ++i)
                {
                    JSONObject buttonJSON = buttonsJSON.optJSONObject(i);
                    if(buttonJSON != null)
                    {
                        String type = buttonJSON.optString("type");
                        String imageID = buttonJSON.optString("imageID");
                        if(PLUtil.getDrawableResourceID("ic_" + (imageID.length() == 0?type.toLowerCase():imageID.toLowerCase())) == 0)
                        {
                            String imageUrl = buttonJSON.optString("imageUrl");
                            if(PLUtil.validateString(imageUrl) && PLUtil.getDrawableResourceID(buttonJSON.optString("imageID").toLowerCase() + "_" + PLUtil.getEncodedUrl(imageUrl)) == 0)
                            {
                                File cachedFile = PLUtil.getCachedFile(imageUrl);
                                // A zero-length cached file counts as missing and is downloaded
                                // again.
                                if(!cachedFile.exists() || cachedFile.exists() && cachedFile.length() == 0L)
                                {
                                    VolleyFuture future = new VolleyFuture();
                                    NetworkUtil.download(imageUrl, future, true);
                                    downloads.offer(future);
                                }
                            }
                        }
                    }
                }
            }

            // Wait for all started downloads to finish
            while(true)
            {
                VolleyFuture future = (VolleyFuture)downloads.poll();
                if(future == null)
                {
                    return;
                }

                // The result is discarded; the loop only waits for each download in turn.
                future.getOrNull();
            }
        }

        /**
         * Saves every feed and adds each regular feed to the selected set of its mash, so new
         * server feeds become selected and existing selections stay. Top-story feeds are saved but
         * not selected. It assumes each feed's mash ID is 1, 2 or 3, the only keys in the array.
         * Nothing changes when the response has no feeds array.
         */
        private void _initFeeds(JSONObject root, Data data) throws SQLException
        {
            JSONArray feedsJSON = root.optJSONArray("feeds");
            JSONArray topStoryFeedsJSON = root.optJSONArray("topStoryFeeds");
            if(feedsJSON != null)
            {
                // Selected feed IDs keyed by mash ID
                SparseArray selectedByMash = new SparseArray();
                selectedByMash.put(1, SettingsManager.getIntegerSet(Setting.NewsSelected));
                selectedByMash.put(2, SettingsManager.getIntegerSet(Setting.SportsSelected));
                selectedByMash.put(3, SettingsManager.getIntegerSet(Setting.SuperSelected));
                Dao feedDao = data.getFeeds();

                int i;
                for(i = 0; i < feedsJSON.length(); ++i)
                {
                    JSONObject feedJSON = feedsJSON.optJSONObject(i);
                    Organization org = this.getOrganization(feedJSON.optInt("organizationID"), data);
                    Feed feed = Feed.fromJSON(feedJSON, org);
                    if(feed != null)
                    {
                        ((Set)selectedByMash.get(feed.getMashID().intValue())).add(feed.getId());
                        feedDao.createOrUpdate(feed);
                        // Caching here lets _initTopStories resolve article feeds without a query,
                        // which requires this method to run first.
                        this.cachedFeeds.put(feed.getId(), feed);
                    }
                }

                if(topStoryFeedsJSON != null)
                {
                    for(i = 0; i < topStoryFeedsJSON.length(); ++i)
                    {
                        JSONObject feedJSON = topStoryFeedsJSON.optJSONObject(i);
                        Organization org = this.getOrganization(feedJSON.optInt("organizationID"), data);
                        Feed feed = Feed.fromJSON(feedJSON, org);
                        if(feed != null)
                        {
                            feedDao.createOrUpdate(feed);
                            this.cachedFeeds.put(feed.getId(), feed);
                        }
                    }
                }

                SettingsManager.setIntegerSet(Setting.NewsSelected, (Set)selectedByMash.get(1));
                SettingsManager.setIntegerSet(Setting.SportsSelected, (Set)selectedByMash.get(2));
                SettingsManager.setIntegerSet(Setting.SuperSelected, (Set)selectedByMash.get(3));
            }

        }

        /**
         * Records the login org. When alert triggers are flagged, it deletes the anonymous
         * triggers and, if public info is on and the ID is not -1, adds one for this org. With
         * public info on, inbox, flyer and marketplace follows are reset to the login org alone.
         * If the org is not in the database, organizations are fetched and only the first result
         * is stored.
         */
        private void _initLoginOrg(int loginOrgID, Data data) throws SQLException
        {
            SettingsManager.setInteger(Setting.LoginOrganization, loginOrgID);
            if(SettingsManager.getBoolean(Setting.AlertTriggersNeedUpdating, false))
            {
                SettingsManager.setBoolean(Setting.AlertTriggersNeedUpdating, false);
                Api.AlertTriggersDeleteAnonymous(VolleyListener.stringNoop);
                if(PLUtil.isPublicInfoEnabled() && loginOrgID != -1)
                {
                    Api.AlertTriggersPutAnonymous(PLUtil.newHashSet(loginOrgID), true, VolleyListener.stringNoop);
                }
            }

            if(PLUtil.isPublicInfoEnabled())
            {
                SettingsManager.setIntegerSet(Setting.InboxFollowing, PLUtil.newHashSet(loginOrgID));
                SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, PLUtil.newHashSet(loginOrgID));
                SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, PLUtil.newHashSet(loginOrgID));
            }

            Organization loginOrg = data.getOrganizations().queryForId(loginOrgID);
            if(loginOrg == null)
            {
                JSONArray orgsJSON = Api.OrganizationsGet(true, new VolleyFuture<>()).getOrNull();
                if(orgsJSON != null)
                {
                    JSONObject orgJSON = orgsJSON.optJSONObject(0);
                    if(orgJSON != null)
                    {
                        Organization org = new Organization(orgJSON);
                        data.getOrganizations().createIfNotExists(org);
                    }
                }
            }

        }

        /**
         * Saves the latest news entries as articles tied to their feeds, stores their entry IDs in
         * server order as the marquee list, and marks top stories updated, so LoadMarquee reuses
         * these IDs instead of fetching. It also records whether custom top-story feeds exist,
         * which lets LoadMarquee show the marquee without any selected news feed.
         */
        private void _initTopStories(JSONObject root, Data data) throws SQLException
        {
            JSONArray entriesJSON = root.optJSONArray("latestNewsFeedEntries");
            if(entriesJSON != null)
            {
                Dao articleDao = data.getArticles();
                ArrayList entryIDs = new ArrayList();

                for(int i = 0; i < entriesJSON.length(); ++i)
                {
                    JSONObject entryJSON = entriesJSON.optJSONObject(i);
                    Feed feed = this.getFeed(entryJSON.optInt("feedID"), data);
                    Article article = Article.fromJSON(entryJSON, feed);
                    articleDao.createOrUpdate(article);
                    entryIDs.add(entryJSON.optInt("feedEntryID"));
                }

                SettingsManager.setIntegerList(Setting.MarqueeEntryIDs, entryIDs);
                PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.TOP_STORIES);
            }

            JSONArray topStoryFeedsJSON = root.optJSONArray("topStoryFeeds");
            boolean hasCustomTopStoryFeeds = topStoryFeedsJSON != null && topStoryFeedsJSON.length() > 0;
            SettingsManager.setBoolean(Setting.CustomTopStoryFeeds, hasCustomTopStoryFeeds);

        }

        /**
         * Saves the account when the response has one; otherwise alert configuration is turned
         * off.
         */
        private void _saveAccountInfo(JSONObject root) throws SQLException
        {
            HomeScreen.this.setLoadingText(R.string.homescreen_loading_account);
            JSONObject accountJSON = root.optJSONObject("accountInfo");
            if(accountJSON != null)
            {
                Account.saveAccount(accountJSON);
                SettingsManager.setBoolean(Setting.CanConfigureAlerts, accountJSON.optBoolean("canConfigureAlerts"));
            }
            else
            {
                SettingsManager.setBoolean(Setting.CanConfigureAlerts,false);
            }

        }

        /**
         * Runs once for general calendars and once for cafeteria ones, with every JSON key and
         * setting variant suffixed by the category, so "hasNativeCals" becomes
         * "hasNativeCals_CAFETERIA". The default web calendar is stored, and becomes the selection
         * and recent entry only when none is selected. Every listed calendar is stored and passed
         * to PLUtil.selectCalendar.
         */
        private void _setupCalendars(JSONObject root, Data data) throws SQLException
        {
            HomeScreen.this.setLoadingText(R.string.homescreen_loading_calendars);
            Dao calendarDao = data.getCalendars();
            if(calendarDao != null)
            {
                for(String category : new String[]{"", "_CAFETERIA"})
                {
                    SettingsManager.setBooleanV(Setting.NativeCalendarsV, category, root.optBoolean("hasNativeCals" + category));
                    SettingsManager.setBooleanV(Setting.WebCalendarsV, category, root.optBoolean("hasWebCals" + category));
                    SettingsManager.setBooleanV(Setting.WebCalendarsMultipleV, category, root.optBoolean("hasMultipleWebCals" + category));
                    // Example: a stored native default with hasNativeCals now false is replaced by
                    // the server's defaultCalendarView, which counts as native only when it reads
                    // "NATIVE".
                    if(SettingsManager.existsV(Setting.CalendarDefaultViewNativeV, category))
                    {
                        boolean defaultNative = SettingsManager.getBooleanV(Setting.CalendarDefaultViewNativeV,category, false);
                        // Reset the default view when the stored one is no longer available
                        if((defaultNative && !root.optBoolean("hasNativeCals" + category)) || (!defaultNative && !root.optBoolean("hasWebCals" + category)))
                        {
                            SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, category, "NATIVE".equals(root.optString("defaultCalendarView" + category)));
                        }
                    }
                    else
                    {
                        SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, category, "NATIVE".equals(root.optString("defaultCalendarView" + category)));
                    }

                    JSONObject defaultCalJSON = root.optJSONObject("defaultWebCalendar" + category);
                    if(defaultCalJSON != null)
                    {
                        Organization org = this.getOrganization(defaultCalJSON.optInt("organizationID"), data);
                        Cal defaultCal = Cal.fromJSON(defaultCalJSON, org);
                        if(defaultCal != null)
                        {
                            calendarDao.createOrUpdate(defaultCal);
                            if(!SettingsManager.existsV(Setting.CalendarsWebSelectedV, category))
                            {
                                SettingsManager.setIntegerV(Setting.CalendarsWebSelectedV, category, defaultCal.getId());
                                SettingsManager.addRecentIntegerV(Setting.WebRecentV, category, defaultCal.getId());
                            }
                        }
                    }

                    JSONArray calendarsJSON = root.optJSONArray("calendars" + category);
                    if(calendarsJSON != null)
                    {
                        for(int i = 0; i < calendarsJSON.length(); ++i)
                        {
                            JSONObject calJSON = calendarsJSON.optJSONObject(i);
                            Organization org = this.getOrganization(calJSON.optInt("organizationID"), data);
                            Cal cal = Cal.fromJSON(calJSON, org);
                            if(cal != null)
                            {
                                cal.insertOrUpdate(calendarDao);
                                PLUtil.selectCalendar(cal);
                            }
                        }
                    }

                }

            }
        }

        /**
         * Stores every cafeteria menu and adds its ID to the selected set, which only grows. The
         * set is written back even when there is no menu table or menu list.
         */
        private void _setupMenus(JSONObject root, Data data) throws SQLException
        {
            HomeScreen.this.setLoadingText(R.string.homescreen_loading_menus);
            Dao menuDao = data.getCafeteriaMenus();
            Set selectedMenus = SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected);
            if(menuDao != null)
            {
                JSONArray menusJSON = root.optJSONArray("cafeteriaMenus");
                if(menusJSON != null)
                {
                    for(int i = 0; i < menusJSON.length(); ++i)
                    {
                        JSONObject menuJSON = menusJSON.optJSONObject(i);
                        if(menuJSON != null)
                        {
                            CafeteriaMenu menu = CafeteriaMenu.fromJSON(menuJSON, null);
                            menuDao.createOrUpdate(menu);
                            selectedMenus.add(menu.getId());
                        }
                    }
                }
            }

            SettingsManager.setIntegerSet(Setting.CafeteriaMenusSelected, selectedMenus);
        }

        /**
         * Stores media sources and adds each one to the selected set; runs only when the response
         * lists sources.
         */
        private void _setupMedia(JSONObject root, Data data) throws SQLException
        {
            JSONArray sourcesJSON = root.optJSONArray("mediaSources");
            if(sourcesJSON != null)
            {
                Dao sourceDao = data.getMediaSources();
                Set selectedSources = SettingsManager.getIntegerSet(Setting.MediaSourcesSelected);

                MediaSource source;
                for(int i = 0; i < sourcesJSON.length(); ++i)
                {
                    JSONObject sourceJSON = sourcesJSON.optJSONObject(i);
                    int orgID = sourceJSON.optInt("organizationID");
                    source = MediaSource.fromJSON(sourceJSON, this.getOrganization(orgID, data));
                    if(source != null)
                    {
                        selectedSources.add(source.getId());
                        sourceDao.createOrUpdate(source);
                    }
                }

                SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, selectedSources);
            }
        }

        /**
         * Builds keys from the service name. For "Twitter" the JSON keys are
         * "hasMultipleTwitterFeeds" and "defaultTwitterFeed", and the settings are
         * "twitter_multiple", "twitter_selected" and "twitter_recent". The default feed becomes
         * the selection and sole recent entry only when nothing is selected, and it is saved to
         * the database either way.
         */
        private void _setupSocialMedia(JSONObject root, String name, Data data) throws SQLException
        {
            HomeScreen.this.setLoadingText(HomeScreen.this.getString(R.string.homescreen_loading_configuring, name));
            String multipleKey = String.format("%1$s_multiple", name.toLowerCase());
            SettingsManager.setBoolean(Setting.fromKey(multipleKey), root.optBoolean(String.format("hasMultiple%1$sFeeds", name)));
            JSONObject defaultFeedJSON = root.optJSONObject(String.format("default%1$sFeed", name));
            if(defaultFeedJSON != null)
            {
                int orgID = defaultFeedJSON.optInt("organizationID");
                Organization org = this.getOrganization(orgID, data);
                Feed feed = Feed.fromJSON(defaultFeedJSON, org);
                if(feed != null)
                {
                    String selectedKey = String.format("%1$s_selected", name.toLowerCase());
                    if(!SettingsManager.exists(Setting.fromKey(selectedKey)))
                    {
                        SettingsManager.setInteger(Setting.fromKey(selectedKey), feed.getId());
                        SettingsManager.setIntegerList(Setting.fromKey(name.toLowerCase() + "_recent") , PLUtil.newArrayList(feed.getId()));
                    }

                    data.getFeeds().createOrUpdate(feed);
                }
            }

        }

        /**
         * Stores the sports flags and saves the default score link and default website, each
         * becoming the selection and sole recent entry only when none is selected. When the server
         * reports several links of a type, the full list is fetched and saved, and that link type
         * is marked updated. Link JSON names its org "orgID", not "organizationID".
         */
        private void _setupSports(JSONObject root, Data data) throws SQLException
        {
            HomeScreen.this.setLoadingText(R.string.homescreen_loading_sports);
            Dao linkDao = data.getLinks();
            SettingsManager.setBoolean(Setting.Sports, root.optBoolean("hasSportsFeeds"));
            SettingsManager.setBoolean(Setting.SportScore, root.optBoolean("hasSportsScoreLink"));
            SettingsManager.setBoolean(Setting.SportWebsite, root.optBoolean("hasSportsWebSite"));
            SettingsManager.setBoolean(Setting.SportScoreMultiple, root.optBoolean("hasMultipleSportsScoreLinks"));
            SettingsManager.setBoolean(Setting.SportWebsiteMultiple, root.optBoolean("hasMultipleSportsWebSites"));
            JSONObject defaultLinkJSON = root.optJSONObject("defaultSportsScoreLink");
               if(defaultLinkJSON != null)
               {
                   Link link = Link.fromJson(defaultLinkJSON,getOrganization(defaultLinkJSON.optInt("orgID"),data));
                   if(link != null)
                   {
                       if(!SettingsManager.exists(Setting.SportScoreSelected)) {
                           SettingsManager.setInteger(Setting.SportScoreSelected, link.getId());
                           SettingsManager.setIntegerList(Setting.SportScoreRecent, PLUtil.newArrayList(link.getId()));

                       }
                       linkDao.createOrUpdate(link);
                   }
               }
               if(root.optBoolean("hasMultipleSportsScoreLinks")){
                   VolleyFuture loadLinkFuture = new VolleyFuture<>();
                   JSONArray sportsScoreLinks = Api.LinksGet("SPORTSCORE", loadLinkFuture).getOrNull();
                   if(sportsScoreLinks != null){
                       for(int i =0;i<sportsScoreLinks.length();i++)
                       {
                           JSONObject linkJSON = sportsScoreLinks.optJSONObject(i);
                           Link link = Link.fromJson(linkJSON,getOrganization(linkJSON.optInt("orgID"),data));
                           if(link!=null){
                               linkDao.createOrUpdate(link);
                           }
                       }
                       PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "SPORTSCORE");
                   }
               }
            defaultLinkJSON = root.optJSONObject("defaultSportsWebSite");
            if(defaultLinkJSON != null)
            {
                Link link = Link.fromJson(defaultLinkJSON,getOrganization(defaultLinkJSON.optInt("orgID"),data));
                if(link != null)
                {
                    if(!SettingsManager.exists(Setting.SportWebsiteSelected)) {
                        SettingsManager.setInteger(Setting.SportWebsiteSelected, link.getId());
                        SettingsManager.setIntegerList(Setting.SportWebsiteRecent, PLUtil.newArrayList(link.getId()));

                    }
                    linkDao.createOrUpdate(link);
                }
            }
            if(root.optBoolean("hasMultipleSportsWebSites")){
                VolleyFuture loadLinkFuture = new VolleyFuture<>();
                JSONArray sportsWebSites = Api.LinksGet("SPORTWEBSITE", loadLinkFuture).getOrNull();
                if(sportsWebSites != null){
                    for(int i =0;i<sportsWebSites.length();i++)
                    {
                        JSONObject linkJSON = sportsWebSites.optJSONObject(i);
                        Link link = Link.fromJson(linkJSON,getOrganization(linkJSON.optInt("orgID"),data));
                        if(link!=null){
                            linkDao.createOrUpdate(link);
                        }
                    }
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "SPORTWEBSITE");
                }
            }

        }

        /**
         * Form for settings without a variant.
         */
        private List<Integer> pruneInvalidIDs(JSONArray validIDs, List<Integer> ids, Setting selectedSetting)
        {
            return this.pruneInvalidIDs(validIDs, ids, selectedSetting, null);
        }

        /**
         * Removes each ID not in validIDs from ids in place and returns the same list, then
         * deletes the selected setting if it names an invalid ID. Example: valid [3, 5], ids [3,
         * 4, 5] and selection 4 give [3, 5], and the selection is removed. A null validIDs counts
         * as empty, so every ID goes, and entries that are not integers are skipped. A missing
         * selection reads as -1 and is left alone.
         */
        private List<Integer> pruneInvalidIDs(JSONArray validIDs, List<Integer> ids, Setting selectedSetting, Object variant)
        {
            HashSet validSet = new HashSet();
            if(validIDs == null)
            {
                validIDs = new JSONArray();
            }
            for(int i = 0; i < validIDs.length(); ++i)
            {
                try
                {
                    validSet.add(validIDs.getInt(i));
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }

            Iterator iterator = ids.iterator();

            while(iterator.hasNext())
            {
                Integer id = (Integer)iterator.next();
                if(!validSet.contains(id))
                {
                    iterator.remove();
                }
            }

            Integer selectedID;
            if(variant != null)
            {
                selectedID = SettingsManager.getIntegerV(selectedSetting,variant,-1);
            }
            else
            {
                selectedID = SettingsManager.getInteger(selectedSetting,-1);
            }

            // Drop the selection if it is no longer valid
            if(selectedID != -1 && !validSet.contains(selectedID))
            {
                if(variant != null)
                {
                    SettingsManager.deleteV(selectedSetting,variant);
                }
                else
                {
                    SettingsManager.delete(selectedSetting);
                }
            }

            return ids;
        }

        /**
         * Fetches the configuration, retrying once with an explicit GET when the first call gives
         * nothing, and returns false if both fail. Otherwise it applies the response in one
         * database transaction and returns true. Step order matters: feeds are cached before top
         * stories use them, and the first-login flag is read at the start but set only at the end.
         */
        public boolean refreshHomeScreen() throws HttpUnauthorizedException
        {
            HomeScreen.this.setLoadingText(R.string.homescreen_loading);
            VolleyFuture future = new VolleyFuture();
            JSONObject response = Api.HomeScreenInfoGet(future).getOrNull();
            if(response == null)
            {
                VolleyFuture getFuture = new VolleyFuture();
                response = Api.HomeScreenInfoGet(net.dorrilin.common.PLUtil.HttpMethod.GET, getFuture).getOrNull();
                if(response == null)
                {
                    return false;
                }
            }

            final JSONObject root = response;
            DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>()
            {
                public Object databaseTransaction(Data data) throws SQLException
                {
                    // True only on the first load after logging in, with public info on, because
                    // RequestedHomeInfoAfterLoggingIn is set at the end of this block.
                    boolean firstRequestAfterLogin = PLUtil.isLoggedIn() && PLUtil.isPublicInfoEnabled() && !SettingsManager.exists(Setting.RequestedHomeInfoAfterLoggingIn);
                    Boolean returnSelectedSources = SettingsManager.getBoolean(Setting.ReturnSelectedSources, false);
                    _downloadCustomButtonImages(root);
                    _saveAccountInfo(root);
                    Set myOrgs = SettingsManager.getIntegerSet(Setting.MyOrgs);
                    int loginOrgID = root.optInt("loginOrgID");
                    // The login org is set up only when none is stored. Flagging alert triggers
                    // first makes _initLoginOrg replace them.
                    if(!SettingsManager.exists(Setting.LoginOrganization))
                    {
                        SettingsManager.setBoolean(Setting.AlertTriggersNeedUpdating, true);
                        _initLoginOrg(loginOrgID, data);
                    }

                    if(!SettingsManager.exists(Setting.FlyerOrgIDs))
                    {
                        SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, PLUtil.newHashSet(loginOrgID));
                    }

                    if(!SettingsManager.exists(Setting.MarketplaceOrgIDs))
                    {
                        SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, PLUtil.newHashSet(loginOrgID));
                    }

                    // On that first load, unless ReturnSelectedSources is set, each org in MyOrgs
                    // is added to the inbox, flyer and marketplace follows and gets anonymous
                    // alert triggers.
                    if(firstRequestAfterLogin && !returnSelectedSources)
                    {
                        HomeScreen.this.setLoadingText(R.string.homescreen_loading_follow);
                        Set inboxFollowing = SettingsManager.getIntegerSet(Setting.InboxFollowing);
                        inboxFollowing.addAll(myOrgs);
                        SettingsManager.setIntegerSet(Setting.InboxFollowing, inboxFollowing);
                        Api.AlertTriggersPutAnonymous(myOrgs, true, VolleyListener.stringNoop);
                        Set flyerOrgIDs = SettingsManager.getIntegerSet(Setting.FlyerOrgIDs);
                        flyerOrgIDs.addAll(myOrgs);
                        SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, flyerOrgIDs);
                        Set marketplaceOrgIDs = SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs);
                        marketplaceOrgIDs.addAll(myOrgs);
                        SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, marketplaceOrgIDs);
                    }

                    _cleanupRecents();
                    _initFeeds(root, data);
                    _initTopStories(root, data);
                    _setupSocialMedia(root, "Facebook", data);
                    _setupSocialMedia(root, "Twitter", data);
                    _setupSocialMedia(root, "YouTube", data);
                    _setupSports(root, data);
                    _setupCalendars(root, data);
                    _setupMenus(root, data);
                    _setupMedia(root, data);
                    HomeScreen.this.setLoadingText(R.string.homescreen_loading_settings);
                    SettingsManager.setBoolean(Setting.SuperBio, root.optBoolean("superHasBio"));
                    SettingsManager.setBoolean(Setting.Super, root.optBoolean("superHasFeeds"));
                    if(root.has("tipLineCategories"))
                    {
                        SettingsManager.setStringList(Setting.TipCategories, PLUtil.stringListFromJSONArray(root.optJSONArray("tipLineCategories")));
                    }

                    JSONArray protectedTypes = root.optJSONArray("protectedSourceTypes");
                    if(protectedTypes != null)
                    {
                        SettingsManager.setStringList(Setting.ProtectedSourceTypes, PLUtil.stringListFromJSONArray(protectedTypes));
                    }
                    else
                    {
                        SettingsManager.delete(Setting.ProtectedSourceTypes);
                    }

                    SettingsManager.setJsonArray(Setting.ValidPhoneLengths, root.optJSONArray("phoneLengths"));
                    SettingsManager.setString(Setting.Timezone, root.optString("timezoneName"));
                    SettingsManager.setBoolean(Setting.TipLineShow911Alert, root.optBoolean("tipLineShow911Alert"));
                    SettingsManager.setString(Setting.TipLineAlertText, root.optString("tipLineAlertText"));
                    SettingsManager.setString(Setting.TipLinePlaceholder, root.optString("tipLinePlaceholder"));
                    SettingsManager.setBoolean(Setting.TipLineDefaultAnonymous, root.optBoolean("tipLineDefaultAnonymous", true));
                    SettingsManager.setBoolean(Setting.TipLineForceIdentity, root.optBoolean("tipLineForceIdentity", false));
                    SettingsManager.setBoolean(Setting.TipLineShowOrgSelection, root.optBoolean("tipLineShowOrgSelection", true));
                    JSONObject eventLabels = root.optJSONObject("calendarEventLabels");
                    if(eventLabels != null)
                    {
                        SettingsManager.setString(Setting.CalendarEventLabelsAccounts, eventLabels.optString("accounts", "Accounts"));
                        SettingsManager.setString(Setting.CalendarEventLabelsDocuments, eventLabels.optString("documents", "Documents"));
                    }

                    SettingsManager.setJsonArray(Setting.CalendarTracks, root.optJSONArray("calendarTracks"));
                    SettingsManager.setBoolean(Setting.MyEventsEnabled, root.optBoolean("myEventsEnabled", false));
                    SettingsManager.setBoolean(Setting.GroupEventsByTime, root.optBoolean("groupEventsByTime", false));
                    SettingsManager.setInteger(Setting.SingleBusinessTypeID, root.optInt("singleBusinessTypeID", 0));
                    SettingsManager.setJsonObject(Setting.DirectoryInfo, root.optJSONObject("directoryInfo"));
                    SettingsManager.setString(Setting.LastHomeInfoRequestDateTime, root.optString("lastRequestDateTime", ""));
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN);
                    // Entry-ID caches for mash 1 and 2 are cleared so those lists reload, and the
                    // flag is set so later loads skip this step.
                    if(firstRequestAfterLogin)
                    {
                        for(String mashName : Arrays.asList(PLUtil.MashName(1), PLUtil.MashName(2)))
                        {
                            PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, mashName);
                        }

                        SettingsManager.setBoolean(Setting.RequestedHomeInfoAfterLoggingIn, true);
                    }

                    // Reset after use so the follow step above applies again on the next first
                    // login.
                    SettingsManager.setBoolean(Setting.ReturnSelectedSources, false);
                    SettingsManager.setString(Setting.MarketplaceSource, root.optString("marketplaceSource", ""));
                    return null;
                }
            });
            return true;
        }

        /**
         * Fetches only when online and the home-screen data is stale; a successful fetch returns
         * buttons parsed from the cached file, and an unauthorized response returns "Logged Out".
         * When offline or fresh with no buttons shown yet, it publishes cached buttons as progress
         * so they appear at once, then returns null.
         */
        @Override
        protected Object doInBackground(Object... params)
        {
            if(PLUtil.isNetworkOn() && PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN))
            {
                try
                {
                    if(this.refreshHomeScreen())
                    {
                        String[] files = HomeScreen.this.fileList();
                        // Buttons are parsed only when the cached file is among the app's files;
                        // otherwise the task returns null.
                        if(files != null && PLUtil.newArrayList(files).contains(Api.HOME_SCREEN_FILE))
                        {
                            return this.getButtonsFromCache();
                        }
                    }
                }
                catch(HttpUnauthorizedException e)
                {
                    e.printStackTrace();
                    // The string result marks an unauthorized response for onPostExecute.
                    return "Logged Out";
                }
            }
            else if(HomeScreen.this.buttons.size() == 0)
            {
                this.publishProgress(new List[]{this.getButtonsFromCache()});
            }

            return null;
        }

        /**
         * Parses buttons from the cached home-screen file and returns null if the file cannot be
         * read or parsed. Only types in activityClasses become buttons. The icon is looked up
         * first as "ic_" plus the imageID or type, then as a bundled drawable named from the
         * imageID and the encoded imageUrl, then as a cached image file. If none exists the icon
         * stays 0.
         */
        public List<HomeScreenButton.ButtonInfo> getButtonsFromCache()
        {
            ArrayList buttonInfos = new ArrayList();


            String json;
            try
            {
                json = PLUtil.inputStreamToString(HomeScreen.this.openFileInput(Api.HOME_SCREEN_FILE));
            }
            catch(IOException e)
            {
                return null;
            }

            JSONObject root;
            try
            {
                root = new JSONObject(json);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                return null;
            }

            HomeScreen.this.setLoadingText(R.string.homescreen_loading_layout);
            JSONArray buttonsJSON = root.optJSONArray("buttons");

            for(int i = 0; i < buttonsJSON.length(); ++i)
            {
                JSONObject buttonJSON = buttonsJSON.optJSONObject(i);
                String type = buttonJSON.optString("type");
                // A REACH button's url sets the reach domain before the type check.
                if("REACH".equals(type))
                {
                    String reachUrl = buttonJSON.optString("url");
                    if(PLUtil.validateString(reachUrl))
                    {
                        PLUtil.setReachDomainUrl(reachUrl);
                    }
                }

                int buttonID = buttonJSON.optInt("id");
                if(activityClasses.containsKey(type))
                {
                    HomeScreenButton.ButtonInfo info = new HomeScreenButton.ButtonInfo();
                    info.mLabel = buttonJSON.optString("title");
                    String imageID = buttonJSON.optString("imageID", "");
                    info.mIcon = PLUtil.getDrawableResourceID("ic_" + (imageID.length() == 0?type.toLowerCase():imageID.toLowerCase()));
                    info.mTarget = activityClasses.get(type);
                    info.mExtras = new Bundle();
                    info.mExtras.putString("title", info.mLabel);
                    info.mExtras.putString("type", type);
                    int badgeCount = buttonJSON.optInt("badgeCount");
                    info.mExtras.putInt("badgeCount", badgeCount);
                    if("LOGIN".equals(type))
                    {
                        info.mExtras.putBoolean("fromHomeScreen", true);
                    }

                    if(buttonID != 0)
                    {
                        info.mExtras.putInt("id", buttonID);
                    }

                    if(info.mIcon == 0)
                    {
                        String imageUrl = buttonJSON.optString("imageUrl");
                        if(PLUtil.validateString(imageUrl))
                        {
                            int drawableID = PLUtil.getDrawableResourceID(buttonJSON.optString("imageID").toLowerCase() + "_" + PLUtil.getEncodedUrl(imageUrl));
                            if(drawableID == 0)
                            {
                                File cachedFile = PLUtil.getCachedFile(imageUrl);
                                if(cachedFile.exists())
                                {
                                    info.mExtras.putString("imageUrl", imageUrl);
                                    info.mCustomIcon = cachedFile;
                                    info.mIcon = null;
                                }
                            }
                            else
                            {
                                info.mExtras.putString("imageUrl", imageUrl);
                                info.mCustomIcon = null;
                                info.mIcon = drawableID;
                            }
                        }
                    }

                    int accountID;
                    if(!"MYACCOUNT".equals(type) && !"ACCOUNT".equals(type))
                    {
                        if("REACH".equals(type))
                        {
                            info.mExtras.putString("url", buttonJSON.optString("url"));
                            info.mExtras.putString("imageUrl", buttonJSON.optString("imageUrl"));
                            isReachEnabled = true;
                        }
                        else if("CUSTOM".equals(type))
                        {
                            info.mExtras.putString("url", buttonJSON.optString("url"));
                            if(buttonJSON.has("externalApp"))
                            {
                                String externalApp = buttonJSON.optString("externalApp");
                                info.mExtras.putString("externalApp", externalApp);
                            }
                        }
                        else if("LOGIN".equals(type))
                        {
                            info.mExtras.putString("title", info.mLabel);
                            info.mExtras.putBoolean("fromHome", true);
                        }
                        else if(TYPE_BASED_INTENTS.contains(type))
                        {
                            info.mExtras.putString("type", type);
                            if("CAFETERIA".equals(type))
                            {
                                info.mExtras.putString("calendarCategory", "_CAFETERIA");
                            }
                        }
                    }
                    else
                    {
                        // Account buttons use the ic_account drawable and keep the account ID for
                        // profilePicImageViewMap. They take a profile picture URL from imageUrl,
                        // null when it is missing or invalid, and get a url such as
                        // "/m/accounts/7/" for account 7.
                        accountID = buttonJSON.optInt("accountID");
                        DatabaseUtil.executeSelectQuery("SELECT profilePicUrl FROM Account WHERE _id = " + accountID);
                        int accountIcon;
                        try
                        {
                            String profilePicUrl = buttonJSON.getString("imageUrl");
                            info.mProfilePicUrl = null;
                            if(PLUtil.validateString(profilePicUrl))
                            {
                                info.mProfilePicUrl = profilePicUrl;
                            }
                        }
                        catch(Exception e)
                        {
                            info.mProfilePicUrl = null;
                            PLLog.debug("JSON Exception", "Unable to get image URL from JSON");
                        }

                        accountIcon = HomeScreen.this.getResources().getIdentifier("ic_account", "drawable", HomeScreen.this.getPackageName());
                        info.mIcon = accountIcon;
                        info.mExtras.putInt("accountID", accountID);
                        info.mExtras.putString("url", String.format("/m/accounts/%1$s/", buttonJSON.optInt("accountID")));
                    }

                    // Stores each type's title; logout deletes these for the source types.
                    SettingsManager.setStringV(Setting.ButtonTitleV,type,info.mLabel);

                    if(buttonJSON.has("mashID"))
                    {
                        int mashID = buttonJSON.optInt("mashID");
                        info.mExtras.putInt("mashID", mashID);
                    }

                    if(buttonJSON.has("extraID"))
                    {
                        info.mExtras.putInt("extraID", buttonJSON.optInt("extraID"));
                    }

                    buttonInfos.add(info);
                }
            }

            ReachUtils.checkBadgeCount();
            return buttonInfos;
        }

        /**
         * Loads top-stories ads first and starts LoadMarquee whether or not that succeeds, so
         * after a failure the marquee runs without ads. Only a task in the RUNNING state is
         * cancelled beforehand. The ads callback is keyed "top_stories" so onDestroy can cancel
         * it, and the ads are shuffled.
         */
        private void loadMarquee()
        {
            if(loadMarqueeTask != null && loadMarqueeTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                PLLog.debug(HomeScreen.this, "Cancelling load marquee task");
                loadMarqueeTask.cancel(true);
            }

            Advertisement.loadAdvertisementsFromServer(new net.dorrilin.common.PLUtil.Callback<List<Advertisement>>()
            {
                public void onSuccess(List<Advertisement> loadedAds)
                {
                    adFrequency = Advertisement.getFrequency(Advertisement.Location.TOP_STORIES);
                    ads = loadedAds;
                    Collections.shuffle(ads);
                    loadMarqueeTask = new LoadMarquee();
                    PLUtil.executeSerialAsyncTask(loadMarqueeTask);
                }

                public void onError(Exception e)
                {
                    PLLog.error(HomeScreen.this, "Error fetching ads.", e);
                    adFrequency = 0;
                    ads = null;
                    loadMarqueeTask = new LoadMarquee();
                    PLUtil.executeSerialAsyncTask(loadMarqueeTask);
                }
            }, Advertisement.Location.TOP_STORIES, "top_stories");
        }

        /**
         * Runs ProfilePicLoader on a pooled executor for the buttons that carry an account ID, if
         * there are any.
         */
        private void loadProfilePics(List<HomeScreenButton.ButtonInfo> buttonInfos)
        {
            ArrayList accountButtons = new ArrayList();

            for(int i = 0; i < buttonInfos.size(); ++i)
            {
                if(buttonInfos.get(i).mExtras.getInt("accountID", -1) != -1)
                {
                    accountButtons.add(buttonInfos.get(i));
                }
            }

            if(accountButtons.size() > 0)
            {
                HomeScreen.this.profilePicLoaderTask = new HomeScreen.ProfilePicLoader();
                PLUtil.executePooledAsyncTask(HomeScreen.this.profilePicLoaderTask, (HomeScreenButton.ButtonInfo[])accountButtons.toArray(new HomeScreenButton.ButtonInfo[accountButtons.size()]));
            }

        }

        /**
         * Handles the three results. "Logged Out" shows a credentials alert. No buttons, with none
         * already shown, shows an error whose OK finishes the activity. Otherwise a missing result
         * with stale data only shows a toast, new buttons replace the old and redraw the pages,
         * and the marquee reload starts in both cases.
         */
        protected void onPostExecute(Object result)
        {
            HomeScreen.this.loadHomeInfoTask = null;
            HomeScreen.this.invalidateOptionsMenu();
            if(result instanceof String)
            {
                PLUtil.getAlertDialogBuilder(HomeScreen.this).setMessage(HomeScreen.this.getString(R.string.Login_credentials_no_longer_valid)).setPositiveButton(R.string.ok, null).show();
            }
            else
            {
                List loadedButtons = (List) PLUtil.typeSafeCast((List)result, HomeScreenButton.ButtonInfo.class, net.dorrilin.common.PLUtil.TypeCheck.FIRST);
                if(loadedButtons == null && HomeScreen.this.buttons.size() == 0)
                {
                    PLUtil.getAlertDialogBuilder(HomeScreen.this).setTitle(R.string.error).setMessage(HomeScreen.this.getString(R.string.unable_to_retrieve, HomeScreen.this.getString(R.string.home_screen_info))).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            HomeScreen.this.finish();
                        }
                    }).show();
                }
                else
                {
                    if(loadedButtons == null && PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN))
                    {
                        Toast.makeText(HomeScreen.this, HomeScreen.this.getString(R.string.unable_to_retrieve, HomeScreen.this.getString(R.string.home_screen_info)), Toast.LENGTH_SHORT).show();
                    }

                    if(loadedButtons != null)
                    {
                        this.loadProfilePics(loadedButtons);
                        HomeScreen.this.buttons = loadedButtons;
                        HomeScreen.this.updateHomeScreenIconBadges();
                    }

                    this.loadMarquee();
                }
            }
        }

        /**
         * Shows the loading child of the switcher; LoadMarquee's onPostExecute switches back to
         * the content.
         */
        protected void onPreExecute()
        {
            HomeScreen.this.viewSwitcher.setDisplayedChild(0);
            HomeScreen.this.invalidateOptionsMenu();
        }

        /**
         * Shows cached buttons as soon as they are parsed and starts the marquee load;
         * onPostExecute may start it again when the task ends.
         */
        @SafeVarargs
        protected final void onProgressUpdate(List<HomeScreenButton.ButtonInfo>... lists)
        {
            if(lists[0] != null)
            {
                HomeScreen.this.buttons = lists[0];
                HomeScreen.this.homeScreenAdapter.setData(lists[0], HomeScreen.this.showMarquee);
                this.loadMarquee();
            }

        }
    }

    /**
     * Decides on a background thread whether the marquee shows and which stories it holds. The
     * marquee is used when custom top-story feeds exist or some news feed is selected. Fresh
     * cached entry IDs are reused, and stale ones are fetched, stored and marked updated. The
     * result says whether topStories changed, but onPostExecute repopulates whenever the marquee
     * shows.
     */
    private class LoadMarquee extends AsyncTask<Object, Void, Boolean>
    {
        private SparseArray<Organization> cachedOrgs;
        private SparseArray<Feed> cachedFeeds;

        private LoadMarquee()
        {
            this.cachedOrgs = new SparseArray();
            this.cachedFeeds = new SparseArray();
        }

        protected Boolean doInBackground(Object... params)
        {
            PLLog.debug(HomeScreen.this, "Loading marquee");

            if(SettingsManager.getBoolean(Setting.CustomTopStoryFeeds, false) || SettingsManager.exists(Setting.NewsSelected)&&!SettingsManager.getIntegerSet(Setting.NewsSelected).isEmpty())
            {
                HomeScreen.this.showMarquee = true;
                List entryIDs = new ArrayList();
                if(!PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.TOP_STORIES))
                {
                    entryIDs = SettingsManager.getIntegerList(Setting.MarqueeEntryIDs);
                    PLLog.debug(HomeScreen.this, "Cached marquee items: " + PLUtil.join((List)entryIDs));
                }
                else
                {
                    PLLog.debug(HomeScreen.this, "Loading top stories from server");
                    try
                    {
                        // The server answers either with an object holding "feedEntries" and
                        // "feeds" or with a bare array of entries; anything else yields no
                        // entries.
                        Object response = PLUtil.parseJson(Api.TopStories(new VolleyFuture<>()).get());
                        JSONArray entriesJSON;
                        JSONArray feedsJSON;
                        if(response instanceof JSONObject)
                        {
                            JSONObject responseObject = (JSONObject)response;
                            entriesJSON = responseObject.optJSONArray("feedEntries");
                            feedsJSON = responseObject.optJSONArray("feeds");
                        }
                        else if(response instanceof JSONArray)
                        {
                            entriesJSON = (JSONArray)response;
                            feedsJSON = null;
                        }
                        else
                        {
                            feedsJSON = null;
                            entriesJSON = null;
                        }

                        final JSONArray topStoryFeeds = feedsJSON;
                        final JSONArray topStoryEntries = entriesJSON;
                        // Feeds are stored before entries, so each article's feed can be found in
                        // the database. IDs keep the server order.
                        entryIDs = DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<List<Integer>>()
                        {
                            public List<Integer> databaseTransaction(Data data) throws SQLException
                            {
                                Dao articleDao = data.getArticles();
                                ArrayList ids = new ArrayList();
                                if(topStoryFeeds != null)
                                {
                                    Dao feedDao = data.getFeeds();

                                    for(int i = 0; i < topStoryFeeds.length(); ++i)
                                    {
                                        JSONObject feedJSON = topStoryFeeds.optJSONObject(i);
                                        final int orgID = feedJSON.optInt("organizationID");
                                        Organization org = LoadMarquee.this.cachedOrgs.get(orgID);
                                        if(org == null)
                                        {
                                            org = data.getOrganizations().queryForId(orgID);
                                            LoadMarquee.this.cachedOrgs.put(orgID, org);
                                        }

                                        Feed feed = Feed.fromJSON(feedJSON, org);
                                        if(feed != null)
                                        {
                                            feedDao.createOrUpdate(feed);
                                        }
                                    }
                                }

                                if(topStoryEntries != null)
                                {
                                    for(int i = 0; i < topStoryEntries.length(); ++i)
                                    {
                                        JSONObject entryJSON = topStoryEntries.optJSONObject(i);
                                        ids.add(entryJSON.optInt("feedEntryID"));
                                        int feedID = entryJSON.optInt("feedID");
                                        Feed feed = LoadMarquee.this.cachedFeeds.get(feedID);
                                        if(feed == null)
                                        {
                                            feed = data.getFeeds().queryForId(feedID);
                                            LoadMarquee.this.cachedFeeds.put(feedID, feed);
                                        }

                                        Article article = Article.fromJSON(entryJSON, feed);
                                        articleDao.createOrUpdate(article);
                                    }
                                }

                                return ids;
                            }
                        });
                    }
                    catch(InterruptedException | ExecutionException e)
                    {
                    }

                    // After an interrupted or failed request, entryIDs is still the empty list.
                    // Saving it with a fresh update time hides the marquee until top stories go
                    // stale again.
                    SettingsManager.setIntegerList(Setting.MarqueeEntryIDs , entryIDs);
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.TOP_STORIES);
                    PLLog.debug(HomeScreen.this, "Server returned marquee items: " + PLUtil.join((List)entryIDs));
                }

                if(entryIDs.isEmpty())
                {
                    HomeScreen.this.showMarquee = false;
                    HomeScreen.this.topStories.clear();
                    PLLog.debug(HomeScreen.this, "No marquee items. Hiding marquee.");
                }
                else
                {
                    ArrayList currentIDs = new ArrayList();
                    if(PLUtil.validateCollection(HomeScreen.this.topStories))
                    {
                        for(Article article : HomeScreen.this.topStories)
                        {
                            currentIDs.add(article.getId());
                        }

                        // Unchanged IDs in the same order skip the database query and return
                        // false.
                        if(entryIDs.equals(currentIDs))
                        {
                            PLLog.debug(HomeScreen.this, "Marquee items have not changed.");
                            return false;
                        }
                    }

                    // The new stories come back sorted by Article's ordering; an empty query
                    // result hides the marquee.
                    HomeScreen.this.topStories = getMarqueeItems(entryIDs);
                    if(!PLUtil.validateCollection(HomeScreen.this.topStories))
                    {
                        PLLog.debug(HomeScreen.this, "Marquee query returned no items");
                        HomeScreen.this.showMarquee = false;
                    }

                    PLLog.debug(HomeScreen.this, "Marquee needs update. Show marquee: " + (HomeScreen.this.showMarquee?"Yes":"No") + ". # Items: " + HomeScreen.this.topStories.size());
                    return true;
                }
            }
            else
            {
                HomeScreen.this.showMarquee = false;
                HomeScreen.this.topStories.clear();
                PLLog.debug(HomeScreen.this, "No news feeds selected. Hiding marquee. Setting: \"" + SettingsManager.getIntegerSet(Setting.NewsSelected) + "\"");
            }

            return false;
        }

        /**
         * Redraws the pages with the current buttons and marquee flag and fills the marquee when
         * it shows. It then restores the page index read before the rebuild and hides the
         * indicator when there is exactly one page. Finally it shows the content, clears the task
         * field and, outside the parent app, checks for the setup wizard.
         */
        protected void onPostExecute(Boolean needsUpdate)
        {
            PLLog.debug(HomeScreen.this, "Marquee needs update: " + (needsUpdate?"Yes":"No"));
            int currentItem = HomeScreen.this.pager.getCurrentItem();
            HomeScreen.this.updateHomeScreenIconBadges();

            if(HomeScreen.this.showMarquee)
            {
                PLLog.debug(HomeScreen.this, "Marquee wants load. Populating.");
                HomeScreen.this.marqueeWantsLoad = true;
                HomeScreen.this.populateMarquee();
            }

            HomeScreen.this.pager.setCurrentItem(currentItem);
            ((View) HomeScreen.this.pageIndicator).setVisibility(HomeScreen.this.homeScreenAdapter.getCount() == 1 ? View.GONE:View.VISIBLE);
            HomeScreen.this.viewSwitcher.setDisplayedChild(1);
            HomeScreen.this.loadMarqueeTask = null;
            HomeScreen.this.invalidateOptionsMenu();
            if(!PLUtil.isParentApp())
            {
                HomeScreen.this.tryShowSetupWizard();
            }

        }
    }

    /**
     * Sets each account button's icon resource to ic_account_new, publishing each button as it
     * goes.
     */
    private class ProfilePicLoader extends AsyncTask<HomeScreenButton.ButtonInfo, HomeScreenButton.ButtonInfo, Void>
    {
        private ProfilePicLoader()
        {
        }

        protected Void doInBackground(HomeScreenButton.ButtonInfo... infos)
        {
            for(HomeScreenButton.ButtonInfo info : infos)
            {
                info.mIcon = R.drawable.ic_account_new;
                this.publishProgress(info);
            }

            return null;
        }

        protected void onProgressUpdate(HomeScreenButton.ButtonInfo... infos)
        {
        }
    }

    /**
     * Hands a district change to PLUtil.changeDistrict with this activity.
     */
    private class ChangeDistrictReceiver extends BroadcastReceiver
    {
        private ChangeDistrictReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction() != null && intent.getAction().equalsIgnoreCase("BROADCAST_CHANGE_DISTRICT"))
            {
                PLUtil.changeDistrict(HomeScreen.this);
            }

        }
    }

    /**
     * Keeps the no-internet banner in step with connectivity changes.
     */
    private class ConnectionUpdateReceiver extends BroadcastReceiver
    {
        private ConnectionUpdateReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction() != null && intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                HomeScreen.this.noInternet.setVisibility(PLUtil.isNetworkOn()?View.GONE:View.VISIBLE);
            }

        }
    }

    /**
     * Loads one marquee image in the background and shows it in the item's holder, falling back to
     * the article's default background when there is no bitmap.
     */
    private class LoadMarqueeImage extends AsyncTask<Object, Void, Bitmap>
    {
        private String url;
        private Integer id;
        private MarqueeItemViewHolder tag;
        private String feedType;

        public LoadMarqueeImage(String url, Integer id, MarqueeItemViewHolder tag, String feedType)
        {
            this.url = url;
            this.id = id;
            this.tag = tag;
            this.feedType = feedType;
        }

        /**
         * When the download yields no file, the article's image URL is cleared in the database and
         * topStories is reloaded from the saved IDs, so the stored article no longer carries that
         * URL. An out-of-memory error while decoding is logged and gives a null bitmap. The
         * article ID leaves loadingImages in every case.
         */
        protected Bitmap doInBackground(Object... params)
        {
            Bitmap bitmap = null;
            try {
                try {
                    File imageFile = NetworkUtil.download(this.url);
                    if (imageFile != null) {
                        bitmap = PLUtil.decodeFile(imageFile);
                    } else {
                        Article article = DatabaseUtil.queryForId(Article.class, id);
                        if (article != null) {
                            article.setImageURL(null);
                            DatabaseUtil.update(article);
                        }
                        topStories = HomeScreen.this.getMarqueeItemsFromSetting();
                    }
                } catch (OutOfMemoryError e) {
                    PLLog.error(HomeScreen.this, "Out of memory error loading marquee image", e);
                }
            } finally {
                loadingImages.remove(this.id);
            }
            return bitmap;
        }

        /**
         * Switches the item to its image child and shows the bitmap, or the value from
         * marqueeDefaultBackground for this article when there is none.
         */
        protected void onPostExecute(Bitmap bitmap)
        {
            this.tag.toggle.setDisplayedChild(1);
            if(bitmap != null)
            {
                this.tag.background.setImageBitmap(bitmap);
            }
            else
            {
                this.tag.background.setImageResource(HomeScreen.this.marqueeDefaultBackground(this.id));
            }

        }
    }


}
