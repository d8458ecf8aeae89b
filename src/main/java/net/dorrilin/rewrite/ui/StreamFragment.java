/*
 * Shows a scrolling feed of mixed items in a RecyclerView: news and media posts, flyers,
 * marketplace listings, menu days, academic alerts, calendar events, organization statuses, inbox
 * messages and ads. loadActivityStream builds a fresh StreamAdapter and fetches ads. Either ad
 * callback then calls loadStream, which runs LoadStreamTask. On a full load the task first
 * publishes items stored locally through ORMLite, then requests a page from the server and turns
 * its "status" and "items" arrays into StreamItems. onPostExecute either replaces or appends them
 * in the adapter, which sorts them, inserts ads and saves them back. Binding the last row requests
 * the next page, using pageDateTime and tiebreakerIDs, which the fragment and task share.
 * Broadcast receivers drive reloads, deletions and scroll-to-top, inbox audio goes through one
 * shared MediaPlayer, and attachments are downloaded and opened when the download completes.
 */
package net.dorrilin.rewrite.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.NY19000966.schoolwires.mobile.AlertList;
import com.NY19000966.schoolwires.mobile.Api;
import com.NY19000966.schoolwires.mobile.ArticleViewPager;
import com.NY19000966.schoolwires.mobile.AttachType;
import com.NY19000966.schoolwires.mobile.Directory;
import com.NY19000966.schoolwires.mobile.FlyerDetail;
import com.NY19000966.schoolwires.mobile.Marketplace;
import com.NY19000966.schoolwires.mobile.MessageViewPager;
import com.NY19000966.schoolwires.mobile.PLUtil;
import com.NY19000966.schoolwires.mobile.R;
import com.NY19000966.schoolwires.mobile.Settings;
import com.NY19000966.schoolwires.mobile.SourceSelection;
import com.NY19000966.schoolwires.mobile.bottombar.BottomBarActivity;
import com.NY19000966.schoolwires.mobile.bottombar.SettingsFragment;
import com.NY19000966.schoolwires.mobile.bottombar.StreamActivity;
import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.squareup.picasso.Picasso;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.audioplayer.WaveformSeekBar;
import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.AccountClass;
import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PDFViewer;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.CafeteriaMenuDay;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.StreamItem;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.util.ToastUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.CircleView;
import net.dorrilin.common.widget.GridRecyclerView;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLNetworkImageView;
import net.dorrilin.common.widget.PLRecyclerViewHolder;
import net.dorrilin.widget.ProfileIcon;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosting the stream list. mActivity is set in onAttach only for the three host types
 * checked there, and onCreateView registers receivers on it, so the fragment relies on one of
 * those hosts. Several helpers also cast requireActivity() to a specific host, chosen by
 * PLUtil.isCallFromMoreScreen() and the host class.
 */
public class StreamFragment extends Fragment {

    /**
     * Request code passed to startActivityForResult when an inbox message is opened;
     * onActivityResult ignores results that carry any other code.
     */
    public static final int RESULT_INBOX_MESSAGE = 1001;

    /**
     * Replaced by a new instance on every loadActivityStream, which drops the rows shown so far;
     * receivers and callbacks reach the current instance through this field.
     */
    private StreamAdapter streamAdapter;
    /**
     * Decoded bitmaps keyed by image URL. loadImage's callbacks fill it, loadImage checks it
     * before starting a download, and onLowMemory empties it.
     */
    private LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
    private TextView emptyView;

    private ListRecyclerView streamListView;
    private ViewFlipper viewFlipper;
    private LinearLayout loadingView;
    private RelativeLayout streamView;
    private ConstraintLayout loadingBar;
    private ProgressBar mProgressBar;

    private TextView mStreamHeaderView;
    LinearLayoutManager mLayoutManager;

    private LoadStreamTask loadStreamTask;
    /**
     * Stream item ID of the inbox message last opened from the list, built as "messages - " plus
     * the message ID, e.g. "messages - 42". onActivityResult removes that ID from the adapter when
     * the viewer reports a deletion, then clears it.
     */
    private String currentMessage = null;
    /**
     * Set once a page comes back with an empty "items" array; after that, reaching the end of the
     * list no longer requests another page until a full load.
     */
    private boolean doneLoading = false;
    /**
     * Content type of the attachment last chosen for download in the attachments adapter.
     */
    private String downloadContentType = null;
    /**
     * True until a LoadStreamTask finishes; onPostExecute sets it to false, so later end-of-list
     * loads page onward. The sync broadcast and a swipe set it back to true before reloading. Each
     * task copies the value when it is built, so a later change does not affect a task already
     * running.
     */
    private boolean fullLoad = true;
    /**
     * Set once locally stored items have been shown during a full load.
     */
    private boolean hasCache = false;
    /**
     * Mirrors the last setLoading call. onBindViewHolder checks it so that binding the last row
     * does not start another page request while one is in progress.
     */
    private boolean loading = false;
    private MenuItem refresh, mSettingsMenuItem, mShareMenuItem;
    /**
     * Set when one of the eight source-change broadcasts arrives; the selections receiver does not
     * reload by itself.
     */
    private boolean needsRefresh = false;
    /**
     * Boundary time for the next page, parsed from the server's "nextMaxTime" in UTC. It is null
     * until the first response, and a full load sends null instead of this value.
     */
    private DateTime pageDateTime = null;
    /**
     * Every save task started by saveStreamItems, kept so onDestroy can cancel the ones still
     * running and empty the list.
     */
    private List<StreamItem.CreateOrUpdateTask> saveStreamTasks = new ArrayList<>();
    /**
     * Group name mapped to the IDs of items already received in that group. A paging request sends
     * these as exclusions along with pageDateTime, e.g. {"status":[5],"messages":[42,43]}.
     * Calendar events and statuses store getKey(), menu days store a {menuID, date} JSON object,
     * and other items store getKeyAsInteger(). A full load clears the map, and paging loads add to
     * it.
     */
    private Map<String, Set<Object>> tiebreakerIDs = new HashMap<>();
    /**
     * Static, so it is shared by all instances of the fragment. It is rebuilt on each
     * loadActivityStream, shown by downloadFile and dismissed by onDownloadComplete.
     */
    private static ProgressDialog loadingDialog;

    /**
     * The one player shared by every message row. It is created in playWaveformSeekbarAudio and
     * released on completion or in onDestroy.
     */
    private MediaPlayer mPlayer;
    /**
     * Holder whose audio control was tapped last; onPause resets its button to the play icon. It
     * is set before the player is created, so it is non-null whenever mPlayer is playing.
     */
    private StreamViewHolder mViewHolder;
    /**
     * Loop flag for the seek bar polling thread. It is set when playback starts and cleared on
     * completion and in onDestroy.
     */
    private boolean isAudioPlaying = false;
    /**
     * While true, the polling thread's UI update leaves the seek bar position and label alone.
     */
    private boolean isAudioSeekBarTracking = false;
    /**
     * Pending audio download for a message. It is cancelled before a new tap is handled and in
     * onPause, and cleared when the download finishes.
     */
    private PLUtil.DownloadAndUpdateAudioTask mAudioTask;
    /**
     * Together with a player that is not playing, tells isPaused that playback had started, so a
     * stopped player is not treated as a fresh one.
     */
    boolean playedAtLeastOnce;

    /**
     * Ad spacing for the stream location. A value of 0 turns off ad insertion in insertAds, and
     * the ad error callback sets that value.
     */
    private int adFrequency;
    /**
     * Ads for this load, shuffled once per loadActivityStream. insertAds reuses them in turn by
     * taking the ad count modulo the list size.
     */
    private List<Advertisement> ads;
    /**
     * Host activity as set in onAttach, or null for any other host. Receivers are registered on it
     * and the audio thread posts UI work to it.
     */
    private Activity mActivity;

    /**
     * Enabled with a listener only when the screen is opened from the More screen, and disabled
     * otherwise.
     */
    private SwipeRefreshLayout mSwipeRefresh;


    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public StreamFragment() {
    }

    /**
     * Stores the context as the host activity when it is one of the three accepted host classes,
     * and clears it otherwise. The casts only narrow a type that instanceof has already checked.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof BottomBarActivity)
            mActivity = (BottomBarActivity) context;
        else if (context instanceof StreamActivity)
            mActivity = (StreamActivity) context;
        else if (context instanceof SuperintendentActivity)
            mActivity = (SuperintendentActivity) context;
        else
            mActivity = null;
    }

    /**
     * Handles the return from MessageViewPager. Only whether the "deletedIndex" extra differs from
     * -1 matters, not its value.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes, or results with no data, leave the list untouched.
        if (requestCode != RESULT_INBOX_MESSAGE || data == null) {
            return;
        }

        int deletedIndex = data.getIntExtra("deletedIndex", -1);
        if (deletedIndex == -1) {
            return;
        }

        // remove the deleted message from the list
        if (currentMessage != null) {
            // The adapter's removeItems also deletes the matching stored row, so the message does
            // not return from the local cache on the next full load.
            streamAdapter.removeItems(currentMessage);
            currentMessage = null;
        }

    }

    /**
     * Inflates the layout, wires the views, registers four receivers on one shared filter, starts
     * the first load if the home API has run, and sets up swipe-to-refresh for the More screen
     * path.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_stream, container, false);

        viewFlipper = rootView.findViewById(net.dorrilin.common.R.id.stream);
        streamListView = rootView.findViewById(android.R.id.list);
        loadingView = rootView.findViewById(R.id.loading_overlay);
        streamView = rootView.findViewById(R.id.stream_layout);
        loadingBar = rootView.findViewById(net.dorrilin.common.R.id.pager_loading_bar);
        emptyView = rootView.findViewById(android.R.id.empty);
        mStreamHeaderView = rootView.findViewById(R.id.txtSectionHeader);
        mSwipeRefresh = rootView.findViewById(R.id.swipeRefresh);

        mProgressBar = rootView.findViewById(R.id.progressBar);
        // Tints the indeterminate spinner with the district's primary color; SRC_IN keeps the
        // drawable's shape and replaces its color.
        mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(requireContext(), R.color.district_primary_color), PorterDuff.Mode.SRC_IN);


        // Without this the fragment does not receive onOptionsItemSelected for the settings and
        // share items.
        setHasOptionsMenu(true);

        // Arguments are present when the screen is opened on the superintendent path. The header
        // then shows the "fromSuperintendent" text and gets new layout params with raw pixel
        // margins of 20 left and 40 above and below.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String value = bundle.getString("fromSuperintendent");
            mStreamHeaderView.setText(value);


            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(20, 40, 0, 40);


            mStreamHeaderView.setLayoutParams(params);
        }

        // All four receivers below are registered with this one filter of eleven actions, so each
        // of them receives every one of those actions and checks the action itself, ignoring the
        // rest.
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_NEWS_CHANGED");
        filter.addAction("BROADCAST_CALENDAR_CHANGED");
        filter.addAction("BROADCAST_INBOX_CHANGED");
        filter.addAction("BROADCAST_MEDIA_CHANGED");
        filter.addAction("BROADCAST_SPORTS_CHANGED");
        filter.addAction("BROADCAST_FLYER_CHANGED");
        filter.addAction("BROADCAST_MARKETPLACE_CHANGED");
        filter.addAction("BROADCAST_MENUS_CHANGED");

        filter.addAction("BROADCAST_STREAM_ITEMS_DELETED");

        filter.addAction("BROADCAST_ACTIVITY_STREAM_SYNC");
        filter.addAction("BROADCAST_STREAM_SCROLL_TO_TOP");

        // Reacts to the eight source-change actions by setting needsRefresh; it does not reload
        // the stream itself.
        selectionsChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                // equalsIgnoreCase also matches action strings that differ only in case.
                if (action.equalsIgnoreCase("BROADCAST_NEWS_CHANGED") ||
                        action.equalsIgnoreCase("BROADCAST_CALENDAR_CHANGED") ||
                        action.equalsIgnoreCase("BROADCAST_INBOX_CHANGED") ||
                        action.equalsIgnoreCase("BROADCAST_MEDIA_CHANGED") ||
                        action.equalsIgnoreCase("BROADCAST_SPORTS_CHANGED") ||
                        action.equalsIgnoreCase("BROADCAST_FLYER_CHANGED") ||
                        action.equalsIgnoreCase("BROADCAST_MARKETPLACE_CHANGED") ||
                        action.equalsIgnoreCase("BROADCAST_MENUS_CHANGED")) {
                    needsRefresh = true;
                }
            }
        };

        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
        ContextCompat.registerReceiver(mActivity, selectionsChangedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Removes the listed items from the adapter and from local storage. Broadcasts without a
        // "streamItemIDs" extra are ignored.
        itemsDeletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null) {
                    return;
                }
                if (intent.getAction().equalsIgnoreCase("BROADCAST_STREAM_ITEMS_DELETED") && intent.hasExtra("streamItemIDs")) {
                    ArrayList<String> streamItemIDs = intent.getStringArrayListExtra("streamItemIDs");
                    streamAdapter.removeItems(streamItemIDs);
                }
            }
        };

        ContextCompat.registerReceiver(mActivity, itemsDeletedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);


        // Reloads from scratch. loadActivityStream builds a new adapter, so the rows shown until
        // now disappear until the cached items or the new page arrive.
        mActivityStreamSyncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null) {
                    return;
                }
                if (intent.getAction().equalsIgnoreCase("BROADCAST_ACTIVITY_STREAM_SYNC")) {
                    Log.d("StreamFragment ======>>> ", "BroadcastReceiver onReceive activityStream called =====>>");
                    // A sync broadcast reloads from scratch: the request asks for the newest page
                    // without a page time or exclusions.
                    fullLoad = true;
                    loadActivityStream();
                }
            }
        };

        ContextCompat.registerReceiver(mActivity, mActivityStreamSyncReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);


        // Scrolls the list back to the top when the scroll-to-top action arrives.
        mStreamScrollToTopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null) {
                    return;
                }
                if (intent.getAction().equalsIgnoreCase("BROADCAST_STREAM_SCROLL_TO_TOP")) {
                    scrollToTop();
                }
            }
        };

        ContextCompat.registerReceiver(mActivity, mStreamScrollToTopReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Load the stream only when the home API has already been called
        if (PLUtil.getIsHomeApiCalled()) {
            // When the home API has not been called, nothing loads here. The list stays empty
            // until a sync broadcast, or a swipe on the More screen path, starts a load.
            loadActivityStream();
            Log.d("StreamFragment ======>>> ", "isHomeApiCalled activityStream called =====>>");
        } else{
            Log.d("StreamFragment ======>>> ", "isHomeApiCalled activityStream not called =====>>");
        }


        //Make SwipeToRefresh enable only when we come from More screen
        if (PLUtil.isCallFromMoreScreen()) {
            // On the More screen the section header is hidden and pull-to-refresh is turned on; on
            // other paths the header shows and the swipe gesture is off.
            mStreamHeaderView.setVisibility(View.GONE);

            //Swipe to Refresh
            setupSwipeToRefresh();
            mSwipeRefresh.setEnabled(true);
        } else {
            mStreamHeaderView.setVisibility(View.VISIBLE);
            mSwipeRefresh.setEnabled(false);
        }

        return rootView;
    }

    /**
     * Gives the swipe spinner the pink scheme color and attaches the refresh listener.
     * onCreateView calls it before enabling the layout on the More screen path.
     */
    public void setupSwipeToRefresh() {

        //SwipeRefresh
        mSwipeRefresh.setColorSchemeResources(R.color.rewrite_pink);
        // A swipe triggers the same full reload as a sync broadcast.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fullLoad = true;
                loadActivityStream();
            }

        });

    }

    /**
     * Ends the swipe spinner. onPostExecute calls it only on the More screen path, where swiping
     * is enabled.
     */
    private void stopRefresh() {
        mSwipeRefresh.setRefreshing(false);
    }

    /**
     * Smooth-scrolls to the first row, then waits for the scroll to settle. If the first visible
     * row is 0, it expands the app bar, which assumes a BottomBarActivity host.
     */
    public void scrollToTop() {

        // One-shot listener. It removes itself at the first idle state even when the list did not
        // reach the top, so repeated calls do not stack listeners.
        RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstItem = mLayoutManager.findFirstVisibleItemPosition();
                    if (firstItem == 0) {
                        ((BottomBarActivity) requireActivity()).mAppbarLayout.setExpanded(true);
                    }
                    recyclerView.removeOnScrollListener(this);
                }
            }
        };

        streamListView.smoothScrollToPosition(0);
        // The listener is added after the scroll request, so the state changes from this scroll
        // are what it observes.
        streamListView.addOnScrollListener(mScrollListener);
    }

    /**
     * Unregisters the four receivers registered in onCreateView, using the same instances stored
     * in the fields below. The download receiver is unregistered separately in onDestroy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        requireContext().unregisterReceiver(mActivityStreamSyncReceiver);
        requireContext().unregisterReceiver(itemsDeletedReceiver);
        requireContext().unregisterReceiver(selectionsChangedReceiver);
        requireContext().unregisterReceiver(mStreamScrollToTopReceiver);
    }

    /**
     * Receivers are kept as fields because unregisterReceiver needs the exact instances that were
     * registered.
     */
    BroadcastReceiver selectionsChangedReceiver;
    BroadcastReceiver itemsDeletedReceiver;
    BroadcastReceiver mActivityStreamSyncReceiver;
    BroadcastReceiver mStreamScrollToTopReceiver;

    /**
     * Starts a full reload. It resets the adapter and layout manager, fetches ads, and lets either
     * ad callback call loadStream, so the stream request waits for the ad request. It also
     * registers the download-complete receiver and builds the download dialog.
     */
    private void loadActivityStream() {
        streamAdapter = new StreamAdapter();
        streamListView.setAdapter(streamAdapter);
        mLayoutManager = new LinearLayoutManager(mActivity);
        streamListView.setLayoutManager(mLayoutManager);


        // Clears recorded ad impressions before a fresh ad set is fetched for this load.
        Api.clearAdImpressions();
        Advertisement.loadAdvertisementsFromServer(new net.dorrilin.common.PLUtil.Callback<List<Advertisement>>() {
            @Override
            public void onError(Exception error) {
                // A failed ad fetch still loads the stream; with ads null and adFrequency 0,
                // insertAds skips insertion.
                PLLog.error(requireActivity(), "Error fetching ads", error);
                ads = null;
                adFrequency = 0;
                loadStream();
            }

            @Override
            public void onSuccess(List<Advertisement> data) {
                ads = data;
                adFrequency = Advertisement.getFrequency(Advertisement.Location.STREAM);
                // Shuffles so that the order in which ads appear varies between loads; insertAds
                // then picks ads.get(count % size).
                Collections.shuffle(ads);
                loadStream();
            }
        }, Advertisement.Location.STREAM, "stream");

        /*Register receiver for File downloading*/
        IntentFilter filter = new IntentFilter();
        // Listens for the system DownloadManager's completion broadcast so onDownloadComplete can
        // open the downloaded attachment.
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        ContextCompat.registerReceiver(mActivity, onDownloadComplete, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Non-cancelable progress dialog, shown while an attachment downloads.
        loadingDialog = PLUtil.getProgressDialog(mActivity, "Downloading file...", false);
    }


    /**
     * Starts a stream page load with the current fullLoad value. A running task is cancelled
     * first, and because a cancelled AsyncTask goes to onCancelled instead of onPostExecute, its
     * results are dropped.
     */
    private void loadStream() {
        if (loadStreamTask != null && loadStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadStreamTask.cancel(true);
        }
        // The new task is stored in loadStreamTask so the next call and onDestroy can cancel it.
        PLUtil.executeSerialAsyncTask((loadStreamTask = new LoadStreamTask(this, fullLoad)));
    }


    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Handles the settings item, which opens Settings with a title and a caller marker, and the
     * share item. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.ab_settings) {
            Intent i = new Intent(requireContext(), Settings.class);
            i.putExtra("title", "Settings");
            i.putExtra("callFrom", "home_screen");
            startActivity(i);
            return true;
        }
        if (id == R.id.menu_share) {
            shareThisApp();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a share chooser with a subject built from the app name and the store link constant as
     * the text.
     */
    public void shareThisApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(net.dorrilin.common.R.string.Check_out_app, getString(com.shockwave.pdfium.R.string.app_name)));
        shareIntent.putExtra(Intent.EXTRA_TEXT, SettingsFragment.PLAY_STORE_LINK);
        startActivity(Intent.createChooser(shareIntent, "Share using..."));
    }

    /**
     * Does nothing beyond the superclass call.
     */
    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Cancels the ad callback, the stream task and any running save tasks, and stops playback and
     * releases the player before the fragment goes away.
     */
    @Override
    public void onDestroy() {
        // Clears the More screen flag, so screens created afterwards take the BottomBarActivity or
        // superintendent paths unless the flag is set again.
        PLUtil.setCallFromMoreScreen(false);
        // Uses the same "stream" tag as the ad request made in loadActivityStream.
        Advertisement.cancelLoadAdvertisementsCallback("stream");
        if (loadStreamTask != null && loadStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadStreamTask.cancel(true);
        }
        // Cancels each running save task and removes every task, so the list is empty afterwards.
        Iterator<StreamItem.CreateOrUpdateTask> iTask = saveStreamTasks.iterator();
        while (iTask.hasNext()) {
            StreamItem.CreateOrUpdateTask task = iTask.next();
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(true);
            }
            iTask.remove();
        }

        if (mPlayer != null && mPlayer.isPlaying())
            mPlayer.stop();
        // Ends the seek bar's update thread and frees the player, paused or stopped.
        isAudioPlaying = false;
        // Releases the player whether it was playing, paused or already stopped, and nulls the
        // field so the seek bar poll and later taps see no player.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }


        // unregisterReceiver throws IllegalArgumentException when the receiver was not registered,
        // as happens when loadActivityStream never ran; the exception is caught so onDestroy
        // continues.
        try {
            mActivity.unregisterReceiver(onDownloadComplete);
        } catch (IllegalArgumentException e) {

            System.out.printf(e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Frees the decoded thumbnails; later binds reload them through loadImage.
     */
    @Override
    public void onLowMemory() {
        clearCachedBitmaps();
        super.onLowMemory();
    }

    /**
     * Cancels a pending audio download and pauses playback, showing the play icon on the row that
     * was last tapped. The polling thread keeps running while paused, because pausing does not
     * clear isAudioPlaying.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mAudioTask != null) {
            mAudioTask.cancelPlayback();
        }
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            mViewHolder.audioPlayButton.setImageDrawable(ContextCompat.getDrawable(mActivity, net.dorrilin.common.R.drawable.rewrite_ic_media_play));
        }
    }

    /**
     * Appends a page. The adapter drops its old status items, merges in the new list, sorts it and
     * inserts ads into its own list, and then only the page's own items are saved with the
     * response.
     */
    private void addStreamItems(List<StreamItem> items, JSONObject apiResponse) {
        streamAdapter.addItems(items);
        streamAdapter.notifyDataSetChanged();
        saveStreamItems(items, apiResponse);
    }

    /**
     * Returns null when the URL has not been cached or has been evicted.
     */
    private Bitmap getCachedBitmap(String url) {
        return cache.get(url);
    }

    /**
     * Evicts every entry; bitmaps on screen stay until their rows are bound again.
     */
    private void clearCachedBitmaps() {
        cache.evictAll();
    }

    /**
     * Saves items together with the server response. A null response means the items came from
     * local storage, as in onProgressUpdate, or from a failed fetch, so nothing is written back.
     */
    private void saveStreamItems(List<StreamItem> items, JSONObject streamObj) {
        if (null != streamObj) {
            StreamItem.CreateOrUpdateTask task = new StreamItem.CreateOrUpdateTask(items, streamObj);
            saveStreamTasks.add(task);
            PLUtil.executeSerialAsyncTask(task);
        }
    }

    /**
     * Delegates waveform seek bar setup, or a progress reset when forReset is true, to a helper on
     * a newly constructed StreamActivity or BottomBarActivity, chosen by the More screen flag. For
     * a SuperintendentActivity host nothing happens.
     */
    public void setupWaveSeekbar(final WaveformSeekBar waveFormSeekbar, boolean forReset) {

        if (PLUtil.isCallFromMoreScreen()) {
            StreamActivity streamActivity = new StreamActivity();

            if (forReset) {
                streamActivity.updateWaveSeekbarProgress(waveFormSeekbar);
            } else {
                streamActivity.setupWaveSeekbar(waveFormSeekbar);
            }
        } else if (!(requireContext() instanceof SuperintendentActivity)) {

            BottomBarActivity bottomBarActivity = new BottomBarActivity();

            if (forReset) {
                bottomBarActivity.updateWaveSeekbarProgress(waveFormSeekbar);
            } else {
                bottomBarActivity.setupWaveSeekbar(waveFormSeekbar);
            }
        }

    }

    /**
     * LruCache throws on a null key or value, so either being null skips the put.
     */
    private void setCachedBitmap(String url, Bitmap bitmap) {
        if (null == url || null == bitmap) {
            return;
        }
        cache.put(url, bitmap);
    }

    /**
     * Switches the ViewFlipper page. A full load shows the loading overlay. A paging load keeps
     * the list visible with the thin loading bar. When loading finishes, the list shows if it has
     * rows, and otherwise the empty text shows.
     */
    private void setLoading(boolean isLoading) {
        loading = isLoading;
        if (isLoading) {
            if (fullLoad) {
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(loadingView));
                loadingBar.setVisibility(View.GONE);
            } else {
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));
                loadingBar.setVisibility(View.VISIBLE);
            }
        } else {
            // Counts ad rows too, so a stream that holds only ads still shows the list.
            if (streamAdapter.getItemCount() != 0) {
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));
                loadingBar.setVisibility(View.GONE);
            } else {
                emptyView.setText(net.dorrilin.common.R.string.no_stream_items);
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(emptyView));
            }
        }
    }

    /**
     * Replaces the whole list. setItems adopts this list object, so its sort and ad insertion also
     * change the list that is then passed to saveStreamItems.
     */
    private void setStreamItems(List<StreamItem> items, JSONObject streamObj) {
        streamAdapter.setItems(items);
        streamAdapter.notifyDataSetChanged();
        saveStreamItems(items, streamObj);
    }

    /**
     * Shows the refresh action view while loading and removes it afterwards; it does nothing while
     * the refresh item is null.
     */
    private void updateRefreshMenuItem() {
        if (refresh != null) {
            if (loading) {
                refresh.setActionView(R.layout.abs_refresh);
            } else {
                refresh.setActionView(null);
            }
        }
    }

    /**
     * Dismisses the download dialog and opens the file named by the static mFileName with
     * mDownloadContentType, both set by the last downloadFile call.
     */
    public BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            loadingDialog.dismiss();
            PLUtil.openDownloadedFile(mFileName, requireActivity(), mDownloadContentType);


        }
    };

    /**
     * Static, so the file name and type are shared across instances and the most recent
     * downloadFile call sets them.
     */
    private static String mFileName;
    private static String mDownloadContentType;

    /**
     * Background loader for one page. It keeps its own copy of fullLoad, and as an inner class it
     * reads and writes the fragment's pageDateTime, tiebreakerIDs and doneLoading directly.
     */
    private class LoadStreamTask extends AsyncTask<Void, List<StreamItem>, List<StreamItem>> {
        private StreamFragment fragment;
        /**
         * Raw server response, left null when the fetch fails; onPostExecute uses it to tell a
         * successful fetch from a failed one.
         */
        private JSONObject stream;
        private boolean fullLoad;

        /**
         * The fullLoad value is captured here, so resetting the fragment field later does not
         * change how this task runs.
         */
        public LoadStreamTask(StreamFragment fragment, boolean fullLoad) {
            this.fragment = fragment;
            this.fullLoad = fullLoad;
        }


        /**
         * Runs on the main thread before the background work, so the overlay or loading bar
         * appears before the request starts.
         */
        @Override
        protected void onPreExecute() {
            fragment.setLoading(true);
        }

        /**
         * Publishes stored items first on a full load, then builds tiebreaker exclusions and
         * fetches a page. It drops inbox messages that are deleted locally and returns the
         * remaining items, or an empty list when the fetch fails.
         */
        @Override
        protected List<StreamItem> doInBackground(Void... params) {
            List<StreamItem> itemsList = new ArrayList<>();
            List<Integer> deletedMessageIDs = new ArrayList<>();

            // Stored items appear before the network answers; publishProgress hands them to
            // onProgressUpdate on the main thread.
            if (fullLoad) {
                List<StreamItem> cached = getCachedItems();
                if (cached.size() > 0) {
                    publishProgress(cached);
                }
            }

            // Converts tiebreakerIDs into a JSON object of group name to array, e.g.
            // {"status":[5],"messages":[42]}. It stays null when nothing has been received yet.
            JSONObject tiebreakerExclusions = null;
            if (!fragment.tiebreakerIDs.isEmpty()) {
                tiebreakerExclusions = new JSONObject();
                for (String groupName : fragment.tiebreakerIDs.keySet()) {
                    JSONArray groupMembers = new JSONArray();
                    // noinspection ConstantConditions, it won't be null because of the loop
                    for (Object itemID : fragment.tiebreakerIDs.get(groupName)) {
                        groupMembers.put(itemID);
                    }
                    try {
                        //noinspection ConstantConditions it won't be null because of the check above
                        tiebreakerExclusions.put(groupName, groupMembers);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The future is filled by the request that Api.StreamGetPage issues, and getOrNull
            // waits on this background thread for it. A null result is treated as a failed fetch
            // below.
            VolleyFuture<JSONObject> future = new VolleyFuture<>();

            // A full load (first load, pull-to-refresh, sync) requests the newest page, without
            // page time or tiebreakers
            JSONObject data = Api.StreamGetPage(fullLoad ? null : pageDateTime,
                    fullLoad ? null : tiebreakerExclusions, future).getOrNull();

            if (data != null) {
                stream = data;

                // optString gives "" when the key is missing. The parsed value becomes the
                // boundary for the next paging request.
                String nextMaxTime = data.optString("nextMaxTime");
                pageDateTime = DateUtil.parseDateTime(nextMaxTime, "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);

                // IDs of inbox messages marked deleted locally; server items for those messages
                // are skipped below.
                String sql = "SELECT _id FROM InboxMessage WHERE deleted = 1";
                Cursor cursor = DatabaseUtil.executeSelectQuery(sql);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        deletedMessageIDs.add(cursor.getInt(0));
                    }
                    cursor.close();
                }

                // Each status object is tagged with group "status" before parsing, so it falls
                // into the "status" group that getCachedItems queries and that tiebreakerIDs use.
                // A status whose tag cannot be set is skipped.
                JSONArray statuses = data.optJSONArray("status");
                if (statuses != null) {
                    for (int i = 0; i < statuses.length(); i++) {
                        JSONObject status = statuses.optJSONObject(i);
                        try {
                            status.put("group", "status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            continue;
                        }
                        StreamItem item = StreamItem.fromJson(status, data);
                        itemsList.add(item);
                    }
                }

                // Array entries that are not objects, and entries that StreamItem.fromJson returns
                // null for, are skipped.
                JSONArray items = data.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject obj = items.optJSONObject(i);
                        if (obj != null) {
                            StreamItem streamItem = StreamItem.fromJson(obj, data);
                            if (streamItem == null) {
                                continue;
                            }
                            else if (streamItem.getType() == StreamItem.Type.INBOX_MESSAGE) {
                                // The message's first key as an Integer is compared with the
                                // deleted IDs, e.g. key 42 with 42 marked deleted means the item
                                // is left out.
                                Integer messageID = streamItem.getKeyAsInteger(0);
                                if (deletedMessageIDs.contains(messageID)) {
                                    continue;
                                }
                            }
                            itemsList.add(streamItem);
                        }
                    }
                }
            }

            // On a full load, stored items are deleted once the fetch has succeeded, and
            // onPostExecute saves the new list. If the fetch failed, the stored items stay.
            if (fullLoad && data != null) {
                StreamItem.deleteAllItems();
            }

            // Empty when the fetch failed or the page had no usable items.
            return itemsList;
        }

        /**
         * Reads stored items for the sources the user has enabled. Feed, calendar, media and menu
         * IDs come from the source selections. Public messages come from inbox organizations.
         * Private messages and alerts are included only when logged in, and status items are
         * always included.
         */
        private List<StreamItem> getCachedItems() {
            final List<StreamItem> cached = new ArrayList<>();
            final List<Integer> feedIDs = new ArrayList<>();
            final List<Integer> calendarIDs = new ArrayList<>();
            final List<Integer> mediaSourceIDs = new ArrayList<>();
            final List<Integer> cafeteriaMenuIDs = new ArrayList<>();
            final Set<Integer> inboxOrgIDs;

            // News and sports feed IDs are added only when their source types are enabled; the
            // voting feed IDs below are added without any source-type check.
            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.NEWS)) {
                Collection<Integer> newsFeedIDs = PLUtil.getSelectedFeedIDs(1);
                feedIDs.addAll(newsFeedIDs);
            }
            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.SPORTS)) {
                Collection<Integer> sportsFeedIDs = PLUtil.getSelectedFeedIDs(2);
                feedIDs.addAll(sportsFeedIDs);
            }
            Collection<Integer> votingFeedIDs = PLUtil.getSelectedFeedIDs(3);
            feedIDs.addAll(votingFeedIDs);
            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.CALENDAR)) {
                Collection<Integer> selectedCalendarIDs = PLUtil.getSelectedCalendarIDs(false);
                calendarIDs.addAll(selectedCalendarIDs);
            }
            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.MEDIA)) {
                Collection<Integer> selectedMediaSources = PLUtil.getSelectedMediaSources();
                mediaSourceIDs.addAll(selectedMediaSources);
            }
            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.MENUS)) {
                Set<Integer> selectedCafeteriaMenus = SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected);
                cafeteriaMenuIDs.addAll(selectedCafeteriaMenus);
            }
            // Organizations whose public messages are included in the cached stream.
            inboxOrgIDs = PLUtil.getInboxOrganizationIDs();

            // Raw SQL that is always true ("1 = 1") when logged in and always false ("1 = 2")
            // otherwise. When it is false, the private message and alert branches of the query
            // match nothing, while public messages and statuses are still returned.
            final String privateMessagesPredicate;
            if (PLUtil.isLoggedIn()) {
                privateMessagesPredicate = "1 = 1";
            } else {
                privateMessagesPredicate = "1 = 2";
            }

            // The query runs inside DatabaseUtil.executeBlock; the block returns null, so the
            // results are copied into the final list instead.
            DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {

                @Override
                public Object databaseTransaction(Data data) throws SQLException {
                    Dao<StreamItem, String> dao = data.getStreamItems();
                    QueryBuilder<StreamItem, String> queryBuilder = dao.queryBuilder();
                    // In ORMLite each where.in, eq or and call adds a clause, and where.or
                    // combines the clauses passed to it, so an item matching any one branch is
                    // returned.
                    Where<StreamItem, String> where = queryBuilder.where();
                    where.or(
                            where.in("feedID", feedIDs),
                            where.in("calendarID", calendarIDs),
                            where.in("mediaSourceID", mediaSourceIDs),
                            where.in("cafeteriaMenuID", cafeteriaMenuIDs),
                            where.and(
                                    where.eq("group", "messages"),
                                    where.eq("private", false),
                                    where.in("organizationID", inboxOrgIDs)
                            ),
                            where.and(
                                    where.raw(privateMessagesPredicate),
                                    where.eq("private", true),
                                    where.eq("group", "messages")
                            ),
                            where.and(
                                    where.raw(privateMessagesPredicate),
                                    where.eq("group", "alerts")
                            ),
                            where.eq("group", "status")
                    );
                    PreparedQuery<StreamItem> preparedQuery = queryBuilder.prepare();
                    // Logs the prepared SQL so the source filters can be checked in debug output.
                    PLLog.debug(fragment.requireActivity(), "Cached Stream Items Query: " + preparedQuery.getStatement());
                    List<StreamItem> items = dao.query(preparedQuery);
                    cached.addAll(items);
                    return null;
                }

            });
            return cached;
        }

        /**
         * Shows the stored items on the main thread. The null response keeps them from being saved
         * again.
         */
        @Override
        @SafeVarargs
        protected final void onProgressUpdate(List<StreamItem>... itemList) {
            fragment.hasCache = true;
            fragment.setStreamItems(itemList[0], null);
            // fullLoad is still true here, so setLoading keeps the full loading overlay over the
            // cached rows until onPostExecute.
            fragment.setLoading(true);
        }

        /**
         * Records tiebreaker IDs, marks the end of paging on an empty "items" array, and then
         * either replaces the list after a successful full load or appends the page.
         */
        @Override
        protected void onPostExecute(List<StreamItem> itemList) {
            // Later end-of-list loads become paging loads that send pageDateTime and the
            // exclusions.
            fragment.fullLoad = false;
            // A full load starts the stream again, so only its own items stand in the tiebreaker
            // and paging is open again until its own last page.
            if (fullLoad) {
                // A full load starts the tiebreaker set over and reopens paging.
                fragment.tiebreakerIDs.clear();
                fragment.doneLoading = false;
            }
            for (StreamItem item : itemList) {
                String group = item.getGroup();
                if (!fragment.tiebreakerIDs.containsKey(group)) {
                    fragment.tiebreakerIDs.put(group, new HashSet<>());
                }
                Set<Object> groupIDs = fragment.tiebreakerIDs.get(group);
                // The ID form stored depends on the item kind and matches what the server gets
                // back as exclusions in the next request.
                if (item.isCalendarEvent() || item.isStatus()) {
                    Object key = item.getKey();
                    // noinspection ConstantConditions it won't be null because of the check above
                    groupIDs.add(key);
                }
                else if (item.isMenuDay()) {
                    // A menu day is identified by menuID plus the detail's date string, e.g.
                    // {"menuID":7,"date":<the detail's date>}; if building this object fails, the
                    // item is left out of the set.
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("menuID", item.getDetail().optInt("menuID"));
                        obj.put("date", item.getDetail().optString("date"));
                        //noinspection ConstantConditions it won't be null because of the check above
                        groupIDs.add(obj);
                    } catch (JSONException e) {
                       continue;
                    }
                }
                else {
                    Object key = item.getKeyAsInteger();
                    // noinspection ConstantConditions it won't be null because of the check above
                    groupIDs.add(key);
                }
            }

            // Only an "items" array that is present and empty ends paging. A missing array or a
            // failed fetch leaves doneLoading as it was.
            if (null != stream) {
                JSONArray items = stream.optJSONArray("items");
                if (null != items && items.length() == 0) {
                    fragment.doneLoading = true;
                }
            }

            if (PLUtil.isCallFromMoreScreen()) {
                stopRefresh();
            }

            // A full load scrolls back to the top and clears active notifications, since the whole
            // stream has just been reloaded. A failed one keeps the stored items it shows.
            if (fullLoad && null != stream) {
                // A full load that succeeded replaces everything and saves the new list, which the
                // stored rows deleted in doInBackground make room for.
                fragment.setStreamItems(itemList, stream);
                // stopScroll ends any fling before the jump, so the list does not keep moving
                // after scrollToPosition(0).
                fragment.streamListView.stopScroll();
                fragment.streamListView.scrollToPosition(0);
                // Active notifications are cleared because the whole stream has just been
                // reloaded.
                ActiveNotification.deleteAll();
            } else {
                // Paging loads, and full loads whose fetch failed, append; with a null stream,
                // saveStreamItems writes nothing.
                fragment.addStreamItems(itemList, stream);
            }

            // Runs after the list is updated, so setLoading sees the new item count when it picks
            // the list or the empty view.
            fragment.setLoading(false);
        }

    }

    /**
     * Binds each item type to its own layout and acts as the click listener for every clickable
     * view; each view carries its holder as a tag.
     */
    private class StreamAdapter extends RecyclerView.Adapter<StreamViewHolder> implements View.OnClickListener {

        /**
         * Kept sorted by StreamItem's natural order, with ads inserted in place; getItemViewType
         * reads each item's type from here.
         */
        private List<StreamItem> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Derived from the hashCode of the string ID, so two different IDs can share a value.
         */
        @Override
        public long getItemId(int position) {
            return items.get(position).getId().hashCode();
        }

        /**
         * Binds the header, then the type-specific body. Binding the last row also triggers the
         * next page request.
         */
        @Override
        public void onBindViewHolder(StreamViewHolder holder, int position) {
            StreamItem item = items.get(position);
            holder.item = item;

            try {
                StreamItem.Type type = item.getType();

                JSONObject detail = item.getDetail();
                Organization organization = item.getOrganization();

                // Card title: sponsor name for ads, student name for alerts, a "regarding" line
                // for inbox messages that have one, and otherwise the organization name or "".
                if (item.isAd()) {
                    holder.cardTitleTextView.setText(item.getAd().getSponsorName());
                } else if (item.isAlert()) {
                    String studentName = detail.optString("studentName");
                    holder.cardTitleTextView.setText(studentName);
                } else {
                    if (type == StreamItem.Type.INBOX_MESSAGE && PLUtil.validateString(detail.optString("regarding"))) {
                        holder.cardTitleTextView.setText(detail.optString("regarding"));
                    } else {
                        if (organization == null) {
                            holder.cardTitleTextView.setText("");
                        } else {
                            holder.cardTitleTextView.setText(organization.getName());
                        }
                    }
                }

                // Header icon inputs. Most types use the detail's org thumbnail. Menu days and
                // academic alerts use the organization's own thumbnail, status items use
                // "displayOrgThumbnail" and ads use the sponsor thumbnail. Only academic alerts
                // and the default branch pass initials and a person picture.
                String initials;
                String userPictureURL;
                String url;
                switch (type) {

                    case FEED_ENTRY:
                        url = detail.optString("orgThumbnailUrl", "");
                        initials = userPictureURL = "";
                        break;
                    case FLYER:
                        url = detail.optString("orgThumbnailUrl", "");
                        initials = userPictureURL = "";
                        break;
                    case MEDIA_ENTRY:
                        url = detail.optString("orgThumbnailUrl", "");
                        initials = userPictureURL = "";
                        break;
                    case MARKETPLACE:
                        url = detail.optString("orgThumbnailUrl", "");
                        initials = userPictureURL = "";
                        break;
                    case CAFETERIA_MENU_DAY:
                        // use the organization's thumbnail
                        url = item.getOrganization().getThumbnail();
                        initials = userPictureURL = "";
                        break;
                    // getOrganization() is called without a null check here, so a missing
                    // organization throws into the catch at the end of this method, which logs it
                    // and rethrows.
                    case ACADEMIC_ALERT:
                        // use the organization's thumbnail
                        url = item.getOrganization().getThumbnail();
                        userPictureURL = detail.optString("studentPicUrlThumb");
                        initials = PLUtil.getInitials(detail.optString("studentName"));

                        break;
                    case CALENDAR_EVENT:
                        url = detail.optString("orgThumbnailUrl", "");
                        initials = userPictureURL = "";
                        break;
                    case ORG_STATUS:
                        url = detail.optString("displayOrgThumbnail", "");
                        initials = userPictureURL = "";
                        break;

                    case ADVERTISEMENT:
                        url = item.getAd().getSponsorThumbnailImageUrl();
                        initials = userPictureURL = "";
                        break;
                    default:
                        initials = detail.optString("regardingInitials", "");
                        userPictureURL = detail.optString("regardingPictureUrl", "");
                        url = detail.optString("orgThumbnailUrl", "");
                        break;
                }
                holder.profileIcon.init(initials, userPictureURL, url);

                boolean isAd = false;

                // Small source badge: feed and media entries use their type's icon, falling back
                // to a generic one when the type string is empty. Other types use fixed icons. Ads
                // hide the badge and set isAd.
                switch (type) {

                    case FEED_ENTRY:
                        String feedType = item.getDetail().optString("feedType");
                        if (feedType != null && feedType.length() > 0) {
                            holder.sourceImageView.setImageResource(Feed.getTypeImageResource(feedType));
                        } else {
                            holder.sourceImageView.setImageResource(R.drawable.ic_parentlink_small);
                        }
                        break;
                    case FLYER:
                        holder.sourceImageView.setImageResource(R.drawable.ic_flyers);
                        break;
                    case MARKETPLACE:
                        holder.sourceImageView.setImageResource(Marketplace.logoImage());
                        break;
                    case MEDIA_ENTRY:
                        String mediaType = item.getDetail().optString("sourceType");
                        if (mediaType != null && mediaType.length() > 0) {
                            holder.sourceImageView.setImageResource(Feed.getTypeImageResource(mediaType));
                        } else {
                            holder.sourceImageView.setImageResource(R.drawable.ic_parentlink_small);
                        }
                        break;
                    case CAFETERIA_MENU_DAY:
                        holder.sourceImageView.setImageResource(net.dorrilin.common.R.drawable.rewrite_ic_nutrislice);
                        break;
                    case CALENDAR_EVENT:
                        holder.sourceImageView.setImageResource(net.dorrilin.common.R.drawable.rewrite_ic_calendar_event);
                        break;
                    // The badge is hidden and not shown again, which only affects ad holders,
                    // because each type has its own view type and holders are reused only within a
                    // type.
                    case ADVERTISEMENT:
                        isAd = true;
                        holder.sourceImageView.setVisibility(View.GONE);
                        break;
                    default:
                        holder.sourceImageView.setImageResource(net.dorrilin.common.R.drawable.rewrite_ic_notification);
                        break;
                }

                // Subtitle: post and media dates as "d MMM yyyy", flyers and marketplace listings
                // use "dateString", calendar events use the calendar name, ads use the sponsor
                // label and the rest use a full date and time.
                switch (type) {

                    case FEED_ENTRY:
                    case MEDIA_ENTRY:
                    case FLYER:
                    case MARKETPLACE:
                        String formattedSubtitle = "";
                        if (type == StreamItem.Type.MEDIA_ENTRY || type == StreamItem.Type.FEED_ENTRY) {
                            formattedSubtitle = DateUtil.formatDateTime(item.getTime(), "d MMM yyyy");
                        } else if (type == StreamItem.Type.MARKETPLACE) {
                            formattedSubtitle = item.getDetail().optString("dateString", "");
                        } else if (type == StreamItem.Type.FLYER) {
                            formattedSubtitle = item.getDetail().optString("dateString", "");
                        }

                        holder.cardSubtitleTextView.setText(formattedSubtitle);
                        break;

                    case CAFETERIA_MENU_DAY:
                        DateUtil.parseDateTime(item.getDetail().optString("date"), "yyyy-MM-dd", PLUtil.getLoginOrgTimezone());
                        break;

                    case CALENDAR_EVENT:
                        holder.cardSubtitleTextView.setText(item.getDetail().optString("calendarName", ""));
                        break;

                    // The default covers alerts, status items, inbox messages and ads; isAd was
                    // set in the previous switch.
                    default:
                        if (isAd) {
                            holder.cardSubtitleTextView.setText(R.string.Sponsor);
                        } else {
                            String formattedTime = DateUtil.formatDateTime(item.getTime(), "MMM d, yyyy, hh:mm a");
                            holder.cardSubtitleTextView.setText(formattedTime);
                        }
                        break;
                }


                if (holder.bitmapLoader != null) {
                    holder.bitmapLoader.cancel();
                }


                // Feed and media rows show a view-on label and link icon. The three social feed
                // types get a "View on …" label, RSS and one other named source type get plain
                // "View", and any other type hides both views.
                switch (type) {

                    case MEDIA_ENTRY:
                    case FEED_ENTRY:
                        String viewOnText;
                        if ("TWITTER".equals(detail.optString("feedType", ""))) {
                            viewOnText = "View on Twitter";
                            holder.cardViewOnTextView.setText(viewOnText);
                            holder.cardViewOnTextView.setVisibility(View.VISIBLE);
                            holder.streamLinkIcon.setVisibility(View.VISIBLE);
                        } else if ("FACEBOOK".equals(detail.optString("feedType", ""))) {
                            viewOnText = "View on Facebook";
                            holder.cardViewOnTextView.setText(viewOnText);
                            holder.cardViewOnTextView.setVisibility(View.VISIBLE);
                            holder.streamLinkIcon.setVisibility(View.VISIBLE);
                        } else if ("RSS".equals(detail.optString("feedType", "")) || "SCHOOLWIRES".equals(detail.optString("feedType", "")) || "SCHOOLWIRES".equals(detail.optString("sourceType", ""))) {
                            viewOnText = "View";
                            holder.cardViewOnTextView.setText(viewOnText);
                            holder.cardViewOnTextView.setVisibility(View.VISIBLE);
                            holder.streamLinkIcon.setVisibility(View.VISIBLE);
                        } else if ("INSTAGRAM".equals(detail.optString("feedType", ""))) {
                            viewOnText = "View on Instagram";
                            holder.cardViewOnTextView.setText(viewOnText);
                            holder.cardViewOnTextView.setVisibility(View.VISIBLE);
                            holder.streamLinkIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.cardViewOnTextView.setVisibility(View.GONE);
                            holder.streamLinkIcon.setVisibility(View.GONE);
                        }
                        break;
                }


                // For non-ad rows, the view-on text and view button open the detail's "link" with
                // ACTION_VIEW. These listeners replace the adapter listener set in
                // onCreateViewHolder, and because they are set again on each bind they capture
                // this row's detail.
                if (type != StreamItem.Type.ADVERTISEMENT) {
                    if (holder.cardViewOnTextView != null) {
                        holder.cardViewOnTextView.setOnClickListener(v -> {
                            Uri articleUri = Uri.parse(detail.optString("link"));
                            Intent i = new Intent(Intent.ACTION_VIEW, articleUri);
                            startActivity(i);
                        });
                    }
                    if (holder.actionViewOnButton != null) {
                        holder.actionViewOnButton.setOnClickListener(v -> {
                            Uri articleUri = Uri.parse(detail.optString("link"));
                            Intent i = new Intent(Intent.ACTION_VIEW, articleUri);
                            startActivity(i);
                        });
                    }
                }


                switch (type) {

                    // Feed posts: the title is hidden when it repeats the summary. The body uses
                    // "plaintext" when present and "summary" otherwise. The image, if any, is
                    // sized from its reported dimensions.
                    case FEED_ENTRY:

                        String title = detail.optString("title", "");
                        // has() decides the source, so a "plaintext" key holding an empty string
                        // still wins over "summary".
                        String summary = detail.has("plaintext") ? detail.optString("plaintext", "") : detail.optString("summary");
                        // Case-insensitive prefix test, e.g. title "Game Night" and summary "Game
                        // night is Friday" gives an empty title. For the first social feed type
                        // the title is always cleared.
                        if ("TWITTER".equals(detail.optString("feedType", ""))
                                || summary.toLowerCase().startsWith(title.toLowerCase())) {
                            title = "";
                        }

                        String imageURL = detail.optString("imgUrl", "");

                        if (PLUtil.validateString(title)) {
                            holder.titleTextView.setText(title);
                            holder.titleTextView.setMaxLines(2);
                            holder.titleTextView.setEllipsize(TextUtils.TruncateAt.END);
                            holder.titleTextView.setVisibility(title.length() > 0 ? View.VISIBLE : View.GONE);
                        } else {
                            holder.titleTextView.setVisibility(View.GONE);
                        }

                        if (PLUtil.validateString(summary)) {
                            holder.bodyTextView.setText(summary);
                            holder.bodyTextView.setVisibility(View.VISIBLE);
                        } else {
                            holder.bodyTextView.setVisibility(View.GONE);
                        }

                        // A post counts as video when its feed type is "YOUTUBE" or it carries any
                        // valid videoUrl; the play overlay follows this flag.
                        boolean isYouTube = "YOUTUBE".equals(detail.optString("feedType", ""))
                                || PLUtil.validateString(detail.optString("videoUrl"));

                        holder.playVideoImage.setVisibility(isYouTube ? View.VISIBLE : View.GONE);

                        // Missing "imgHeight" or "imgWidth" default to 1, so loadImage then sizes
                        // the image as a square.
                        if (imageURL.length() > 0) {
                            holder.imageView.setVisibility(View.VISIBLE);
                            loadImage(imageURL, holder, detail.optInt("imgHeight", 1), detail.optInt("imgWidth", 1));
                        } else {
                            // Without an image, the spinner and play overlay are hidden too, and
                            // the title takes up to 10 lines instead of 2.
                            holder.imageView.setVisibility(View.GONE);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.playVideoImage.setVisibility(View.GONE);
                            // article does not have an image so place the text where it would go
                            holder.titleTextView.setText(title);
                            holder.titleTextView.setMaxLines(10);
                            holder.titleTextView.setEllipsize(TextUtils.TruncateAt.END);
                        }

                        // When both the title and the image are absent, the body's visibility
                        // follows the summary alone.
                        if (title.length() <= 0 && imageURL.length() <= 0) {
                            holder.bodyTextView.setVisibility(summary.length() > 0 ? View.VISIBLE : View.GONE);
                        }


                        // Turns URLs and email addresses in the body into links.
                        Linkify.addLinks(holder.bodyTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

                        // Looks up the view-on text and link icon again from the item view, after
                        // the listeners above were set.
                        holder.cardViewOnTextView = (TextView) holder.itemView.findViewById(R.id.tv_view_on);
                        holder.streamLinkIcon = (ImageView) holder.itemView.findViewById(R.id.stream_link_icon);

                        break;

                    // Flyers: the thumbnail is loaded through Picasso at the detail's size,
                    // defaulting to 1 by 1, and scaled to fit with a placeholder. A link row
                    // follows.
                    case FLYER:
                        PLUtil.analyticsTrackEvent("stream", "flyer_view", detail.optString("orgID"));
                        Picasso.get()
                                .load(detail.optString("thumbnailUrl"))
                                .resize(detail.optInt("imgWidth", 1), detail.optInt("imgHeight", 1))
                                .centerInside()
                                .placeholder(net.dorrilin.common.R.drawable.peachjar_default)
                                .into(holder.imageView);

                        // The website link takes priority; when present it is shown and the break
                        // leaves the switch, so the registration link shows only when there is no
                        // website.
                        final String website = detail.optString("link");
                        if (PLUtil.validateString(website)) {
                            holder.flyerLink.setVisibility(View.VISIBLE);
                            holder.flyerLink.setText(net.dorrilin.common.R.string.flyer_website);
                            holder.flyerLink.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // URLs ending in ".pdf" open in the in-app PDF viewer; others
                                    // go to ACTION_VIEW.
                                    if (website.endsWith(".pdf")) {
                                        Intent i = new Intent(requireActivity(), PDFViewer.class);
                                        i.putExtra("url", website);
                                        startActivity(i);
                                    } else {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(website));
                                        startActivity(i);
                                    }
                                }
                            });
                            break;
                        }

                        final String registration = detail.optString("registration");

                        if (PLUtil.validateString(registration)) {
                            holder.flyerLink.setVisibility(View.VISIBLE);
                            holder.flyerLink.setText(net.dorrilin.common.R.string.flyer_register);
                            holder.flyerLink.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (registration.endsWith(".pdf")) {
                                        Intent i = new Intent(requireActivity(), PDFViewer.class);
                                        i.putExtra("url", registration);
                                        startActivity(i);
                                    } else {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(registration));
                                        startActivity(i);
                                    }
                                }
                            });
                            break;
                        }

                        // With neither link, the row is hidden and its listener removed, so a
                        // reused holder does not keep another flyer's link.
                        holder.flyerLink.setVisibility(View.GONE);
                        holder.flyerLink.setOnClickListener(null);

                        break;

                    // Marketplace listings: the price is shown after ": ", an "open" listing adds
                    // the enter-at-checkout note, and the description and image are hidden when
                    // empty.
                    case MARKETPLACE:
                        PLUtil.analyticsTrackEvent("stream", "marketplace_view", detail.optString("organizationID"));

                        holder.titleTextView.setText(detail.optString("title"));

                        String baseAmountString = detail.optString("baseAmountString");
                        if (PLUtil.validateString(baseAmountString)) {
                            holder.priceTextView.setText(": " + baseAmountString);
                            holder.priceTextView.setVisibility(View.VISIBLE);
                        } else {
                            holder.priceTextView.setVisibility(View.GONE);
                        }

                        // optBoolean gives false when "open" is missing.
                        if (detail.optBoolean("open")) {
                            holder.detailsTextView.setText(net.dorrilin.common.R.string.Enter_amount_at_checkout);
                            holder.detailsTextView.setVisibility(View.VISIBLE);
                        } else {
                            holder.detailsTextView.setVisibility(View.GONE);
                        }

                        String description = detail.optString("description");
                        if (PLUtil.validateString(description)) {
                            holder.bodyTextView.setText(description);
                            holder.bodyTextView.setVisibility(View.VISIBLE);
                        } else {
                            holder.bodyTextView.setVisibility(View.GONE);
                        }
                        String imageUrl = detail.optString("imageUrl");
                        // optString turns a JSON null into the text "null" and a missing one into
                        // ""; both hide the image.
                        if (!PLUtil.validateString(imageUrl)) {
                            holder.imageViewNonInteractive.setVisibility(View.GONE);
                        } else {
                            // Loaded at the detail's size, defaulting to 1 by 1, and scaled to
                            // fit, with the marketplace default image as placeholder.
                            Picasso.get()
                                    .load(detail.optString("imageUrl"))
                                    .resize(detail.optInt("imgWidth", 1), detail.optInt("imgHeight", 1))
                                    .centerInside()
                                    .placeholder(Marketplace.defaultImage())
                                    .into(holder.imageViewNonInteractive);

                            holder.imageViewNonInteractive.setVisibility(View.VISIBLE);
                        }


                        break;

                    // Media entries: the HTML-stripped description becomes the title for one
                    // source type and the body for the rest. The image URL falls back from "url"
                    // to "url_small".
                    case MEDIA_ENTRY:
                        String mediaTitle = PLUtil.stripHTMLFromString(detail.optString("combinedDescription", ""));
                        String mediaUrl = detail.optString("url", "");
                        if (mediaUrl.length() == 0) {
                            mediaUrl = detail.optString("url_small", "");
                        }

                        // The source type match ignores case here, unlike the exact matches in the
                        // view-on switch above.
                        if (item.getDetail().optString("sourceType").equalsIgnoreCase("SCHOOLWIRES")) {
                            holder.titleTextView.setVisibility(View.VISIBLE);
                            holder.titleTextView.setText(mediaTitle);
                        } else {
                            holder.titleTextView.setVisibility(View.GONE);
                            holder.bodyTextView.setText(mediaTitle);
                        }

                        // This first load sizes the image from "height" and "width".
                        if (mediaUrl.length() > 0) {
                            loadImage(mediaUrl, holder, detail.optInt("height", 1), detail.optInt("width", 1));
                        } else {
                            holder.imageView.setVisibility(View.GONE);
                        }

                        // The body shows only when the stripped description is non-empty.
                        holder.bodyTextView.setVisibility(mediaTitle.length() > 0 ? View.VISIBLE : View.GONE);
                        Linkify.addLinks(holder.bodyTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);


                        holder.actionButton = (ImageButton) holder.itemView.findViewById(R.id.social_share_button);
                        // When there is a URL, loadImage runs again with "imgHeight" and
                        // "imgWidth". Its sizing and callback replace those of the first call,
                        // whose pending callback it cancels.
                        if (mediaUrl.length() > 0) {

                            holder.imageView.setVisibility(View.VISIBLE);
                            loadImage(mediaUrl, holder, detail.optInt("imgHeight", 1), detail.optInt("imgWidth", 1));
                        } else {

                            holder.imageView.setVisibility(View.GONE);
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        break;

                    // Menu days: an upcoming label for future dates, up to one thumbnail per image
                    // slot, the menu name and the item text.
                    case CAFETERIA_MENU_DAY:

                        if (organization != null) {
                            PLUtil.analyticsTrackEvent("stream", "cafeteria_view", String.valueOf(organization.getId()));
                        }

                        JSONObject items = detail.optJSONObject("items");
                        // The date is parsed in the login organization's time zone, so "upcoming"
                        // is judged against now in that zone.
                        DateTime itemDate = DateUtil.parseDateTime(item.getDetail().optString("date"), "yyyy-MM-dd", PLUtil.getLoginOrgTimezone());
                        boolean isFutureMenuDay = itemDate.isAfterNow();

                        holder.upcomingTextView.setVisibility(isFutureMenuDay ? View.VISIBLE : View.GONE);

                        List<String> menuImages = CafeteriaMenuDay.getImages(items);
                        holder.titleTextView.setText(detail.optString("name"));

                        // Slots past the number of images are hidden, e.g. 4 slots and 2 images
                        // shows 2 and hides 2; with no images the whole container is hidden.
                        if (PLUtil.validateCollection(menuImages)) {
                            for (int i = 0; i < holder.images.size(); i++) {
                                NetworkImageView view = holder.images.get(i);
                                if (i >= menuImages.size()) {
                                    view.setVisibility(View.GONE);
                                } else {
                                    view.setImageUrl(menuImages.get(i), NetworkUtil.getSharedImageLoader());
                                    view.setVisibility(View.VISIBLE);
                                }
                            }
                            holder.imagesContainer.setVisibility(View.VISIBLE);
                        } else {
                            holder.imagesContainer.setVisibility(View.GONE);
                        }

                        holder.bodyTextView.setText(CafeteriaMenuDay.getItemsText(items));
                        Linkify.addLinks(holder.bodyTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

                        break;

                    // Academic alerts: the toolbar is hidden for cafeteria balance alerts, whose
                    // tap launches the cafeteria app or link. For other alerts it shows only when
                    // a valid teacher contact email exists.
                    case ACADEMIC_ALERT:
                        if ("CafeteriaBalance".equals(detail.optString("alertType"))) {
                            // disable action buttons, launch cafeteria app on click
                            holder.toolbar.setVisibility(View.GONE);
                        } else if (PLUtil.validateString(detail.optString("teacherContactEmail"), true)) {
                            holder.toolbar.setVisibility(View.VISIBLE);
                        } else {
                            holder.toolbar.setVisibility(View.GONE);
                        }

                        holder.alertChevron.setVisibility(View.GONE);
                        // title
                        holder.titleTextView.setText(prettyNameForAlertType(detail.optString("alertType", "")));
                        // The subtitle falls back to the organization name when "courseName" is
                        // missing, and to "" when there is no organization either.
                        holder.subtitleTextView.setText(detail.optString("courseName", organization != null ? organization.getName() : ""));

                        // body
                        holder.bodyTextView.setText(getAlertText(detail));

                        Linkify.addLinks(holder.bodyTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

                        break;

                    // Calendar events: the event object is built from the detail when the item has
                    // none. Date, time and location rows are filled through updateCalendarField,
                    // and the description is shown when non-empty.
                    case CALENDAR_EVENT:
                        CalendarEvent event = item.getCalendarEvent();
                        if (event == null) {
                            event = CalendarEvent.fromJSON(detail);
                        }
                        // For all-day events the comparison end is one minute before the stored
                        // end, e.g. an end at 00:00 becomes 23:59 of the previous day, so the
                        // label does not spill into the next date.
                        boolean allDay = event.isAllDay();
                        DateTime startTime = event.getStart();
                        DateTime endTime = event.getEnd();
                        // if allday, expire at midnight of the previous day
                        DateTime compareTime = ((allDay) ? endTime.minusMinutes(1) : endTime);

                        String timeLabelText = CalendarEvent.getStreamDateString(requireActivity(), startTime, compareTime, allDay);
                        String textTime = CalendarEvent.getStreamTimeString(requireActivity(), startTime, compareTime, allDay);

                        boolean upcoming = startTime.isAfterNow();

                        holder.titleTextView.setText(detail.optString("summary", ""));

                        String startDate = CalendarEvent.getStreamStartDateNumberString(startTime, compareTime, allDay);

                        // Upcoming events get "Upcoming | " before the calendar name; otherwise
                        // the subtitle set earlier stays.
                        if (upcoming) {
                            holder.cardSubtitleTextView.setText("Upcoming" + " | " + item.getDetail().optString("calendarName", ""));
                        }
                        updateCalendarField(holder.calendarDateImageView, holder.dateTextView, timeLabelText);

                        updateCalendarField(holder.timeImageView, holder.timeTextView, textTime);

                        //Location
                        updateCalendarField(holder.locationImageView, holder.locationTextView, detail.optString("location", ""));

                        /*Details*/
                        if (detail.optString("description", "").equalsIgnoreCase("")) {
                            holder.detailsTextView.setVisibility(View.GONE);
                        } else {
                            holder.detailsTextView.setText(detail.optString("description", ""));
                            holder.detailsTextView.setVisibility(View.VISIBLE);
                        }

                        Linkify.addLinks(holder.detailsTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);


                        holder.actionButtonView = holder.itemView.findViewById(R.id.const_add_to_calender);
                        break;
                    // Status items: name as title, description as body when valid, and a color dot
                    // and background chosen from the status name.
                    case ORG_STATUS:
                        String orgStatusName = detail.optString("name", "");
                        JSONArray orgIDs = detail.optJSONArray("orgIDs");

                        if (orgIDs != null && orgIDs.length() > 1) {
                        }

                        String orgStatusDescription = detail.optString("description", "");
                        holder.titleTextView.setText(orgStatusName);
                        holder.bodyTextView.setText(orgStatusDescription);

                        holder.bodyTextView.setVisibility(PLUtil.validateString(orgStatusDescription) ? View.VISIBLE : View.GONE);

                        int color = Organization.colorForSchoolStatus(orgStatusName);
                        holder.statusColorView.setColor(color);

                        Organization.setBackgroundForSchoolStatus(holder.detailView, orgStatusName);

                        break;
                    // Inbox messages: subject, sender line, body, optional audio row and
                    // attachment grid.
                    case INBOX_MESSAGE:
                        holder.titleTextView.setText(detail.optString("subject", ""));

                        String senderText = detail.optString("sender", "");
                        // A sender equal to the organization name is blanked, which also hides the
                        // sender line below.
                        if (organization != null && organization.getName().equals(senderText)) {
                            // sender text is the org name, don't show it again
                            senderText = "";
                        }
                        holder.subtitleTextView.setText(getString(net.dorrilin.common.R.string.Sent_by_placeholder, senderText));
                        holder.subtitleTextView.setVisibility(senderText.length() > 0 ? View.VISIBLE : View.GONE);

                        // The body prefers "raw" and falls back to "plaintext" when "raw" is
                        // empty.
                        String messageBody = detail.optString("raw", "");
                        if (messageBody.length() == 0) {
                            messageBody = detail.optString("plaintext", "");
                        }
                        holder.bodyTextView.setText(messageBody);

                        // The audio row shows only for a positive "audioLength"; the label shows
                        // the audio string with the formatted length in parentheses.
                        boolean hasAudio = detail.has("audioLength") && detail.optDouble("audioLength", 0.0) > 0.0;
                        holder.audioRow.setVisibility(hasAudio ? View.VISIBLE : View.GONE);

                        if (hasAudio) {
                            double audioLength = detail.optDouble("audioLength", 0.0);
                            String audioLabel = String.format(
                                    "%1$s (%2$s)",
                                    getString(net.dorrilin.common.R.string.audio),
                                    PLUtil.formatTimeString(audioLength)
                            );
                            holder.audioLabel.setText(audioLabel);
                            holder.audioLabel.setVisibility(View.VISIBLE);
                            setupWaveSeekbar(holder.waveformSeekBar, false);
                        }

                        boolean hasAttachments = detail.optBoolean("hasAttachment", false);
                        holder.attachmentsListView.setVisibility(hasAttachments ? View.VISIBLE : View.GONE);

                        if (hasAttachments) {
                            holder.attachmentsAdapter.setItem(item);
                            JSONArray attachments = detail.optJSONArray("attachments");
                            // Grid height is fitted to the number of rows, e.g. 5 attachments in 3
                            // columns gives 5/3 = 1 plus 1 for the remainder, so 2 rows, 2 icon
                            // heights plus padding.
                            int attachCount = attachments == null ? 0 : attachments.length();
                            ViewGroup.LayoutParams lp = holder.attachmentsListView.getLayoutParams();
                            if (lp != null) {
                                int numColumns = holder.attachmentsListView.getNumColumns();
                                int numRows = (attachCount / numColumns) + (((attachCount % numColumns) == 0) ? 0 : 1);
                                Resources res = PLApplication.getContext().getResources();
                                lp.height = (int) (res.getDimension(R.dimen.messageDisplayIconSize) * numRows + res.getDimension(R.dimen.padding));
                                holder.attachmentsListView.setLayoutParams(lp);
                            }
                        }

                        break;

                    // Ads: title, content and an image sized to the screen width minus four
                    // paddings at a 4:3 ratio, e.g. 1080 minus 4 times 16 is 1016 wide and 762
                    // high.
                    case ADVERTISEMENT:
                        Advertisement ad = item.getAd();
                        String adTitle = ad.getTitle();
                        String content = ad.getContent();
                        String image = ad.getImageUrl();

                        int width = (int) Math.floor(PLUtil.getScreenSize().x - (getResources().getDimension(R.dimen.padding) * 4.0));
                        int height = (int) Math.floor(width * 0.75);

                        holder.titleTextView.setText(adTitle);
                        holder.bodyTextView.setText(content);

                        loadImage(image, holder, height, width);

                        // An impression is reported on every bind, so scrolling an ad out of view
                        // and back reports it again.
                        Api.AdvertisementTrackEvent(Advertisement.Event.IMPRESSION, ad.getId());
                        break;
                }

            } catch (NullPointerException e) {
                // NullPointerExceptions are logged with the item ID and its detail, pretty-printed
                // with an indent of 3, and then rethrown.
                PLLog.error(requireActivity(), "NullPointerException updating view for stream item " + item.getId(), e);
                try {
                    PLLog.debug(requireActivity(), item.getDetail().toString(3));
                } catch (JSONException e1) {
                    PLLog.error(requireActivity(), "Error parsing detail json", e1);
                }
                throw e;
            }

            // Paging trigger: binding the last row requests the next page unless the end was
            // reached or a load is running. The last row can be an ad.
            if (!doneLoading && !loading && position == items.size() - 1) {
                loadStream();
            }
        }

        /**
         * Opens the full view for a tapped item, choosing the screen by type.
         */
        private void openItemDetail(StreamViewHolder viewHolder) {
            final StreamItem item = viewHolder.item;
            StreamItem.Type type = item.getType();
            final JSONObject detail = item.getDetail();

            switch (type) {
                case FEED_ENTRY:
                    // Defaults: mashID 1 and entryID -1 when missing. The pager gets a one-item
                    // "topStories" list holding only this article.
                    int mashID = detail.optInt("mashID", 1);
                    int articleID = detail.optInt("feedEntryID", -1);
                    ArrayList<Integer> articleIds = new ArrayList<>();
                    articleIds.add(articleID);

                    Intent i = new Intent(requireActivity(), ArticleViewPager.class);
                    i.putExtra("mashID", mashID);
                    i.putExtra("entryID", articleID);
                    i.putExtra("title", requireActivity().getResources().getString(net.dorrilin.common.R.string.activity_stream_header));
                    i.putIntegerArrayListExtra("topStories", articleIds);
                    i.putExtra("regardingInitials", detail.optString("regardingInitials", ""));
                    i.putExtra("regardingPictureUrl", detail.optString("regardingPictureUrl", ""));
                    i.putExtra("orgThumbnailUrl", detail.optString("orgThumbnailUrl", ""));
                    startActivity(i);
                    break;

                case FLYER:
                    loadFlyerDetail(detail);
                    break;

                case MARKETPLACE:
                    PLUtil.visitWebsite(Marketplace.ssoUrl(detail.optString("url")), requireActivity());
                    break;

                case CAFETERIA_MENU_DAY:
                    String cafeteriaLink = item.getCafeteriaMenuDay().fullMenuUrl();
                    Intent webIntent = new Intent(requireActivity(), CustomLink.class);
                    webIntent.putExtra("url", cafeteriaLink);
                    webIntent.putExtra("title", detail.optString("name"));
                    startActivity(webIntent);
                    break;

                // Cafeteria balance alerts look up the student's account and launch the cafeteria
                // app, or open its URL in CustomLink. Without an account or app, nothing happens.
                case ACADEMIC_ALERT:
                    if ("CafeteriaBalance".equals(detail.optString("alertType"))) {
                        Account account = DatabaseUtil.queryForId(Account.class, detail.optInt("studentPersonID"));
                        if (account != null && account.hasCafeteriaAppOrUrl(detail.optInt("organizationID"))) {
                            Object appOrUrl = account.getCafeteriaAppOrUrl(detail.optInt("organizationID"));
                            if (appOrUrl instanceof JSONObject) {
                                ExternalApp.launch((JSONObject) appOrUrl, requireActivity());
                            } else {
                                Intent intent = new Intent(requireActivity(), CustomLink.class);
                                intent.putExtra("url", (String) appOrUrl);
                                intent.putExtra("title", detail.optString("title"));
                                startActivity(intent);
                            }
                        }
                    } else {
                        final boolean isAssignment = detail.optBoolean("isAssignment", false);

                        Intent intent;
                        // Graded assignment alerts open the alert list. Other assignment alerts
                        // open the assignment screen with the detail JSON, and class alerts open
                        // the class screen with the "fromAlert" flag and the account ID,
                        // defaulting to 0.
                        if (isAssignment && "AssignmentGraded".equals(detail.optString("alertType"))) {
                            intent = new Intent(requireActivity(), AlertList.class);
                            intent.putExtra("alertType", detail.optString("alertType"));
                            intent.putExtra("studentPersonID", detail.optInt("studentAccountID"));
                            intent.putExtra("sectionID", detail.optString("sectionID"));
                            intent.putExtra("organizationID", detail.optInt("organizationID"));
                        } else {
                            Class dest = isAssignment ? AccountAssignment.class : AccountClass.class;
                            intent = new Intent(requireActivity(), dest);
                            if (isAssignment) {
                                intent.putExtra("assignment", detail.toString());
                            } else {
                                intent.putExtra("class", detail.toString());
                                intent.putExtra("fromAlert", true);
                                intent.putExtra("accountID", detail.optInt("studentAccountID", 0));
                            }
                        }
                        startActivity(intent);
                    }
                    break;

                case CALENDAR_EVENT:
                    String eventInstanceID = detail.optString("eventInstanceID", "");
                    i = new Intent(requireActivity(), CalendarEventDetail.class);
                    i.putExtra("eventID", eventInstanceID);

                    startActivity(i);
                    break;

                // Status items covering more than one organization open the directory with
                // directoryID. A single one opens that organization's info screen if it is found
                // locally, passing directoryID only when it is non-zero.
                case ORG_STATUS:
                    Organization org;
                    int directoryID = detail.optInt("directoryID", 0);
                    JSONArray orgIDs = detail.optJSONArray("orgIDs");
                    if (orgIDs.length() > 1) {
                        // launch DirectoryActivity filtered
                        i = new Intent(requireActivity(), Directory.class);
                        i.putExtra("extraID", directoryID);
                        startActivity(i);
                    } else if ((org = DatabaseUtil.queryForId(Organization.class, orgIDs.optInt(0))) != null) {
                        // launch OrganizationInfo
                        i = new Intent(requireActivity(), OrganizationInfo.class);
                        i.putExtra("org", org);
                        if (directoryID != 0) {
                            i.putExtra("directoryID", directoryID);
                        }
                        startActivity(i);
                    }
                    break;

                case INBOX_MESSAGE:
                    int messageID = detail.optInt("messageID", 0);
                    // The recorded ID must equal the list item's getId() for onActivityResult's
                    // removeItems to find it.
                    currentMessage = "messages - " + messageID;
                    i = new Intent(requireActivity(), MessageViewPager.class);
                    i.putExtra("id", messageID);
                    // Started for a result, so a deletion in the viewer comes back to
                    // onActivityResult with RESULT_INBOX_MESSAGE.
                    startActivityForResult(i, RESULT_INBOX_MESSAGE);
                    break;

                // Ads open the detail intent built by Advertisement.viewDetailIntent.
                case ADVERTISEMENT:
                    Advertisement ad = item.getAd();
                    Intent intent = Advertisement.viewDetailIntent(requireActivity(), ad);
                    startActivity(intent);
                    break;
            }

        }

        /**
         * Tracks the tap and opens the flyer detail with its PDF, registration and website URLs.
         */
        private void loadFlyerDetail(JSONObject flyer) {
            PLUtil.analyticsTrackEvent("flyers", "tap", flyer.optString("orgID"));
            Intent i = new Intent(requireActivity(), FlyerDetail.class);
            i.putExtra("pdfUrl", flyer.optString("pdfUrl"));
            i.putExtra("registrationUrl", flyer.optString("registration"));
            i.putExtra("websiteUrl", flyer.optString("link"));
            startActivity(i);
        }

        /**
         * Routes a click by which of the holder's views was hit. Action views share or act first,
         * then images for non-ads, then audio, then visit views; anything else opens the detail. A
         * view without a holder tag is ignored.
         */
        @Override
        public void onClick(View view) {
            StreamViewHolder holder = (StreamViewHolder) view.getTag();

            if (holder == null) {
                return;
            }

            if (view == holder.actionButton || view == holder.actionButtonView) {
                actionButtonClicked(holder);
            } else if ((view == holder.imageView || view == holder.playVideoImage) && !holder.item.isAd()) {
                // Ad image clicks skip this branch and fall through to openItemDetail, which opens
                // the ad detail.
                imageClicked(holder);
            } else if (view == holder.audioRow || view == holder.audioPlayButton) {
                playAudio(holder);
            } else if (view == holder.visitButton || view == holder.adVisitButton || view == holder.visitButtonTv || view == holder.streamLinkIcon) {
                visitClicked(holder);
            } else
                openItemDetail(holder);

        }

        /**
         * Builds share text for feed, flyer, marketplace, media and menu items and opens a
         * chooser. Alerts email the teacher, calendar events offer to add to the device calendar,
         * and other types only log.
         */
        private void actionButtonClicked(StreamViewHolder holder) {
            StreamItem item = holder.item;

            StreamItem.Type type = item.getType();

            String body = "";
            JSONObject detail = item.getDetail();

            switch (type) {

                case FEED_ENTRY:
                    Article feedEntry = item.getFeedEntry();
                    body = "";
                    if (null != feedEntry) {
                        // Shares the title, a blank line and the link; when the item has no feed
                        // entry the body stays "".
                        body = feedEntry.getTitle() + "\n\n" + feedEntry.getLink();
                    }
                    break;

                case FLYER:
                    body = detail.optString("pdfUrl");
                    break;

                case MARKETPLACE:
                    body = detail.optString("url");
                    break;

                case MEDIA_ENTRY:
                    body = detail.optString("link");
                    break;

                case CAFETERIA_MENU_DAY:
                    body = item.getCafeteriaMenuDay().fullMenuUrl();
                    break;

                case ACADEMIC_ALERT:
                    String email = detail.optString("teacherContactEmail");
                    if (PLUtil.validateString(email, true)) {

                        PLUtil.sendEmail(email, requireActivity());
                    }
                    return;

                case CALENDAR_EVENT:
                    // The event is rebuilt from the detail JSON rather than taken from
                    // item.getCalendarEvent().
                    Intent calIntent = CalendarEvent.fromJSON(detail).getAddToDeviceIntent();

                    startActivity(Intent.createChooser(calIntent, getString(R.string.Add_to_device_calendar)));
                    return;

                default:
                    PLLog.debug(requireActivity(), ">> Action button for " + type + " not implemented.");
                    return;
            }

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");

            // Every shared type gets the same fixed subject line.
            i.putExtra(Intent.EXTRA_SUBJECT, "Check out this article:\n");
            i.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(i, getString(net.dorrilin.common.R.string.Share_using)));
        }

        /**
         * Ads report a tap and a conversion, then open the ad link in CustomLink under the sponsor
         * title; other items open their detail.
         */
        private void visitClicked(StreamViewHolder holder) {
            StreamItem item = holder.item;
            if(item.isAd()) {
                Advertisement ad = item.getAd();
                Api.AdvertisementTrackEvent(Advertisement.Event.TAP, ad.getId());
                Api.AdvertisementTrackEvent(Advertisement.Event.CONVERSION, ad.getId());
                Intent intent = new Intent(requireActivity(), CustomLink.class);
                intent.putExtra("url", ad.getLink());
                intent.putExtra("title", getString(R.string.Sponsor));
                startActivity(intent);
            }else {
                openItemDetail(holder);
            }

        }

        /**
         * Opens a video or image for feed and media items and the detail for flyers; marketplace
         * taps do nothing here.
         */
        private void imageClicked(StreamViewHolder holder) {
            StreamItem item = holder.item;
            JSONObject detail = item.getDetail();

            String videoUrl = null;
            String imageUrl = null;

            switch (item.getType()) {

                case FEED_ENTRY:
                    String feedType = detail.optString("feedType", "");
                    if ("YOUTUBE".equals(feedType)) {
                        // Video precedence: a "YOUTUBE" feed uses the "vnd.youtube:" scheme with
                        // the entry ID, otherwise any videoUrl, and only then the image.
                        videoUrl = "vnd.youtube:" + detail.optString("eID", "");
                    } else if (PLUtil.validateString(detail.optString("videoUrl"))) {
                        videoUrl = detail.optString("videoUrl");
                    } else if (detail.has("imgUrl")) {
                        imageUrl = detail.optString("imgUrl", "");
                    }
                    break;

                case FLYER:
                    loadFlyerDetail(detail);
                    break;

                case MARKETPLACE:
                    break;

                case MEDIA_ENTRY:
                    if (detail.has("url")) {
                        imageUrl = detail.optString("url", "");
                    } else if (detail.has("url_small")) {
                        imageUrl = detail.optString("url_small", "");
                    }
                    break;

                default:
                    PLLog.debug(requireActivity(), ">> Did not expect an image-clicked event from stream item with type: " + item.getType());
                    break;
            }

            if (PLUtil.validateString(videoUrl)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(videoUrl));
                // If no app handles a "YOUTUBE" URI, the same intent is retried with the web watch
                // URL. For other video URLs the exception is caught and nothing opens.
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    if ("YOUTUBE".equals(detail.optString("feedType"))) {
                        i.setData(Uri.parse("https://www.youtube.com/watch?v=" + detail.optString("eID", "")));
                        startActivity(i);
                    }
                }
            } else if (null != imageUrl && imageUrl.length() > 0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(imageUrl), "image/*");
                startActivity(i);
            }
        }

        /**
         * Sizes the image view to the available width and the image's aspect ratio, then shows a
         * cached bitmap or starts a load through the host activity. The callback applies the
         * result only if the holder still shows the same item.
         */
        private void loadImage(String url, final StreamViewHolder holder, int imgHeight, int imgWidth) {
            holder.imageView.setVisibility(View.VISIBLE);

            int imageWidth = holder.imageView.getWidth();
            // Before layout the width is 0, so it is estimated as the screen width minus the
            // list's and the image view's horizontal padding.
            if (imageWidth == 0) {
                Point screenSize = PLUtil.getScreenSize();
                int listPaddingWidth = streamListView.getPaddingLeft() + streamListView.getPaddingRight();
                int imagePaddingWidth = holder.imageView.getPaddingLeft() + holder.imageView.getPaddingRight();
                imageWidth = screenSize.x - listPaddingWidth - imagePaddingWidth;
            }

            // Height keeps the aspect ratio, e.g. imgHeight 600, imgWidth 800 and a width of 1000
            // gives ceil(600 × 1.25) = 750.
            int imageHeight = (int) Math.ceil(imgHeight * (imageWidth / (float) imgWidth));

            ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
            if (params != null) {
                params.width = imageWidth;
                params.height = imageHeight;
                holder.imageView.setLayoutParams(params);
            }

            final StreamItem originalItem = holder.item;

            Bitmap cachedThumbnail = getCachedBitmap(url);
            if (cachedThumbnail != null) {
                holder.imageView.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.imageView.setImageBitmap(cachedThumbnail);
            } else {
                // INVISIBLE keeps the view's space, so the row does not jump when the bitmap
                // arrives.
                holder.imageView.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);

                // Detaches the callback of an earlier load on this holder, so it cannot overwrite
                // the new image.
                if (null != holder.bitmapLoadedCallback && null != holder.loadBitmapTask) {
                    holder.loadBitmapTask.cancelCallback(holder.bitmapLoadedCallback);
                }

                holder.bitmapLoadedCallback = new net.dorrilin.common.PLUtil.BitmapLoadedCallback() {
                    @Override
                    public void bitmapLoaded(String url, Bitmap bitmap) {
                        setCachedBitmap(url, bitmap);
                        holder.progressBar.setVisibility(View.GONE);
                        // A recycled holder may now show another item; the bitmap is still cached
                        // but only applied when the item matches.
                        if (holder.item == originalItem) {
                            holder.imageView.setVisibility(View.VISIBLE);
                            holder.imageView.setImageBitmap(bitmap);
                        }
                        holder.bitmapLoadedCallback = null;
                        holder.loadBitmapTask = null;
                    }
                };

                // The loader comes from the host: StreamActivity on the More screen path,
                // PLActivity for a SuperintendentActivity host, and BottomBarActivity otherwise.
                // Each cast assumes that host.
                if (PLUtil.isCallFromMoreScreen()) {
                    holder.loadBitmapTask = ((StreamActivity) requireActivity()).loadBitmap(url, imageWidth, imageHeight, holder.bitmapLoadedCallback);
                } else if (requireContext() instanceof SuperintendentActivity) {
                    holder.loadBitmapTask = ((PLActivity) requireActivity()).loadBitmap(url, imageWidth, imageHeight, holder.bitmapLoadedCallback);
                } else {
                    holder.loadBitmapTask = ((BottomBarActivity) requireActivity()).loadBitmap(url, imageWidth, imageHeight, holder.bitmapLoadedCallback);
                }
            }
        }

        /**
         * Inflates the layout for the item type, collects the views that type uses into the
         * holder, and makes the listed views clickable through this adapter.
         */
        @Override
        public StreamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type is the Type ordinal returned by getItemViewType, so it maps back to
            // the Type directly.
            StreamItem.Type type = StreamItem.Type.values()[viewType];

            int layout = getItemViewLayout(type);
            View view = getLayoutInflater().inflate(layout, parent, false);
            final StreamViewHolder holder = new StreamViewHolder(view);

            holder.cardHeader = view.findViewById(net.dorrilin.common.R.id.card_header);
            holder.thumbnailImageView = (NetworkImageView) view.findViewById(net.dorrilin.common.R.id.card_image);
            holder.sourceImageView = (ImageView) view.findViewById(net.dorrilin.common.R.id.card_type_image);
            holder.cardTitleTextView = (TextView) view.findViewById(net.dorrilin.common.R.id.card_title);
            holder.cardSubtitleTextView = (TextView) view.findViewById(net.dorrilin.common.R.id.card_subtitle);

            holder.cardViewOnTextView = (TextView) view.findViewById(R.id.tv_view_on);

            // Feed and media layouts do not get the toolbar, bullet and timestamp lookups.
            if (type != StreamItem.Type.MEDIA_ENTRY && type != StreamItem.Type.FEED_ENTRY) {

                holder.toolbar = view.findViewById(R.id.stream_toolbar);
                holder.bulletView = holder.itemView.findViewById(R.id.view_bullet);
                holder.cardTimeStamp = (TextView) view.findViewById(R.id.tv_timestamp);

            }

            holder.profileIcon = (ProfileIcon) view.findViewById(R.id.stream_profile_icon);

            switch (type) {
                case FEED_ENTRY:
                    // No break here: feed entries also run the media case, so they get every
                    // social-post view plus the play overlay.
                    holder.playVideoImage = (ImageView) view.findViewById(R.id.stream_play_video);
                case MEDIA_ENTRY:
                    holder.titleTextView = (TextView) view.findViewById(R.id.stream_post_title);
                    holder.bodyTextView = (TextView) view.findViewById(R.id.stream_post_text);
                    holder.imageView = (ImageView) view.findViewById(R.id.stream_post_image);
                    holder.progressBar = (ProgressBar) view.findViewById(R.id.stream_post_loading);
                    holder.actionButton = (ImageButton) view.findViewById(R.id.social_share_button);

                    holder.cardViewOnTextView = (TextView) view.findViewById(R.id.tv_view_on);

                    holder.streamLinkIcon = (ImageView) view.findViewById(R.id.stream_link_icon);

                    holder.actionButtonView = view.findViewById(R.id.const_share);
                    holder.actionViewOnButton = view.findViewById(R.id.const_view);

                    //Progress bar custom color set
                    holder.progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(requireContext(), R.color.district_primary_color), PorterDuff.Mode.SRC_IN);

                    holder.clickableViews.add(holder.titleTextView);
                    holder.clickableViews.add(holder.bodyTextView);
                    // The view-on text is made clickable here, but onBindViewHolder replaces its
                    // listener for non-ad rows with the link opener.
                    holder.clickableViews.add(holder.cardViewOnTextView);
                    break;

                case FLYER:
                    holder.imageView = (ImageView) view.findViewById(R.id.stream_post_image);
                    holder.progressBar = (ProgressBar) view.findViewById(R.id.stream_post_loading);

                    //Progress bar custom color set
                    holder.progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(requireContext(), R.color.district_primary_color), PorterDuff.Mode.SRC_IN);

                    holder.actionButton = (ImageButton) view.findViewById(R.id.social_share_button);
                    holder.flyerLink = (TextView) view.findViewById(R.id.stream_flyer_link);

                    holder.imageLayout = (RelativeLayout) view.findViewById(R.id.rl_image);
                    holder.postContentLayout = (RelativeLayout) view.findViewById(R.id.ll_post_content);

                    break;

                case MARKETPLACE:
                    holder.imageViewNonInteractive = (ImageView) view.findViewById(com.facebook.login.R.id.image);
                    holder.actionButton = (ImageButton) view.findViewById(R.id.social_share_button);

                    holder.titleTextView = (TextView) view.findViewById(coil.svg.R.id.title);
                    holder.subtitleTextView = (TextView) view.findViewById(net.dorrilin.common.R.id.org_name);
                    holder.priceTextView = (TextView) view.findViewById(net.dorrilin.common.R.id.price);
                    holder.detailsTextView = (TextView) view.findViewById(coil.svg.R.id.info);
                    holder.bodyTextView = (TextView) view.findViewById(R.id.description);

                    holder.clickableViews.add(view.findViewById(R.id.top_row));
                    holder.actionButtonView = view.findViewById(R.id.const_share);
                    holder.clickableViews.add(holder.bodyTextView);
                    break;

                case CAFETERIA_MENU_DAY:
                    holder.upcomingTextView = (TextView) view.findViewById(net.dorrilin.common.R.id.card_header_upcoming_label);
                    holder.titleTextView = (TextView) view.findViewById(R.id.stream_menu_name);
                    holder.bodyTextView = (TextView) view.findViewById(R.id.stream_menu_items);
                    holder.actionButtonView = view.findViewById(R.id.const_share);

                    holder.imagesContainer = (ViewGroup) view.findViewById(R.id.stream_menu_images);
                    // Collects only the NetworkImageView children as image slots, in layout order;
                    // the slot count sets how many menu images can show.
                    holder.images = new ArrayList<>();
                    int childCount = holder.imagesContainer.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = holder.imagesContainer.getChildAt(i);
                        if (child instanceof NetworkImageView) {
                            NetworkImageView iview = (NetworkImageView) child;
                            // A resource ID of 0 shows no default or error image, so a slot stays
                            // blank until its image loads.
                            iview.setDefaultImageResId(0);
                            iview.setErrorImageResId(0);
                            holder.images.add(iview);
                        }
                    }

                    holder.actionButton = (ImageButton) view.findViewById(R.id.social_share_button);


                    holder.titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.clickableViews.add(holder.titleTextView);
                    holder.clickableViews.add(holder.bodyTextView);
                    break;

                case ACADEMIC_ALERT:
                    holder.alertChevron = view.findViewById(R.id.stream_alert_chevron);
                    holder.titleTextView = (TextView) view.findViewById(R.id.stream_alert_title);
                    holder.subtitleTextView = (TextView) view.findViewById(R.id.stream_alert_subtitle);
                    holder.bodyTextView = (TextView) view.findViewById(R.id.stream_alert_body);
                    holder.actionButton = (ImageButton) view.findViewById(R.id.stream_alert_action_button);
                    holder.clickableViews.add(holder.titleTextView);
                    holder.clickableViews.add(holder.subtitleTextView);
                    holder.clickableViews.add(holder.bodyTextView);
                    holder.clickableViews.add(holder.alertChevron);
                    break;

                case CALENDAR_EVENT:
                    holder.detailView = view.findViewById(R.id.stream_calendar_detail_view);
                    holder.titleTextView = (TextView) view.findViewById(R.id.stream_calendar_event_name);
                    holder.actionButtonView = view.findViewById(R.id.const_add_to_calender);
                    holder.actionButton = (ImageButton) view.findViewById(R.id.stream_calendar_add_button);
                    holder.dateTextView = (TextView) view.findViewById(R.id.stream_calendar_date);
                    holder.timeTextView = (TextView) view.findViewById(R.id.stream_calendar_time);
                    holder.locationTextView = (TextView) view.findViewById(R.id.stream_calendar_location);
                    holder.detailsTextView = (TextView) view.findViewById(R.id.stream_calendar_details);
                    holder.upcomingTextView = (TextView) view.findViewById(net.dorrilin.common.R.id.card_header_upcoming_label);

                    holder.calendarDateImageView = (ImageView) view.findViewById(R.id.stream_calendar_image);
                    holder.timeImageView = (ImageView) view.findViewById(R.id.stream_time_image);
                    holder.locationImageView = (ImageView) view.findViewById(R.id.stream_location_image);

                    holder.clickableViews.add(holder.detailView);
                    break;

                case ORG_STATUS:
                    holder.titleTextView = (TextView) view.findViewById(R.id.stream_org_status_name);
                    holder.bodyTextView = (TextView) view.findViewById(R.id.stream_org_status_description);
                    holder.statusColorView = (CircleView) view.findViewById(R.id.stream_org_status_color);
                    holder.viewSchoolButton = view.findViewById(R.id.stream_org_status_more);
                    holder.detailView = view.findViewById(R.id.stream_org_status_rect);
                    holder.streamLinkIcon = (ImageView) view.findViewById(R.id.stream_link_icon);
                    holder.clickableViews.add(holder.detailView);
                    holder.clickableViews.add(holder.viewSchoolButton);
                    holder.clickableViews.add(holder.streamLinkIcon);
                    break;

                case INBOX_MESSAGE:


                    holder.titleTextView = (TextView) view.findViewById(R.id.stream_message_subject);
                    holder.subtitleTextView = (TextView) view.findViewById(R.id.stream_message_sender);
                    holder.bodyTextView = (TextView) view.findViewById(R.id.stream_message_body);

                    holder.audioRow = view.findViewById(R.id.stream_message_audio_row);
                    holder.audioLabel = (TextView) view.findViewById(R.id.message_audio_label);
                    holder.audioPlayButton = (ImageView) view.findViewById(R.id.message_audio_play);

                    holder.waveformSeekBar = (WaveformSeekBar) view.findViewById(R.id.waveformSeekBar);
                    holder.customProgressBar = (ProgressBar) view.findViewById(R.id.progressCustomBar);

                    //Progress bar custom color set
                    holder.customProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(requireContext(), R.color.district_primary_color), PorterDuff.Mode.SRC_IN);

                    // Each message holder has its own attachments adapter, and the grid reports
                    // selections to it.
                    holder.attachmentsListView = (GridRecyclerView) view.findViewById(R.id.stream_message_attachments);
                    holder.attachmentsAdapter = new MessageAttachmentsListAdapter();
                    holder.attachmentsListView.setAdapter(holder.attachmentsAdapter);
                    holder.attachmentsListView.setOnItemSelectedListener(holder.attachmentsAdapter);

                    holder.clickableViews.add(holder.titleTextView);
                    holder.clickableViews.add(holder.subtitleTextView);
                    holder.clickableViews.add(holder.bodyTextView);
                    holder.clickableViews.add(holder.audioRow);
                    holder.clickableViews.add(holder.audioPlayButton);
                    break;

                case ADVERTISEMENT:
                    holder.titleTextView = (TextView) view.findViewById(R.id.stream_ad_title);
                    holder.bodyTextView = (TextView) view.findViewById(R.id.stream_ad_content);
                    holder.imageView = (ImageView) view.findViewById(R.id.stream_ad_image);
                    holder.progressBar = (ProgressBar) view.findViewById(R.id.stream_ad_progress_bar);
                    //Progress bar custom color set
                    holder.progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(requireContext(), R.color.district_primary_color), PorterDuff.Mode.SRC_IN);

                    holder.adVisitButton = view.findViewById(R.id.stream_ad_visit_button);
                    holder.visitButtonTv = (TextView) view.findViewById(R.id.tv_view_on);
                    holder.streamLinkIcon = (ImageView) view.findViewById(R.id.stream_link_icon);
                    holder.clickableViews.add(holder.titleTextView);
                    holder.clickableViews.add(holder.bodyTextView);
                    holder.clickableViews.add(holder.adVisitButton);
                    holder.clickableViews.add(holder.visitButtonTv);
                    holder.clickableViews.add(holder.streamLinkIcon);
                    break;
            }

            // media entries don't open the item detail from the card header
            if (type != StreamItem.Type.MEDIA_ENTRY) {
                holder.clickableViews.add(holder.cardHeader);
            }

            // Optional views are added only when the type's layout provided them.
            if (holder.actionButton != null) {
                holder.clickableViews.add(holder.actionButton);
            }

            if (holder.actionButtonView != null) {
                holder.clickableViews.add(holder.actionButtonView);
            }

            if (holder.imageView != null) {
                holder.clickableViews.add(holder.imageView);
            }

            if (holder.playVideoImage != null) {
                holder.clickableViews.add(holder.playVideoImage);
            }

            // The tag lets onClick get back from the clicked view to its holder and item.
            for (View v : holder.clickableViews) {
                v.setTag(holder);
                v.setOnClickListener(this);
            }

            return holder;
        }

        /**
         * Hides the spinner and detaches a pending bitmap callback, so a load that finishes later
         * does not write into the reused holder.
         */
        @Override
        public void onViewRecycled(StreamViewHolder viewHolder) {
            super.onViewRecycled(viewHolder);
            if (null != viewHolder.progressBar) {
                viewHolder.progressBar.setVisibility(View.GONE);
            }
            if (null != viewHolder.loadBitmapTask && null != viewHolder.bitmapLoadedCallback) {
                viewHolder.loadBitmapTask.cancelCallback(viewHolder.bitmapLoadedCallback);
                viewHolder.loadBitmapTask = null;
                viewHolder.bitmapLoadedCallback = null;
            }
        }

        /**
         * Acts as a three-state toggle on the shared player: pause while playing, resume when
         * paused, otherwise download the message audio and start a new player.
         */
        private void playAudio(final StreamViewHolder holder) {
            // While the download spinner shows, taps are ignored, so one download runs at a time.
            if (holder.customProgressBar.getVisibility() == View.VISIBLE) {
                return;
            }
            if (mAudioTask != null) {
                mAudioTask.cancelPlayback();
            }
            // Remembered so onPause can reset this row's play icon.
            mViewHolder = holder;
            if (mPlayer != null && mPlayer.isPlaying()) {
                holder.audioPlayButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), net.dorrilin.common.R.drawable.rewrite_ic_media_play));
                mPlayer.pause();
            } else if (mPlayer != null && isPaused()) {
                // The shared player resumes the audio it last loaded.
                mPlayer.start();
                holder.audioPlayButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), net.dorrilin.common.R.drawable.rewrite_ic_media_pause));
            } else {
                // Tints the download spinner with a fixed color literal.
                holder.customProgressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#C56FD5"), PorterDuff.Mode.MULTIPLY);
                holder.customProgressBar.setVisibility(View.VISIBLE);
                holder.audioPlayButton.setVisibility(View.INVISIBLE);

                // A missing "messageID" defaults to 0.
                Integer messageID = Integer.valueOf(holder.item.getDetail().optInt("messageID", 0));
                mAudioTask = PLUtil.downloadAndUpdateAudio(requireActivity(), messageID, new PLCallback<Boolean, Void>() {
                    @Override
                    public void onPostExecute(Boolean success) {
                        mAudioTask = null;
                        holder.customProgressBar.setVisibility(View.GONE);
                        holder.audioPlayButton.setVisibility(View.VISIBLE);
                        // Playback starts only after a successful download; on failure the play
                        // button simply returns.
                        if (success) {
                            holder.audioPlayButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), net.dorrilin.common.R.drawable.rewrite_ic_media_pause));
                            playWaveformSeekbarAudio(holder);
                        }
                    }
                });
            }
        }

        /**
         * Only called after mPlayer has been checked non-null.
         */
        public boolean isPaused() {
            return !mPlayer.isPlaying() && playedAtLeastOnce;
        }

        /**
         * Creates a new player on the downloaded audio file, starts it, and starts a thread that
         * moves the seek bar and label every 50 ms. Completion releases the player and resets the
         * seek bar.
         */
        private void playWaveformSeekbarAudio(StreamViewHolder holder) {

            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    isAudioPlaying = false;
                    // The null check covers a player already released by onDestroy.
                    if (mPlayer != null) {
                        mPlayer.stop();
                        mPlayer.release();
                        mPlayer = null;

                        holder.audioPlayButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), net.dorrilin.common.R.drawable.rewrite_ic_media_play));

                        // forReset true makes the helper reset the seek bar's progress instead of
                        // setting it up.
                        setupWaveSeekbar(holder.waveformSeekBar, true);
                    }
                }
            });

            try {

                // The descriptor may be closed once setDataSource returns, so try-with-resources
                // closes the stream before prepare.
                try (FileInputStream inputStream = new FileInputStream(PLUtil.getAudioFilePath())) {
                    mPlayer.setDataSource(inputStream.getFD());
                }
                mPlayer.prepare();
                mPlayer.setVolume(1f, 1f);
                mPlayer.start();
                playedAtLeastOnce = true;
                isAudioPlaying = true;
                // Duration is in milliseconds, matching the getCurrentPosition values the poll
                // sets as progress.
                holder.waveformSeekBar.setMaxProgress(mPlayer.getDuration());

                /*Update label and wave-form SeekBar*/
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Stops when playback completes or the fragment is destroyed, which clear
                        // isAudioPlaying. Pausing does not clear it, so the loop keeps running
                        // while paused.
                        while (isAudioPlaying) {
                            try {
                                // Polls every 50 ms; an interrupted sleep is printed and the loop
                                // continues.
                                Thread.sleep(50L);
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                            // Seek bar and label changes are posted to the UI thread through the
                            // host activity.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAudioSeekBarTracking && isAudioPlaying && mPlayer != null) {
                                        int currentPos = mPlayer.getCurrentPosition();
                                        holder.waveformSeekBar.setProgress(currentPos);

                                        // Integer division drops the fraction before the float
                                        // conversion, e.g. 65432 ms gives 65.0 seconds.
                                        float convertToSec = currentPos / 1000;
                                        String audioLabel = String.format(
                                                "%1$s (%2$s)",
                                                mActivity.getResources().getString(net.dorrilin.common.R.string.audio),
                                                PLUtil.formatTimeString((convertToSec))
                                        );
                                        holder.audioLabel.setText(audioLabel);
                                    }

                                }
                            });
                        }
                    }
                }).start();

            } catch (IOException e) {
                PLLog.error("IOException trying to play audio", e);
            }
        }

        /**
         * Maps the six known alert keys to titles; any other key gets the generic alert title.
         */
        private String prettyNameForAlertType(String alertTypeKey) {
            switch (alertTypeKey) {
                case "MissingAssignment":
                    return getString(net.dorrilin.common.R.string.alert_title_missing_assignment);
                case "AssignmentGraded":
                    return getString(net.dorrilin.common.R.string.alert_title_assignment_graded);
                case "LowAssignmentScore":
                    return getString(net.dorrilin.common.R.string.alert_title_low_score);
                case "ClassGradeDropped":
                    return getString(net.dorrilin.common.R.string.alert_title_class_grade_drop);
                case "ClassGradeUpdate":
                    return getString(net.dorrilin.common.R.string.alert_title_class_grade_update);
                case "CafeteriaBalance":
                    return getString(net.dorrilin.common.R.string.alert_title_cafeteria_balance);
                default:
                    return getString(net.dorrilin.common.R.string.alert);
            }
        }

        /**
         * A non-empty "alertDescription" is used as is; otherwise the text is built from the alert
         * type and its fields, with the generic alert text for unknown types.
         */
        public String getAlertText(JSONObject detail) {
            if (detail.optString("alertDescription").length() > 0) {
                return detail.optString("alertDescription");
            }
            String alertType = detail.optString("alertType", "");
            String assignmentName = detail.optString("description", "");
            String formattedDueDate = detail.optString("dueDate", "");
            String gradeDisplay = detail.optString("gradeDisplay", "");
            String score = detail.optString("score", "");

            switch (alertType) {
                case "MissingAssignment":
                    // The due date is reparsed and shown as "MMM d, yyyy".
                    DateTime dueDateTime = DateUtil.parseDateTime(formattedDueDate);
                    formattedDueDate = DateUtil.formatDateTime(dueDateTime, "MMM d, yyyy");
                    return getString(net.dorrilin.common.R.string.stream_alert_text_missing_assignment, assignmentName, formattedDueDate);
                case "AssignmentGraded":
                    return getString(net.dorrilin.common.R.string.stream_alert_text_assignment_graded, assignmentName, score);
                case "LowAssignmentScore":
                    return getString(net.dorrilin.common.R.string.stream_alert_text_low_assignment_score, assignmentName, score);
                case "ClassGradeDropped":
                    return getString(net.dorrilin.common.R.string.stream_alert_text_class_grade_drop, gradeDisplay);
                case "ClassGradeUpdate":
                    return getString(net.dorrilin.common.R.string.stream_alert_text_class_grade_update, gradeDisplay);
                case "CafeteriaBalance":
                    String balance = detail.optString("balance");
                    return getString(net.dorrilin.common.R.string.stream_alert_text_cafeteria_balance, balance);
                default:
                    return getString(net.dorrilin.common.R.string.alert);
            }
        }

        /**
         * Each type gets its own view type, so holders are reused only within a type.
         */
        @Override
        public int getItemViewType(int position) {
            StreamItem item = items.get(position);
            return item.getType().ordinal();
        }

        /**
         * Returns 0 for a type without a case here.
         */
        public int getItemViewLayout(StreamItem.Type type) {
            switch (type) {
                case FEED_ENTRY:
                case MEDIA_ENTRY:
                    return R.layout.rewrite_stream_social_post;

                case FLYER:
                    return R.layout.stream_flyer;

                case MARKETPLACE:
                    return R.layout.rewrite_stream_marketplace;

                case CAFETERIA_MENU_DAY:
                    return R.layout.rewrite_stream_cafeteria_menu_day;

                case ACADEMIC_ALERT:
                    return R.layout.stream_academic_alert;

                case CALENDAR_EVENT:
                    return R.layout.rewrite_stream_calendar_event;

                case ORG_STATUS:
                    return R.layout.rewrite_stream_org_status;

                case INBOX_MESSAGE:
                    return R.layout.rewrite_stream_message;

                case ADVERTISEMENT:
                    return R.layout.rewrite_stream_ad;
            }
            return 0;
        }

        /**
         * Merges a page. Existing status items are removed first so the page's statuses replace
         * them, then everything is sorted and ads are inserted. Ads already in the list stay and
         * count toward insertAds' ad count.
         */
        public void addItems(List<StreamItem> newItems) {
            Iterator<StreamItem> iItem = items.iterator();
            while (iItem.hasNext()) {
                StreamItem item = iItem.next();
                if (item.isStatus()) {
                    iItem.remove();
                }
            }
            items.addAll(newItems);
            // Sorting after the merge interleaves the new items with the old ones by StreamItem's
            // order instead of appending them at the end.
            Collections.sort(items);
            insertAds();
        }

        /*
         * insert ads based on the group of items
         * */
        private void insertAds() {
            // Counts the ads already present, then repeatedly asks for the next ad position. Each
            // ad goes in before the item at that position, with a time one second after that
            // item's time. Insertion stops at the first position past the end.
            if (adFrequency != 0 && PLUtil.validateCollection(ads)) {
                int adsInserted = 0;
                for (StreamItem i : items) {
                    if (i.isAd()) {
                        adsInserted++;
                    }
                }

                while (true) {
                    int currentPosition = PLUtil.generateAdvertisementIndex(adsInserted, adFrequency, Advertisement.Location.STREAM);
                    if (currentPosition >= items.size()) {
                        break;
                    }
                    StreamItem afterItem = items.get(currentPosition);
                    // Ads are chosen in turn, e.g. with 3 ads and 4 already inserted, ads.get(1)
                    // comes next.
                    StreamItem adItem = StreamItem.forAd(ads.get(adsInserted % ads.size()), afterItem.getTime().plusSeconds(1));
                    items.add(currentPosition, adItem);

                    adsInserted++;
                }
            }
        }

        // Shows the text with its label, or hides both when the text is empty.
        private void updateField(TextView labelView, TextView textView, String text) {
            if (labelView == null || textView == null) {
                return;
            }

            if (text.length() == 0) {
                labelView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                labelView.setVisibility(View.VISIBLE);
                textView.setText(text);
            }
        }

        // Shows the text in the calendar section, or hides both views when it is empty; the icon stays hidden.
        private void updateCalendarField(ImageView imageView, TextView textView, String text) {
            if (imageView == null || textView == null) {
                return;
            }

            if (text.length() == 0) {
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);

                imageView.setVisibility(View.GONE);
                textView.setText(text);
            }
        }


        /**
         * Adopts the given list object instead of copying it, so the sort and ad insertion also
         * change the caller's list.
         */
        public void setItems(List<StreamItem> newItems) {
            this.items = newItems;
            Collections.sort(this.items);
            insertAds();
        }

        /**
         * Convenience form that wraps the IDs in a list.
         */
        public void removeItems(String... itemIDs) {
            removeItems(PLUtil.newArrayList(itemIDs));
        }

        /**
         * Removes items whose IDs are listed, deletes those found from local storage and refreshes
         * the list. The scan stops once every listed ID has been found. IDs that are not present
         * are ignored, e.g. ["a","b"] with only "a" shown deletes only "a".
         */
        public void removeItems(List<String> itemIDs) {

            // Works on a copy, so removing found IDs does not change the caller's list.
            List<String> idList = PLUtil.newArrayList(itemIDs);
            List<String> deletedIDs = new ArrayList<>();

            Iterator<StreamItem> iItem = items.iterator();

            while (iItem.hasNext() && idList.size() > 0) {
                StreamItem item = iItem.next();
                String itemID = item.getId();
                if (idList.contains(itemID)) {
                    deletedIDs.add(itemID);
                    idList.remove(itemID);
                    iItem.remove();
                }
            }

            StreamItem.deleteItems(deletedIDs);

            notifyDataSetChanged();
        }

    }


    /**
     * Attachment grid for one message row. It loads rows from the message's "attachments" array
     * and opens or downloads the one selected.
     */
    private class MessageAttachmentsListAdapter extends PLRecyclerViewAdapter<JSONObject, AttachmentViewHolder> implements OnRecyclerViewItemSelectedListener {

        private StreamItem item;

        /**
         * Replaces the rows with the non-null attachment objects; a missing array leaves the grid
         * empty.
         */
        public void setItem(StreamItem item) {
            this.item = item;

            JSONArray attachArray = item.getDetail().optJSONArray("attachments");

            clear();
            List<JSONObject> attachments = new ArrayList<>();
            if (attachArray != null) {
                for (int i = 0; i < attachArray.length(); i++) {
                    JSONObject a = attachArray.optJSONObject(i);
                    if (a != null) {
                        attachments.add(a);
                    }
                }
                addAll(attachments);
            }
            notifyDataSetChanged();
        }

        /**
         * Type is detected from the content type and file name; null when there is no row at that
         * position.
         */
        public AttachType.AttachmentType getAttachmentType(int position) {
            JSONObject attachment = getRow(position);
            if (attachment != null) {
                String contentType = attachment.optString("contentType", "");
                String name = attachment.optString("name");
                return AttachType.DetectAttachType(contentType, name);
            } else {
                return null;
            }
        }

        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View v = inflater.inflate(R.layout.stream_message_attach_item, parent, false);
            return new AttachmentViewHolder(v);
        }

        /**
         * Image attachments show a thumbnail from their URL; other types show their type's icon.
         */
        @Override
        public void onBindViewHolder(AttachmentViewHolder holder, int position) {

            JSONObject attachment = getRow(position);

            if (holder != null) {
                String url = attachment.optString("url");
                AttachType.AttachmentType type = getAttachmentType(position);

                switch (type) {

                    case IMAGE:
                        holder.image.setImageUrl(url);
                        break;
                    default:
                        holder.image.setImageResource(AttachType.ResourceForAttachType(type));
                        break;
                }
            }
        }

        /**
         * PDFs open in the in-app viewer; every other type is downloaded and opened when the
         * download completes.
         */
        @Override
        public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
            JSONObject attach = getRow(position);

            long attachID = attach.optLong("id");
            String url = attach.optString("url", "");
            String contentType = attach.optString("contentType", "");

            final AttachType.AttachmentType type = getAttachmentType(position);

            switch (type) {

                case PDF:
                    Intent i = new Intent(requireActivity(), PDFViewer.class);
                    i.putExtra("url", url);
                    startActivity(i);
                    break;

                default:
                    downloadContentType = contentType;
                    downloadAttachmentFiles(contentType, url, requireContext());
                    break;
            }


        }
    }

    /**
     * The MIME type comes from the URL's file extension, lowercased, e.g. ".PDF" becomes
     * "application/pdf"; an unknown extension gives null. Above API 29 the download starts at
     * once; otherwise read storage permission is requested first.
     */
    private void downloadAttachmentFiles(String contentType, String url, Context context) {


        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

        if (Build.VERSION.SDK_INT > 29) {

            downloadFile(mimeType, url);

        } else {

            PermissionUtil.requestReadStoragePermission(requireActivity(), () -> {

                        // The permission is checked again in the callback, and a toast explains
                        // the denial when it is not granted.
                        if (ContextCompat.checkSelfPermission(requireContext(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {

                            downloadFile(mimeType, url);

                        } else {

                            ToastUtil.showToast(requireActivity(), R.string.PERMISSION_DENIED_PROMPT_MESSAGE_STORAGE);


                        }

                    },
                    () -> {
                        ToastUtil.showToast(requireActivity(), R.string.PERMISSION_DENIED_PROMPT_MESSAGE_STORAGE);
                    });
        }
    }

    /**
     * Guesses the file name from the URL, deletes an existing file of that name, shows a toast and
     * the dialog, and starts the download. onDownloadComplete opens the file.
     */
    private void downloadFile(String mimeType, String fileUrl) {
        // File downloading & opening
        String fileName = URLUtil.guessFileName(fileUrl, null, null);
        // Stored in static fields so the completion receiver can open the file later.
        mFileName = fileName;
        mDownloadContentType = mimeType;
        if (PLUtil.isFileExists(fileName)) {

            PLUtil.deleteFile(fileName);
        }

        String message = "Downloaded files will be saved to the DOWNLOADS folder on your device.";
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
        // Stays up until the download-complete broadcast dismisses it.
        loadingDialog.show();
        PLUtil.downloadFile(fileName, fileUrl, requireActivity());
    }

    /**
     * One holder class for every item type; onCreateViewHolder fills only the fields its type's
     * layout has, and the others stay null.
     */
    private static class StreamViewHolder extends PLRecyclerViewHolder {

        public View cardHeader;
        public NetworkImageView thumbnailImageView;
        public ImageView sourceImageView;
        public Button visitButton;
        public TextView visitButtonTv;
        public TextView cardTitleTextView;
        public TextView cardSubtitleTextView;
        /**
         * Set at the start of each bind; click handlers read it, and the bitmap callback compares
         * it to detect reuse.
         */
        public StreamItem item;
        public TextView titleTextView;
        public TextView subtitleTextView;
        public TextView cardViewOnTextView;
        public View actionViewOnButton;
        public ImageButton actionButton;
        public View actionButtonView;
        public ProfileIcon profileIcon;
        public View toolbar;
        public TextView cardTimeStamp;

        public ImageView imageView;
        public ImageView playVideoImage;
        public ImageView imageViewNonInteractive;
        public PLBitmapLoader bitmapLoader;
        /**
         * Set together with the callback below in loadImage, and cleared together on completion or
         * recycling.
         */
        public net.dorrilin.common.PLUtil.LoadBitmapTask loadBitmapTask;
        public net.dorrilin.common.PLUtil.BitmapLoadedCallback bitmapLoadedCallback;
        public ProgressBar progressBar;
        public View bulletView;

        public TextView bodyTextView;
        public TextView priceTextView;
        public TextView detailsTextView;
        public TextView detailsLabelTextView;
        public TextView seeMoreTextView;

        public TextView flyerLink;

        public View alertChevron;

        public CircleView statusColorView;
        public View viewSchoolButton;

        public TextView dateTextView;
        public TextView timeTextView;
        public TextView locationTextView;
        public TextView dateLabelTextView;
        public TextView timeLabelTextView;
        public TextView locationLabelTextView;
        public View detailView;

        public View audioRow;
        public TextView audioLabel;
        public ImageView audioPlayButton;
        public ProgressBar customProgressBar;
        public WaveformSeekBar waveformSeekBar;

        public GridRecyclerView attachmentsListView;
        public MessageAttachmentsListAdapter attachmentsAdapter;
        /**
         * Views that get this holder as tag and the adapter as click listener.
         */
        public List<View> clickableViews = new ArrayList<>();
        /**
         * Image slots of a menu day layout, in layout order; null for other types.
         */
        public List<NetworkImageView> images;
        public ViewGroup imagesContainer;
        public TextView upcomingTextView;
        public ImageView streamLinkIcon;
        public ImageView calendarDateImageView;
        public ImageView timeImageView;
        public ImageView locationImageView;

        public View adVisitButton;

        public RelativeLayout imageLayout;
        public RelativeLayout postContentLayout;



        public StreamViewHolder(View v) {
            super(v);
        }

    }

    /**
     * Holder for one attachment cell, looking up its image and two labels from the attachment item
     * layout.
     */
    private static class AttachmentViewHolder extends PLRecyclerViewHolder {
        public TextView mainLabel;
        public TextView secondaryLabel;
        public PLNetworkImageView image;

        AttachmentViewHolder(View view) {
            super(view);
            image = (PLNetworkImageView) view.findViewById(com.facebook.login.R.id.image);
            mainLabel = (TextView) view.findViewById(android.R.id.text1);
            secondaryLabel = (TextView) view.findViewById(android.R.id.text2);
        }

    }

}
