/*
 * Lets the user choose which content sources to follow, per organization, for the source types
 * named in the launching intent's "types" extra. onCreate copies the stored selection for each
 * requested type into two maps, original and updated, and then builds an organization list in a
 * background task, fetching organization-ID lists from the API when stale. Tapping an organization
 * builds a SourceAdapter of checkable rows in a second background task, and each toggle edits only
 * the updated map and the organization's counts. onPause compares updated with original per type,
 * saves changed sets, resets related cache timestamps and sends a package-restricted broadcast for
 * each change. Back and options presses swap between the two adapters instead of leaving, while
 * the source list is showing.
 */
package com.NY19000966.schoolwires.mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.FilterableRecyclerViewAdapter;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.CafeteriaMenu;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SourceSelection extends PLRecyclerViewActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

    /**
     * Kinds of content the user can follow; each constant maps to one stored setting that holds
     * its selected IDs.
     */
    public enum SourceType {
        NEWS,
        SPORTS,
        CALENDAR,
        CAFETERIA,
        NOTIFICATIONS,
        MEDIA,
        FLYERS,
        MARKETPLACE,
        MENUS;

        /**
         * Returns the stored selection for this type. CALENDAR and CAFETERIA share one versioned
         * setting and differ only by the suffix "" versus "_CAFETERIA". The throw after the switch
         * satisfies the compiler and is reached only by a constant that has no case.
         */
        public Set<Integer> getSelectedIDs() {
            switch (this) {
                case NEWS:
                    return SettingsManager.getIntegerSet(Setting.NewsSelected);
                case SPORTS:
                    return SettingsManager.getIntegerSet(Setting.SportsSelected);
                case CALENDAR:
                    return SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, "");
                case CAFETERIA:
                    return SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, "_CAFETERIA");
                case NOTIFICATIONS:
                    return SettingsManager.getIntegerSet(Setting.InboxFollowing);
                case MEDIA:
                    return SettingsManager.getIntegerSet(Setting.MediaSourcesSelected);
                case FLYERS:
                    return SettingsManager.getIntegerSet(Setting.FlyerOrgIDs);
                case MARKETPLACE:
                    return SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs);
                case MENUS:
                    return SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected);
            }
            throw new AssertionError("Unexpected Source Type: " + this);
        }

        @Override
        public String toString() {
            // The title-cased name is the fallback header title in onCreate and
            // sourceTypeHeaderRow, and it appears in the analytics event text built in
            // onItemSelected.
            return PLUtil.toTitleCase(name());
        }
    }

    /**
     * Row icons shared by all instances. onCreate loads them and gives each 20dp bounds before any
     * adapter binds a row, and each new onCreate overwrites them.
     */
    private static Drawable DROPBOX_ICON;
    private static Drawable FACEBOOK_ICON;
    private static Drawable FLICKR_ICON;
    private static Drawable FLYERS_ICON;
    private static Drawable INSTAGRAM_ICON;
    private static Drawable MARKETPLACE_ICON;
    private static Drawable NUTRISLICE_ICON;
    private static Drawable RSS_ICON;
    private static Drawable TWITTER_ICON;
    private static Drawable WEBSITE_ICON;
    private static Drawable YOUTUBE_ICON;

    /**
     * Section header titles per source type, filled in onCreate and read by sourceTypeHeaderRow.
     * Because it is static, entries from an earlier instance stay until a later onCreate
     * overwrites them.
     */
    private static final Map<SourceType, String> titleMap = new HashMap<>();

    /**
     * Both task references are kept so onDestroy can cancel work still running; each task's
     * onPostExecute sets its own reference back to null.
     */
    private CreateOrganizationAdapter createOrganizationAdapterTask;
    private CreateSourceAdapter createSourceAdapterTask;

    /**
     * Read from the intent. When true, media-source queries leave out two media types, both when
     * listing rows and when counting, so the "All" state and the counts agree with the rows shown.
     */
    private boolean forStream;

    private OrganizationAdapter organizationAdapter;

    /**
     * Empty until onCreate fills it from the intent, so every types.contains check fails if the
     * activity finishes before that point.
     */
    private EnumSet<SourceType> types = EnumSet.noneOf(SourceType.class);

    /**
     * The selection as last saved, keyed only by requested types. onCreate seeds it and onPause
     * refreshes it after saving, and typeChanged compares it with updated.
     */
    private final Map<SourceType, Set<Integer>> original = new HashMap<>();

    private SourceAdapter sourceAdapter = null;

    /**
     * For these three types the ID recorded per row is the organization's own ID, so each
     * organization contributes at most one selectable entry of that type.
     */
    public static EnumSet<SourceType> SingletonSourceTypes = EnumSet.of(SourceType.NOTIFICATIONS, SourceType.FLYERS,
            SourceType.MARKETPLACE);

    /**
     * Working copy of the selection, changed only by SourceAdapter.setRowChecked. Row binding,
     * source counts and onPause all read it, and it holds a key only for requested types.
     */
    private final Map<SourceType, Set<Integer>> updated = new HashMap<>();

    /**
     * The types check must come first because original and updated lack keys for types that were
     * not requested, and get would return null. Set equality compares contents, so toggling an
     * item on and back off counts as unchanged.
     */
    private boolean typeChanged(SourceType type) {
        return types.contains(type) && !original.get(type).equals(updated.get(type));
    }

    /**
     * Flyers appear only when requested, enabled, and when the "FLYERS" button title (read with an
     * empty default) passes PLUtil.validateString. The same check gates the header, the row and
     * the count.
     */
    private boolean hasFlyers() {
        return types.contains(SourceType.FLYERS)
                && PLUtil.sourceTypeIsEnabled(SourceType.FLYERS)
                && PLUtil.validateString(SettingsManager.getStringV(Setting.ButtonTitleV, "FLYERS", ""));
    }

    /**
     * Same three conditions as hasFlyers, applied to marketplace and its "MARKETPLACE" button
     * title.
     */
    private boolean hasMarketplace() {
        return types.contains(SourceType.MARKETPLACE)
                && PLUtil.sourceTypeIsEnabled(SourceType.MARKETPLACE)
                && PLUtil.validateString(SettingsManager.getStringV(Setting.ButtonTitleV, "MARKETPLACE", ""));
    }

    /**
     * Runs on the background thread of CreateOrganizationAdapter because it blocks on network
     * futures. If notifications, flyers or marketplace are involved, every stored organization is
     * listed; otherwise only organizations known to have content of a requested type. Returns null
     * when any awaited fetch is interrupted or fails, and onPostExecute then shows an error text.
     */
    private OrganizationAdapter createOrganizationAdapter() {
        List<Organization> organizations;

        if (types.contains(SourceType.NOTIFICATIONS) || hasFlyers() || hasMarketplace()) {
            organizations = DatabaseUtil.queryForAll(Organization.class);
        } else {
            // A set, so an organization with both news and sports, for example ID 5 in both lists,
            // is queried and listed once.
            Set<Integer> orgIDs = new HashSet<>();

            if (types.contains(SourceType.NEWS)) {
                // The organization list is fetched only when the cached copy is stale; after
                // success the timestamp is updated, so later calls within the staleness window
                // read the list from settings alone.
                if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEEDS_ORGS, "news")) {
                    // Wrapping the request in a VolleyFuture lets this background code wait for
                    // the response with get() instead of using a callback.
                    ApiJsonArrayRequest future = Api.OrganizationsWithNews(new VolleyFuture<JSONArray>(this));

                    JSONArray response;
                    try {
                        response = future.get();
                        SettingsManager.setIntegerList(Setting.OrgsWithNews,
                                PLUtil.integerListFromJSONArray(response));
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEEDS_ORGS, "news");
                    } catch (InterruptedException | ExecutionException e) {
                        // One failed fetch abandons the whole organization list, even when other
                        // types' lists would have loaded.
                        return null;
                    }
                }

                orgIDs.addAll(SettingsManager.getIntegerList(Setting.OrgsWithNews));
            }

            if (types.contains(SourceType.SPORTS)) {
                if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEEDS_ORGS, "sports")) {
                    ApiJsonArrayRequest future = Api.OrganizationsWithSports(new VolleyFuture<JSONArray>(this));

                    try {
                        JSONArray response = future.get();
                        SettingsManager.setIntegerList(Setting.OrgsWithSports,
                                PLUtil.integerListFromJSONArray(response));
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEEDS_ORGS, "sports");
                    } catch (InterruptedException | ExecutionException e) {
                        return null;
                    }
                }

                orgIDs.addAll(SettingsManager.getIntegerList(Setting.OrgsWithSports));
            }

            if (types.contains(SourceType.MEDIA)) {
                if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.COMMUNITY_MEDIA_ORGS)) {
                    ApiJsonObjectRequest future = Api.OrganizationsWithCommunityMediaSources(new VolleyFuture<JSONObject>(this));

                    try {
                        JSONObject response = future.get();
                        // Unlike the news and sports calls, this response is an object, and the
                        // IDs are read from its "organizationIDs" array.
                        JSONArray ids = response.optJSONArray("organizationIDs");
                        SettingsManager.setIntegerList(Setting.OrgsWithMediaSources,
                                PLUtil.integerListFromJSONArray(ids));
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.COMMUNITY_MEDIA_ORGS);
                    } catch (InterruptedException | ExecutionException e) {
                        return null;
                    }
                }

                orgIDs.addAll(SettingsManager.getIntegerList(Setting.OrgsWithMediaSources));
            }

            if (types.contains(SourceType.CALENDAR) || types.contains(SourceType.CAFETERIA)) {
                // When both CALENDAR and CAFETERIA are requested, isCalendar is true, so only the
                // default-calendar organization list is fetched and added.
                boolean isCalendar = types.contains(SourceType.CALENDAR);

                // Three parallel choices depend on isCalendar and must stay in step: the staleness
                // key (null or "_CAFETERIA"), the API category ("DEFAULT" or "CAFETERIA") and the
                // settings suffix ("" or "_CAFETERIA").
                if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDAR_ORGS, isCalendar ? null : "_CAFETERIA")) {
                    ApiJsonArrayRequest future = Api.OrganizationsWithCalendars(isCalendar ? "DEFAULT" : "CAFETERIA",
                            new VolleyFuture<JSONArray>(this));

                    try {
                        JSONArray response = future.get();
                        SettingsManager.setIntegerListV(Setting.OrgsWithCalendarsV,
                                isCalendar ? "" : "_CAFETERIA",
                                PLUtil.integerListFromJSONArray(response));
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDAR_ORGS, isCalendar ? null : "_CAFETERIA");
                    } catch (InterruptedException | ExecutionException e) {
                        return null;
                    }
                }

                orgIDs.addAll(SettingsManager.getIntegerListV(Setting.OrgsWithCalendarsV, isCalendar ? "" : "_CAFETERIA"));
            }

            if (types.contains(SourceType.MENUS)) {
                if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CAFETERIA_MENU_ORGS)) {
                    ApiJsonObjectRequest future = Api.OrganizationsWithCafeteriaMenus(new VolleyFuture<JSONObject>(this));

                    // This branch does not abort on failure: getOrNull gives null, the timestamp
                    // stays stale, and the previously stored list is used below.
                    JSONObject response = future.getOrNull();

                    if (response != null) {
                        JSONArray ids = response.optJSONArray("organizationIDs");
                        SettingsManager.setIntegerList(Setting.OrgsWithCafeteriaMenus,
                                PLUtil.integerListFromJSONArray(ids));
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.CAFETERIA_MENU_ORGS);
                    }
                }

                orgIDs.addAll(SettingsManager.getIntegerList(Setting.OrgsWithCafeteriaMenus));
            }

            // Organizations are read from the local database by the union of IDs gathered above.
            organizations = DatabaseUtil.queryByIntegerIDs(Organization.class, orgIDs);
        }

        List<HeaderItemRow<OrganizationWithSources>> items = new ArrayList<>();

        // The sorted list mixes String entries, which become section headers, with Organization
        // entries, which become items. Each item starts with both counts at -1, meaning not yet
        // computed.
        for (Object object : Organization.getSortedOrgListFromOrgs(organizations)) {
            if (object instanceof String) {
                items.add(HeaderItemRow.<OrganizationWithSources>headerRow((String) object));
            } else {
                Organization organization = (Organization) object;
                OrganizationWithSources organizationWithSources = new OrganizationWithSources();
                organizationWithSources.organization = organization;
                items.add(HeaderItemRow.itemRow(organizationWithSources));
            }
        }

        return new OrganizationAdapter(items);
    }

    /**
     * A single requested type gets its own title. Several types, or none, keep "Follow Schools".
     * CAFETERIA yields "Setup Menus" while MENUS yields "Setup Cafeteria Menus". For example,
     * {SPORTS} with true gives "Setup Sports - Select Organization".
     */
    private String getAnalyticsViewTitle(boolean selectOrganization) {
        String viewTitle = "Follow Schools";

        if (types.size() <= 1) {
            if (types.contains(SourceType.NEWS)) {
                viewTitle = "Setup News";
            } else if (types.contains(SourceType.SPORTS)) {
                viewTitle = "Setup Sports";
            } else if (types.contains(SourceType.CALENDAR)) {
                viewTitle = "Setup Calendars";
            } else if (types.contains(SourceType.CAFETERIA)) {
                viewTitle = "Setup Menus";
            } else if (types.contains(SourceType.NOTIFICATIONS)) {
                viewTitle = "Setup Notifications";
            } else if (types.contains(SourceType.MEDIA)) {
                viewTitle = "Setup Media";
            } else if (types.contains(SourceType.FLYERS)) {
                viewTitle = "Setup Flyers";
            } else if (types.contains(SourceType.MARKETPLACE)) {
                viewTitle = "Setup Marketplace";
            } else if (types.contains(SourceType.MENUS)) {
                viewTitle = "Setup Cafeteria Menus";
            }
        }

        return viewTitle + (selectOrganization ? " - Select Organization" : "");
    }

    /**
     * The activity-level view title describes the organization list; CreateSourceAdapter sends the
     * source-list title with false.
     */
    @Override
    protected String getAnalyticsViewTitle() {
        return getAnalyticsViewTitle(true);
    }

    /**
     * There are three cases. With no adapter yet, because loading is still under way, it leaves
     * normally. On the organization list it cancels visible rows' load tasks and then leaves. On a
     * source list it returns to the organization list instead of finishing.
     */
    @Override
    public void onBackPressed() {
        if (getAdapter() == null) {
            super.onBackPressed();
        } else if (adapterIsOrganizationAdapter()) {
            // Only currently attached child views are visited. Header rows also get
            // OrganizationWithSourcesViewHolder, but their loadOrgsTask stays null, hence the
            // check.
            for (int i = 0; i < listView.getChildCount(); i++) {
                OrganizationWithSourcesViewHolder viewHolder = (OrganizationWithSourcesViewHolder)
                        listView.getChildViewHolder(listView.getChildAt(i));
                if (viewHolder != null && viewHolder.loadOrgsTask != null) {
                    viewHolder.loadOrgsTask.cancel(false);
                }
            }

            super.onBackPressed();
        } else {
            // Dropping the source adapter lets SourceSelectionViewHolder.getAdapter return null
            // from here on.
            sourceAdapter = null;
            // Rebinding makes organization rows show the selectedCount values that toggles changed
            // through SourceAdapter.currentOrg.
            organizationAdapter.notifyDataSetChanged();
            setAdapter(organizationAdapter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loading state stays until an organization adapter is set or a source adapter task
        // ends.
        showLoading(true);
        setEmptyText(R.string.no_results);

        // Without a network the only exit is a non-cancelable dialog whose button finishes the
        // activity. The early return leaves types empty, so typeChanged is false for every type
        // and onPause saves nothing.
        if (!PLUtil.isNetworkOn()) {
            PLUtil.getAlertDialogBuilder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.network_required)
                    .setCancelable(false)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();

            return;
        }

        RSS_ICON = PLUtil.getDrawable(R.drawable.ic_rss);
        FACEBOOK_ICON = PLUtil.getDrawable(R.drawable.ic_facebook_new);
        TWITTER_ICON = PLUtil.getDrawable(R.drawable.ic_twitter_new);
        YOUTUBE_ICON = PLUtil.getDrawable(R.drawable.ic_youtube_new);
        DROPBOX_ICON = PLUtil.getDrawable(R.drawable.ic_dropbox_small);
        FLICKR_ICON = PLUtil.getDrawable(R.drawable.ic_flickr);
        FLYERS_ICON = PLUtil.getDrawable(R.drawable.ic_flyers_small);
        MARKETPLACE_ICON = PLUtil.getDrawable(Marketplace.logoImage());
        INSTAGRAM_ICON = PLUtil.getDrawable(R.drawable.ic_instagram_new);
        NUTRISLICE_ICON = PLUtil.getDrawable(R.drawable.ic_nutrislice);
        WEBSITE_ICON = PLUtil.getDrawable(R.drawable.ic_website_new);

        // One 20dp square in pixels, applied to every icon so checkbox rows show them at a uniform
        // size.
        int iconSize = PLUtil.dpToPixels(20);
        RSS_ICON.setBounds(0, 0, iconSize, iconSize);
        FACEBOOK_ICON.setBounds(0, 0, iconSize, iconSize);
        TWITTER_ICON.setBounds(0, 0, iconSize, iconSize);
        YOUTUBE_ICON.setBounds(0, 0, iconSize, iconSize);
        DROPBOX_ICON.setBounds(0, 0, iconSize, iconSize);
        FLICKR_ICON.setBounds(0, 0, iconSize, iconSize);
        FLYERS_ICON.setBounds(0, 0, iconSize, iconSize);
        MARKETPLACE_ICON.setBounds(0, 0, iconSize, iconSize);
        INSTAGRAM_ICON.setBounds(0, 0, iconSize, iconSize);
        NUTRISLICE_ICON.setBounds(0, 0, iconSize, iconSize);
        WEBSITE_ICON.setBounds(0, 0, iconSize, iconSize);

        Intent intent = getIntent();
        // Converts the string names from the intent extra into an EnumSet of SourceType.
        types = PLUtil.enumNamesToSet(getIntent().getStringArrayListExtra("types"), SourceType.class);
        forStream = intent.getBooleanExtra("forStream", false);

        // CALENDAR and CAFETERIA default to string resources and the others to their title-cased
        // names. FLYERS and MARKETPLACE always get the "Resources" string, while the rest use the
        // per-type button title setting with that default.
        for (SourceType type : types) {
            String defaultTitle;

            if (type == SourceType.CALENDAR) {
                defaultTitle = getString(R.string.calendars);
            } else if (type == SourceType.CAFETERIA) {
                defaultTitle = getString(R.string.Cafeteria_Menus);
            } else {
                defaultTitle = type.toString();
            }

            if (type == SourceType.FLYERS || type == SourceType.MARKETPLACE) {
                titleMap.put(type, getString(R.string.Resources));
            } else {
                titleMap.put(type, SettingsManager.getStringV(Setting.ButtonTitleV, type.name(), defaultTitle));
            }
        }

        // Each map gets its own TreeSet copy from the same source, so edits to updated never alter
        // original and typeChanged can detect them. Feed mash ID 1 is news here and 2 is sports
        // below, matching the mashID filters used in the queries.
        if (types.contains(SourceType.NEWS)) {
            Set<Integer> ids = PLUtil.getSelectedFeedIDs(1);
            original.put(SourceType.NEWS, PLUtil.newTreeSet(ids));
            updated.put(SourceType.NEWS, PLUtil.newTreeSet(ids));
        }

        if (types.contains(SourceType.SPORTS)) {
            Set<Integer> ids = PLUtil.getSelectedFeedIDs(2);
            original.put(SourceType.SPORTS, PLUtil.newTreeSet(ids));
            updated.put(SourceType.SPORTS, PLUtil.newTreeSet(ids));
        }

        if (types.contains(SourceType.CALENDAR)) {
            // The boolean picks the default calendar selection (false) or the cafeteria calendar
            // selection (true).
            Set<Integer> ids = PLUtil.getSelectedCalendarIDs(false);
            original.put(SourceType.CALENDAR, PLUtil.newTreeSet(ids));
            updated.put(SourceType.CALENDAR, PLUtil.newTreeSet(ids));
        }

        if (types.contains(SourceType.CAFETERIA)) {
            Set<Integer> ids = PLUtil.getSelectedCalendarIDs(true);
            original.put(SourceType.CAFETERIA, PLUtil.newTreeSet(ids));
            updated.put(SourceType.CAFETERIA, PLUtil.newTreeSet(ids));
        }

        if (types.contains(SourceType.NOTIFICATIONS)) {
            Set<Integer> ids = PLUtil.getInboxOrganizationIDs();
            original.put(SourceType.NOTIFICATIONS, PLUtil.newTreeSet(ids));
            updated.put(SourceType.NOTIFICATIONS, PLUtil.newTreeSet(ids));
        }

        if (types.contains(SourceType.MEDIA)) {
            Set<Integer> ids = PLUtil.getSelectedMediaSources();
            original.put(SourceType.MEDIA, PLUtil.newTreeSet(ids));
            updated.put(SourceType.MEDIA, PLUtil.newTreeSet(ids));
        }

        if (types.contains(SourceType.FLYERS)) {
            Set<Integer> ids = SettingsManager.getIntegerSet(Setting.FlyerOrgIDs);
            original.put(SourceType.FLYERS, PLUtil.newTreeSet(ids));
            updated.put(SourceType.FLYERS, PLUtil.newTreeSet(ids));
        }

        if (types.contains(SourceType.MARKETPLACE)) {
            Set<Integer> ids = SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs);
            original.put(SourceType.MARKETPLACE, PLUtil.newTreeSet(ids));
            updated.put(SourceType.MARKETPLACE, PLUtil.newTreeSet(ids));
        }

        if (types.contains(SourceType.MENUS)) {
            Set<Integer> ids = SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected);
            original.put(SourceType.MENUS, PLUtil.newTreeSet(ids));
            updated.put(SourceType.MENUS, PLUtil.newTreeSet(ids));
        }

        // Building the list waits until organizations are loaded. The "SourceSelection" tag is the
        // same one onDestroy passes to cancel this callback.
        Organization.loadOrganizationsWithCompletion("SourceSelection",
                new Organization.OrganizationsLoadedCallback() {
            @Override
            public void organizationsLoaded(List<Organization> organizations) {
                createOrganizationAdapterTask = new CreateOrganizationAdapter();
                // Both adapter-building tasks go through the serial executor, so an organization
                // tap queued during list building runs after it.
                PLUtil.executeSerialAsyncTask(createOrganizationAdapterTask);
            }
        });
    }

    /**
     * The search item exists only while the organization list is showing; setAdapter invalidates
     * the options menu, so it is rebuilt on every adapter swap.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (adapterIsOrganizationAdapter()) {
            getMenuInflater().inflate(R.menu.searchview, menu);
            MenuItem item = menu.findItem(R.id.menu_search);

            if (item != null) {
                item.setIcon(R.drawable.rewrite_ic_menu_search);
                item.setOnActionExpandListener(this);
                SearchView searchView = (SearchView) item.getActionView();
                searchView.setOnQueryTextListener(this);
            }

            PLUtil.changeMenuTextColor(this, menu);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // cancel(false) does not interrupt background work already running, but a cancelled
        // AsyncTask skips onPostExecute, so no adapter is set on a destroyed activity.
        Organization.cancelOrgLoadedCallback("SourceSelection");

        if (createOrganizationAdapterTask != null) {
            createOrganizationAdapterTask.cancel(false);
        }

        if (createSourceAdapterTask != null) {
            createSourceAdapterTask.cancel(false);
        }

        super.onDestroy();
    }

    /**
     * Dispatches by the adapter in use. An organization item starts a background build of its
     * source rows, and organization header rows are ignored.
     */
    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder viewHolder, int position, long id) {
        if (parent.getAdapter() instanceof OrganizationAdapter) {
            OrganizationAdapter adapter = (OrganizationAdapter) parent.getAdapter();
            HeaderItemRow<OrganizationWithSources> row = adapter.getRow(position);

            if (row.isItem()) {
                OrganizationWithSources organizationWithSources = row.getItem();

                createSourceAdapterTask = new CreateSourceAdapter();

                PLUtil.executeSerialAsyncTask(createSourceAdapterTask, organizationWithSources);
            }
        } else if (parent.getAdapter() instanceof SourceAdapter) {
            SourceAdapter adapter = (SourceAdapter) parent.getAdapter();
            SourceSelectionViewHolder vh = (SourceSelectionViewHolder) viewHolder;
            SourceSelectionRow row = adapter.getRow(position);

            switch (row.type) {
                case ALL:
                    // The "All" row reacts only once counts exist; until then it is bound disabled
                    // with a loading label. Both counts move off -1 together in
                    // updateSourceCounts.
                    if (adapter.currentOrg.availableCount != -1) {
                        vh.checkedTextView.toggle();
                        boolean checked = vh.checkedTextView.isChecked();
                        PLUtil.analyticsTrackEvent(this, "Toggle all " + (checked ? "on" : "off"));

                        // Applies the new state to every row's ID in updated, then rebinds so each
                        // checkbox shows the result.
                        adapter.setAllRowsChecked(checked);
                        adapter.notifyDataSetChanged();
                    }

                    break;
                case HEADER:
                    break;
                default:
                    // The view is toggled first and its new state drives the change, so the
                    // analytics event and the stored selection follow what the user now sees.
                    vh.checkedTextView.toggle();
                    boolean checked = vh.checkedTextView.isChecked();
                    PLUtil.analyticsTrackEvent(this, "Toggle " + adapter.getSourceType(position) + " " + (checked ? "on" : "off"));

                    adapter.setRowChecked(position, checked);
                    // A full rebind rather than one item, so the "All" row at position 0 is
                    // re-evaluated against the new selectedCount.
                    adapter.notifyDataSetChanged();

                    break;
            }
        }
    }

    /**
     * Opening search starts from an unfiltered organization list and clears any loading indicator.
     */
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        if (adapterIsOrganizationAdapter()) {
            organizationAdapter.resetFilter();
            showLoading(false);
        }

        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Closing search restores the full organization list the same way.
        if (adapterIsOrganizationAdapter()) {
            organizationAdapter.resetFilter();
            showLoading(false);
        }

        return true;
    }

    private boolean adapterIsOrganizationAdapter() {
        // True only when the organization adapter has been built and is the one attached; before
        // loading ends, getAdapter is null.
        return getAdapter() != null && getAdapter().equals(organizationAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a source list is shown, any options item, including the home button, returns to
        // the organization list and is consumed.
        if (getAdapter() != null && !adapterIsOrganizationAdapter()) {
            organizationAdapter.notifyDataSetChanged();
            setAdapter(organizationAdapter);

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Notifications need a network as well as a change, because they also send alert-trigger
        // updates. Offline, nothing is saved for them, and the loop below keeps original unchanged
        // so a later pause retries.
        if (typeChanged(SourceType.NOTIFICATIONS) && PLUtil.isNetworkOn()) {
            PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
            SettingsManager.setIntegerSet(Setting.InboxFollowing, updated.get(SourceType.NOTIFICATIONS));
            Intent intent = new Intent("BROADCAST_INBOX_CHANGED");
            // Restricting the broadcast to this package keeps it from reaching receivers in other
            // apps.
            intent.setPackage(PLApplication.getContext().getPackageName());
            sendBroadcast(intent);

            // Disable alert triggers for organizations that are no longer selected
            Set<Integer> disableOrgs = PLUtil.newTreeSet(original.get(SourceType.NOTIFICATIONS));
            // Leaves the organizations that were followed before but are not now. For example,
            // original {1,2,3} and updated {2} leave {1,3} to disable.
            disableOrgs.removeAll(updated.get(SourceType.NOTIFICATIONS));
            if (disableOrgs.size() != 0) {
                // Responses to the trigger updates are ignored through VolleyListener.stringNoop,
                // so the saved selection does not wait on them.
                Api.AlertTriggersPutAnonymous(disableOrgs, false, VolleyListener.stringNoop);
            }

            // Create an alert trigger for the set of selected organizations
            if (!updated.get(SourceType.NOTIFICATIONS).isEmpty()) {
                Api.AlertTriggersPutAnonymous(updated.get(SourceType.NOTIFICATIONS), true, VolleyListener.stringNoop);
            }
        }

        if (typeChanged(SourceType.NEWS)) {
            // Clearing the feed-entry timestamp for this mash name marks news entries stale, so
            // they are fetched again for the new selection.
            PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, PLUtil.MashName(1));
            SettingsManager.setIntegerSet(Setting.NewsSelected, updated.get(SourceType.NEWS));
            Intent intent = new Intent("BROADCAST_NEWS_CHANGED");
            intent.setPackage(PLApplication.getContext().getPackageName());
            sendBroadcast(intent);
        }

        if (typeChanged(SourceType.SPORTS)) {
            PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, PLUtil.MashName(2));
            SettingsManager.setIntegerSet(Setting.SportsSelected, updated.get(SourceType.SPORTS));
            Intent intent = new Intent("BROADCAST_SPORTS_CHANGED");
            intent.setPackage(PLApplication.getContext().getPackageName());
            sendBroadcast(intent);
        }

        if (typeChanged(SourceType.CALENDAR)) {
            PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDAR_EVENTS);
            SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", updated.get(SourceType.CALENDAR));
            Intent intent = new Intent("BROADCAST_CALENDAR_CHANGED");
            intent.setPackage(PLApplication.getContext().getPackageName());
            sendBroadcast(intent);
        }

        if (typeChanged(SourceType.CAFETERIA)) {
            // Cafeteria calendars clear their own "CAFETERIA" event timestamp but send the same
            // broadcast action as default calendars.
            PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDAR_EVENTS, "CAFETERIA");
            SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "_CAFETERIA", updated.get(SourceType.CAFETERIA));
            Intent intent = new Intent("BROADCAST_CALENDAR_CHANGED");
            intent.setPackage(PLApplication.getContext().getPackageName());
            sendBroadcast(intent);
        }

        if (typeChanged(SourceType.MEDIA)) {
            PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.COMMUNITY_MEDIA);
            SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, updated.get(SourceType.MEDIA));
            Intent intent = new Intent("BROADCAST_MEDIA_CHANGED");
            intent.setPackage(PLApplication.getContext().getPackageName());
            sendBroadcast(intent);
        }

        // Flyers, marketplace and cafeteria menus only save the set and broadcast; no cached
        // timestamp is cleared for them.
        if (typeChanged(SourceType.FLYERS)) {
            SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, updated.get(SourceType.FLYERS));
            Intent intent = new Intent("BROADCAST_FLYER_CHANGED");
            intent.setPackage(PLApplication.getContext().getPackageName());
            sendBroadcast(intent);
        }

        if (typeChanged(SourceType.MARKETPLACE)) {
            SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, updated.get(SourceType.MARKETPLACE));
            Intent intent = new Intent("BROADCAST_MARKETPLACE_CHANGED");
            intent.setPackage(PLApplication.getContext().getPackageName());
            sendBroadcast(intent);
        }

        if (typeChanged(SourceType.MENUS)) {
            SettingsManager.setIntegerSet(Setting.CafeteriaMenusSelected, updated.get(SourceType.MENUS));
            Intent intent = new Intent("BROADCAST_MENUS_CHANGED");
            intent.setPackage(PLApplication.getContext().getPackageName());
            sendBroadcast(intent);
        }

        // What was saved is the selection the next pause compares with; inbox changes not sent
        // offline stay pending.
        for (SourceType type : types) {
            if (type != SourceType.NOTIFICATIONS || PLUtil.isNetworkOn()) {
                original.put(type, PLUtil.newTreeSet(updated.get(type)));
            }
        }

        super.onPause();
    }

    /**
     * Blank text, as judged by PLUtil.validateString, restores the full list; other text filters
     * organizations by their filter string. Source lists are never filtered here.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapterIsOrganizationAdapter()) {
            if (PLUtil.validateString(newText)) {
                organizationAdapter.getFilter().filter(newText);
            } else {
                organizationAdapter.resetFilter();
            }
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting needs no action because onQueryTextChange has already filtered on each
        // keystroke.
        return true;
    }

    /**
     * Every adapter swap goes through here, so each new adapter is notified and the options menu
     * is rebuilt to show or hide search.
     */
    @Override
    public synchronized void setAdapter(RecyclerView.Adapter adapter) {
        super.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    /**
     * onCreateViewHolder decodes viewType with PLUtil.enumFromOrdinal, so view types are read as
     * ordinals of these constants.
     */
    private enum SourceSelectionRowType {
        HEADER,
        FEED,
        MEDIA,
        CALENDAR,
        INBOX,
        FLYERS,
        MARKETPLACE,
        MENU,
        ALL
    }

    /**
     * The payload depends on the type: a String for HEADER and ALL, the Organization for INBOX,
     * FLYERS and MARKETPLACE, and otherwise the Feed, MediaSource, Cal or CafeteriaMenu being
     * offered.
     */
    private static class SourceSelectionRow extends RecyclerViewRow<SourceSelectionRowType> {
        SourceSelectionRow(SourceSelectionRowType type, Object data) {
            super(type, data);
        }

        public static SourceSelectionRow allRow() {
            return new SourceSelectionRow(SourceSelectionRowType.ALL,
                    PLApplication.getContext().getString(R.string.All));
        }

        /**
         * Falls back to the type's title-cased name when onCreate stored no title for it.
         */
        public static SourceSelectionRow sourceTypeHeaderRow(SourceType sourceType) {
            String title = titleMap.get(sourceType);
            return new SourceSelectionRow(SourceSelectionRowType.HEADER,
                    (title == null ? sourceType.toString() : title));
        }

        /**
         * Wraps each item in the same row type, keeping the query's name order.
         */
        public static List<SourceSelectionRow> wrap(SourceSelectionRowType type, List<? extends Object> datas) {
            List<SourceSelectionRow> sourceSelectionRows = new ArrayList<>();

            for (Object data : datas) {
                sourceSelectionRows.add(new SourceSelectionRow(type, data));
            }

            return sourceSelectionRows;
        }
    }

    /**
     * Background half runs the blocking network and database work of createOrganizationAdapter;
     * onPostExecute attaches the result on the main thread.
     */
    private class CreateOrganizationAdapter extends AsyncTask<Void, Void, OrganizationAdapter> {
        @Override
        protected OrganizationAdapter doInBackground(Void... params) {
            return createOrganizationAdapter();
        }

        @Override
        protected void onPostExecute(OrganizationAdapter organizationAdapter) {
            // A null result means a fetch failed; no adapter is attached, and this text replaces
            // the empty-list message.
            if (organizationAdapter == null) {
                setEmptyText("Unable to load organizations.\n\nPlease try again later.");
            } else {
                SourceSelection.this.organizationAdapter = organizationAdapter;
                setAdapter(SourceSelection.this.organizationAdapter);
                showLoading(false);
            }

            // Cleared so onDestroy does not cancel a task that has already finished.
            createOrganizationAdapterTask = null;
        }
    }

    /**
     * Checkable rows for one organization. currentOrg is the same OrganizationWithSources object
     * held by the organization list, so count changes made here show when that list is shown
     * again.
     */
    private class SourceAdapter extends FilterableRecyclerViewAdapter<SourceSelectionRow, SourceSelectionViewHolder> {

        /**
         * Set by CreateSourceAdapter before the adapter is attached; setRowChecked and the "All"
         * row binding both depend on it being non-null.
         */
        public OrganizationWithSources currentOrg;

        public SourceAdapter(List<SourceSelectionRow> rows) {
            super(rows);
        }

        @Override
        public boolean isHeaderRow(SourceSelectionRow row) {
            return row.type == SourceSelectionRowType.HEADER;
        }

        /**
         * Used for analytics event text. For feeds, mash ID 2 maps to SPORTS and any other value
         * to NEWS; HEADER and ALL rows give null.
         */
        public SourceType getSourceType(int position) {
            SourceSelectionRow row = getRow(position);

            switch (row.type) {
                case INBOX:
                    return SourceType.NOTIFICATIONS;
                case FLYERS:
                    return SourceType.FLYERS;
                case MARKETPLACE:
                    return SourceType.MARKETPLACE;
                case FEED:
                    return ((Feed) row.data).getMashID() == 2 ? SourceType.SPORTS : SourceType.NEWS;
                case MEDIA:
                    return SourceType.MEDIA;
                case CALENDAR:
                    return ((Cal) row.data).isCafeteria() ? SourceType.CAFETERIA : SourceType.CALENDAR;
                case MENU:
                    return SourceType.MENUS;
                default:
                    return null;
            }
        }

        /**
         * Checked state is always read from updated rather than kept in the row, so any rebind
         * after a toggle reflects the working selection.
         */
        @Override
        public void onBindViewHolder(SourceSelectionViewHolder holder, int position) {
            SourceSelectionRow row = getRow(position);

            switch (row.type) {
                case HEADER:
                    holder.line1.setText((String) row.data);
                    break;
                case ALL:
                    // While counts are still -1 the row is disabled, gray and labelled loading.
                    // Otherwise it is checked only when every available source is selected: 3 of 3
                    // shows checked, 2 of 3 unchecked.
                    if (currentOrg.selectedCount == -1) {
                        holder.checkedTextView.setEnabled(false);
                        holder.checkedTextView.setTextColor(PLUtil.getColor(R.color.pl_light_gray));
                        holder.checkedTextView.setText(R.string.loading);
                        holder.checkedTextView.setChecked(false);
                    } else {
                        holder.checkedTextView.setEnabled(true);
                        holder.checkedTextView.setTextColor(PLUtil.getColor(R.color.Black));
                        holder.checkedTextView.setText((String) row.data);
                        holder.checkedTextView.setChecked(currentOrg.selectedCount == currentOrg.availableCount);
                    }

                    break;
                case INBOX:
                    Organization organization = (Organization) row.data;
                    holder.checkedTextView.setText(R.string.Receive_inbox_messages);
                    holder.checkedTextView.setChecked(updated.get(SourceType.NOTIFICATIONS).contains(organization.getId()));
                    break;
                case FLYERS:
                    Organization org = (Organization) row.data;
                    holder.checkedTextView.setText(SettingsManager.getStringV(Setting.ButtonTitleV, "FLYERS", ""));
                    holder.checkedTextView.setChecked(updated.get(SourceType.FLYERS).contains(org.getId()));
                    PLUtil.setCheckboxCompoundDrawable(holder.checkedTextView, FLYERS_ICON);

                    break;
                case MARKETPLACE:
                    org = (Organization) row.data;
                    holder.checkedTextView.setText(SettingsManager.getStringV(Setting.ButtonTitleV, "MARKETPLACE", ""));
                    holder.checkedTextView.setChecked(updated.get(SourceType.MARKETPLACE).contains(org.getId()));
                    PLUtil.setCheckboxCompoundDrawable(holder.checkedTextView, MARKETPLACE_ICON);

                    break;
                case FEED:
                    Feed feed = (Feed) row.data;
                    holder.checkedTextView.setText(feed.getName());

                    Drawable icon = null;

                    // Feed type strings not listed leave icon null, so the row is bound with no
                    // icon.
                    switch (feed.getType()) {
                        case "INSTAGRAM":
                            icon = INSTAGRAM_ICON;
                            break;
                        case "SCHOOLWIRES":
                            icon = WEBSITE_ICON;
                            break;
                        case "RSS":
                            icon = RSS_ICON;
                            break;
                        case "TWITTER":
                            icon = TWITTER_ICON;
                            break;
                        case "FACEBOOK":
                            icon = FACEBOOK_ICON;
                            break;
                        case "YOUTUBE":
                            icon = YOUTUBE_ICON;
                            break;
                    }

                    PLUtil.setCheckboxCompoundDrawable(holder.checkedTextView, icon);

                    // Selection set chosen by mash ID: 1 reads NEWS and any other value reads
                    // SPORTS, the same mapping setRowChecked uses.
                    holder.checkedTextView.setChecked(updated.get(feed.getMashID() == 1 ? SourceType.NEWS : SourceType.SPORTS)
                            .contains(feed.getId()));
                    break;
                case MEDIA:
                    MediaSource mediaSource = (MediaSource) row.data;

                    holder.checkedTextView.setText(mediaSource.getName());

                    Drawable mediaSourceIcon = null;

                    switch (mediaSource.getType()) {
                        case "SCHOOLWIRES":
                            mediaSourceIcon = WEBSITE_ICON;
                            break;
                        case "DROPBOX":
                            mediaSourceIcon = DROPBOX_ICON;
                            break;
                        case "INSTAGRAM":
                            mediaSourceIcon = INSTAGRAM_ICON;
                            break;
                        case "FACEBOOK":
                            mediaSourceIcon = FACEBOOK_ICON;
                            break;
                        case "FLICKR":
                            mediaSourceIcon = FLICKR_ICON;
                            break;
                    }

                    PLUtil.setCheckboxCompoundDrawable(holder.checkedTextView, mediaSourceIcon);

                    holder.checkedTextView.setChecked(updated.get(SourceType.MEDIA).contains(mediaSource.getId()));
                    break;
                case CALENDAR:
                    Cal calendar = (Cal) row.data;
                    holder.checkedTextView.setText(calendar.getName());
                    // The first compound drawable is the color swatch installed by
                    // SourceSelectionViewHolder for CALENDAR rows, tinted here with the calendar's
                    // color using MULTIPLY.
                    Drawable calendarIcon = holder.checkedTextView.getCompoundDrawables()[0];
                    calendarIcon.setColorFilter(calendar.getColor(), PorterDuff.Mode.MULTIPLY);
                    holder.checkedTextView.setChecked(updated.get(calendar.isCafeteria() ? SourceType.CAFETERIA
                            : SourceType.CALENDAR).contains(calendar.getId()));
                    break;
                case MENU:
                    CafeteriaMenu cafeteriaMenu = (CafeteriaMenu) row.get();
                    holder.checkedTextView.setText(cafeteriaMenu.getName());

                    Drawable cafeteriaMenuIcon = null;

                    // Only one menu type string maps to an icon; any other menu is shown without
                    // one.
                    switch (cafeteriaMenu.getMenuType()) {
                        case "NUTRISLICE":
                            cafeteriaMenuIcon = NUTRISLICE_ICON;
                            break;
                    }

                    PLUtil.setCheckboxCompoundDrawable(holder.checkedTextView, cafeteriaMenuIcon);

                    holder.checkedTextView.setChecked(updated.get(SourceType.MENUS).contains(cafeteriaMenu.getId()));
                    break;
            }
        }

        @Override
        public SourceSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // View types arrive as ordinals and are turned back into row types to pick a layout.
            final SourceSelectionRowType rowType = PLUtil.enumFromOrdinal(viewType, SourceSelectionRowType.class);
            View itemView;

            // Calendar rows use the no-padding checkable layout, headers use the header layout,
            // and all other rows use the standard checkable layout.
            switch (rowType) {
                case HEADER:
                    itemView = inflater.inflate(R.layout.new_list_header, parent, false);
                    break;
                case CALENDAR:
                    itemView = inflater.inflate(R.layout.new_list_row_checkable_right_nopad, parent, false);
                    break;
                default:
                    itemView = inflater.inflate(R.layout.new_list_row_checkable_right, parent, false);
                    break;
            }

            return new SourceSelectionViewHolder(itemView, rowType);
        }

        /**
         * Visits every row. HEADER and ALL rows resolve to no type in setRowChecked and are
         * skipped there.
         */
        public void setAllRowsChecked(boolean checked) {
            int count = getItemCount();

            for (int i = 0; i < count; i++) {
                setRowChecked(i, checked);
            }
        }

        /**
         * Resolves the row's ID and source type, then adds or removes the ID in updated.
         * selectedCount moves only when membership actually changes: with selectedCount 1,
         * checking an already selected ID leaves 1, while checking a new one makes it 2.
         */
        public void setRowChecked(int position, boolean checked) {
            SourceSelectionRow row = getRow(position);

            Integer id;
            SourceType type;

            switch (row.type) {
                case INBOX:
                    id = ((Organization) row.data).getId();
                    type = SourceType.NOTIFICATIONS;
                    break;
                case FLYERS:
                    id = ((Organization) row.data).getId();
                    type = SourceType.FLYERS;
                    break;
                case MARKETPLACE:
                    id = ((Organization) row.data).getId();
                    type = SourceType.MARKETPLACE;
                    break;
                case FEED:
                    Feed feed = (Feed) row.data;
                    id = feed.getId();
                    type = (feed.getMashID() == 1 ? SourceType.NEWS : SourceType.SPORTS);
                    break;
                case MEDIA:
                    id = ((MediaSource) row.data).getId();
                    type = SourceType.MEDIA;
                    break;
                case CALENDAR:
                    Cal calendar = (Cal) row.data;
                    id = calendar.getId();
                    type = (calendar.isCafeteria() ? SourceType.CAFETERIA : SourceType.CALENDAR);
                    break;
                case MENU:
                    id = ((CafeteriaMenu) row.get()).getId();
                    type = SourceType.MENUS;
                    break;
                default:
                    id = null;
                    type = null;
            }

            if (type != null) {
                if (checked) {
                    if (!updated.get(type).contains(id)) {
                        updated.get(type).add(id);
                        currentOrg.selectedCount++;
                    }
                } else if (updated.get(type).contains(id)) {
                    updated.get(type).remove(id);
                    currentOrg.selectedCount--;
                }
            }
        }
    }

    /**
     * Shows loading on the main thread, builds the row list for one organization in the
     * background, then attaches it in onPostExecute.
     */
    private class CreateSourceAdapter extends AsyncTask<OrganizationWithSources, Void, SourceAdapter> {
        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        @Override
        protected SourceAdapter doInBackground(OrganizationWithSources... params) {
            final OrganizationWithSources organizationWithSources = params[0];
            final Organization organization = organizationWithSources.organization;

            final List<SourceSelectionRow> rows = new ArrayList<>();

            // The "All" row is always first, which is why the load callback in OrganizationAdapter
            // refreshes position 0.
            rows.add(SourceSelectionRow.allRow());

            // Notifications contribute one row carrying the organization itself, under its own
            // header.
            if (types.contains(SourceType.NOTIFICATIONS)) {
                rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.NOTIFICATIONS));
                rows.add(new SourceSelectionRow(SourceSelectionRowType.INBOX, organization));
            }

            // Flyers and marketplace share one header, added once even when both rows follow; both
            // titles are "Resources" from onCreate.
            if (hasFlyers()) {
                rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.FLYERS));
            } else if (hasMarketplace()) {
                rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.MARKETPLACE));
            }

            if (hasFlyers()) {
                rows.add(new SourceSelectionRow(SourceSelectionRowType.FLYERS, organization));
            }

            if (hasMarketplace()) {
                rows.add(new SourceSelectionRow(SourceSelectionRowType.MARKETPLACE, organization));
            }

            // Database sections are appended to the same rows list. Each section appears only when
            // its type is requested and enabled and its query returns rows, with items ordered by
            // name.
            DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                @Override
                public Object databaseTransaction(Data data) throws SQLException {
                    List<Feed> feeds;
                    List<Cal> calendars;
                    List<MediaSource> mediaSources;
                    List<CafeteriaMenu> menus;

                    if (types.contains(SourceType.NEWS) && PLUtil.sourceTypeIsEnabled(SourceType.NEWS)) {
                        feeds = data.getFeeds().queryBuilder().orderBy("name", true).where()
                                .eq("organizationID", organization.getId()).and()
                                .eq("mashID", 1)
                                .query();

                        if (!feeds.isEmpty()) {
                            rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.NEWS));
                            rows.addAll(SourceSelectionRow.wrap(SourceSelectionRowType.FEED, feeds));
                        }
                    }

                    if (types.contains(SourceType.SPORTS) && PLUtil.sourceTypeIsEnabled(SourceType.SPORTS)) {
                        feeds = data.getFeeds().queryBuilder().orderBy("name", true).where()
                                .eq("organizationID", organization.getId()).and()
                                .eq("mashID", 2)
                                .query();

                        if (!feeds.isEmpty()) {
                            rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.SPORTS));
                            rows.addAll(SourceSelectionRow.wrap(SourceSelectionRowType.FEED, feeds));
                        }
                    }

                    if (types.contains(SourceType.MEDIA) && PLUtil.sourceTypeIsEnabled(SourceType.MEDIA)) {
                        final Where<MediaSource, Integer> where = data.getMediaSources().queryBuilder()
                                .orderBy("name", true).where();
                        where.eq("organizationID", organization.getId());

                        // Same exclusion as updateSourceCounts, so the rows listed match the
                        // counted total.
                        if (forStream) {
                            where.and().notIn("type", "FACEBOOK", "FLICKR");
                        }

                        mediaSources = where.query();

                        if (!mediaSources.isEmpty()) {
                            rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.MEDIA));
                            rows.addAll(SourceSelectionRow.wrap(SourceSelectionRowType.MEDIA, mediaSources));
                        }
                    }

                    if (types.contains(SourceType.CALENDAR) && PLUtil.sourceTypeIsEnabled(SourceType.CALENDAR)) {
                        calendars = data.getCalendars().queryBuilder().orderBy("name", true).where()
                                .eq("organizationID", organization.getId()).and()
                                .eq("type", "NATIVE").and()
                                .eq("category", "DEFAULT")
                                .query();

                        if (!calendars.isEmpty()) {
                            rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.CALENDAR));
                            rows.addAll(SourceSelectionRow.wrap(SourceSelectionRowType.CALENDAR, calendars));
                        }
                    }

                    if (types.contains(SourceType.CAFETERIA) && PLUtil.sourceTypeIsEnabled(SourceType.CAFETERIA)) {
                        // Cafeteria calendars are NATIVE calendars in the "CAFETERIA" category;
                        // they reuse the CALENDAR row type, and rows tell the two kinds apart
                        // through isCafeteria.
                        calendars = data.getCalendars().queryBuilder().orderBy("name", true).where()
                                .eq("organizationID", organization.getId()).and()
                                .eq("type", "NATIVE").and()
                                .eq("category", "CAFETERIA")
                                .query();

                        if (!calendars.isEmpty()) {
                            rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.CAFETERIA));
                            rows.addAll(SourceSelectionRow.wrap(SourceSelectionRowType.CALENDAR, calendars));
                        }
                    }

                    if (types.contains(SourceType.MENUS) && PLUtil.sourceTypeIsEnabled(SourceType.MENUS)) {
                        menus = data.getCafeteriaMenus().queryBuilder().orderBy("name", true).where().eq("organizationID", organization.getId()).query();

                        if (!menus.isEmpty()) {
                            rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.MENUS));
                            rows.addAll(SourceSelectionRow.wrap(SourceSelectionRowType.MENU, menus));
                        }
                    }

                    return null;
                }
            });

            // The source-list view title is sent from the background thread, with no organization
            // suffix.
            PLUtil.analyticsSendView(getAnalyticsViewTitle(false));

            SourceAdapter adapter = new SourceAdapter(rows);
            // Shares the organization's wrapper, so toggles change the same counts the
            // organization list displays.
            adapter.currentOrg = organizationWithSources;
            return adapter;
        }

        @Override
        protected void onPostExecute(SourceAdapter sourceAdapter) {
            // Stored before the null check, so on failure the field becomes null and the error
            // dialog finishes the activity.
            SourceSelection.this.sourceAdapter = sourceAdapter;

            if (sourceAdapter != null) {
                setAdapter(sourceAdapter);
            } else {
                PLUtil.getAlertDialogBuilder(SourceSelection.this)
                        .setTitle(R.string.error)
                        .setMessage("Unable to load sources for setup. Please try again later.")
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }

            // Cleared for onDestroy, and loading is hidden in both the success and the error case.
            createSourceAdapterTask = null;
            showLoading(false);
        }
    }

    /**
     * Organization rows whose counts are computed lazily while binding. Items are filtered by the
     * organization's filter string through OrganizationWithSources.
     */
    public class OrganizationAdapter extends FilterableRecyclerViewAdapter<HeaderItemRow<OrganizationWithSources>,
            OrganizationWithSourcesViewHolder> {

        public OrganizationAdapter(List<HeaderItemRow<OrganizationWithSources>> rows) {
            super(rows);
        }

        @Override
        public boolean isHeaderRow(HeaderItemRow<OrganizationWithSources> row) {
            return row.isHeader();
        }

        @Override
        protected PLFilter.PLFilterable getFilterable(HeaderItemRow<OrganizationWithSources> row) {
            // Only item rows carry a filterable payload; header rows fall back to the base
            // adapter's handling.
            if (row.isItem()) {
                return row.getItem();
            }

            return super.getFilterable(row);
        }

        /**
         * Sums, across requested and enabled types, how many sources an organization offers and
         * how many are in updated. Notifications, flyers and marketplace add one each for the
         * organization itself. For example, four news feeds with one selected, plus followed
         * notifications, give 5 available and 2 selected.
         */
        private void updateSourceCounts(final OrganizationWithSources organizationWithSources) {
            final Integer orgID = organizationWithSources.organization.getId();

            DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                @Override
                public Object databaseTransaction(Data data) throws SQLException {
                    Where<Feed, Integer> where;
                    Where<Cal, Integer> calendarWhere;

                    int availableCount = 0;
                    int selectedCount = 0;

                    if (types.contains(SourceType.NOTIFICATIONS)) {
                        availableCount++;

                        if (updated.get(SourceType.NOTIFICATIONS).contains(orgID)) {
                            selectedCount++;
                        }
                    }

                    if (types.contains(SourceType.NEWS) && PLUtil.sourceTypeIsEnabled(SourceType.NEWS)) {
                        where = data.getFeeds().queryBuilder().where().eq("organizationID", orgID)
                                .and().eq("mashID", 1);

                        availableCount += where.countOf();
                        // The second count extends the same Where with an ID clause after the
                        // first count ran, so it counts rows matching organization, mash ID and
                        // selection together.
                        selectedCount += where.and().in("_id", updated.get(SourceType.NEWS)).countOf();
                    }

                    if (types.contains(SourceType.SPORTS) && PLUtil.sourceTypeIsEnabled(SourceType.SPORTS)) {
                        where = data.getFeeds().queryBuilder().where().eq("organizationID", orgID)
                                .and().eq("mashID", 2);

                        availableCount += where.countOf();
                        selectedCount += where.and().in("_id", updated.get(SourceType.SPORTS)).countOf();
                    }

                    if (types.contains(SourceType.CALENDAR) && PLUtil.sourceTypeIsEnabled(SourceType.CALENDAR)) {
                        calendarWhere = data.getCalendars().queryBuilder().where().eq("organizationID", orgID)
                                .and().eq("type", "NATIVE").and().eq("category", "DEFAULT");

                        availableCount += calendarWhere.countOf();
                        selectedCount += calendarWhere.and().in("_id", updated.get(SourceType.CALENDAR)).countOf();
                    }

                    if (types.contains(SourceType.CAFETERIA) && PLUtil.sourceTypeIsEnabled(SourceType.CAFETERIA)) {
                        calendarWhere = data.getCalendars().queryBuilder().where().eq("organizationID", orgID)
                                .and().eq("type", "NATIVE").and().eq("category", "CAFETERIA");

                        availableCount += calendarWhere.countOf();
                        selectedCount += calendarWhere.and().in("_id", updated.get(SourceType.CAFETERIA)).countOf();
                    }

                    if (types.contains(SourceType.MEDIA) && PLUtil.sourceTypeIsEnabled(SourceType.MEDIA)) {
                        Where<MediaSource, Integer> mediaSourceWhere = data.getMediaSources().queryBuilder().where().eq("organizationID", orgID);

                        if (forStream) {
                            mediaSourceWhere.and().notIn("type", "FACEBOOK", "FLICKR");
                        }

                        availableCount += mediaSourceWhere.countOf();
                        // mediaSourceWhere already holds the stream exclusion when forStream is
                        // set, so the selected count omits those types too.
                        selectedCount += mediaSourceWhere.and().in("_id", updated.get(SourceType.MEDIA)).countOf();
                    }

                    if (types.contains(SourceType.MENUS) && PLUtil.sourceTypeIsEnabled(SourceType.MENUS)) {
                        Where<CafeteriaMenu, Integer> cafeteriaMenuWhere = data.getCafeteriaMenus().queryBuilder().where().eq("organizationID", orgID);

                        availableCount += cafeteriaMenuWhere.countOf();
                        selectedCount += cafeteriaMenuWhere.and().in("_id", updated.get(SourceType.MENUS)).countOf();
                    }

                    if (hasFlyers()) {
                        availableCount++;

                        if (updated.get(SourceType.FLYERS).contains(orgID)) {
                            selectedCount++;
                        }
                    }

                    if (hasMarketplace()) {
                        availableCount++;

                        if (updated.get(SourceType.MARKETPLACE).contains(orgID)) {
                            selectedCount++;
                        }
                    }

                    // Both counts are written together, so neither stays at -1 alone and the "All"
                    // row and organization line read consistent values.
                    organizationWithSources.availableCount = availableCount;
                    organizationWithSources.selectedCount = selectedCount;

                    return null;
                }
            });
        }

        @Override
        public OrganizationWithSourcesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // View types arrive as HeaderItemRow ordinals: one header layout, one two-line layout
            // with image for organizations.
            HeaderItemRow.RowType rowType = HeaderItemRow.rowTypeFromOrdinal(viewType);
            View view;

            switch (rowType) {
                case HEADER:
                    view = inflater.inflate(R.layout.new_list_header, parent, false);
                    return new OrganizationWithSourcesViewHolder(view, rowType);
                case ITEM:
                    view = inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false);
                    return new OrganizationWithSourcesViewHolder(view, rowType);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(final OrganizationWithSourcesViewHolder holder, int position) {
            HeaderItemRow<OrganizationWithSources> row = getRow(position);

            switch (row.type) {
                case HEADER:
                    holder.line1.setText(row.getHeader());
                    break;
                case ITEM:
                    final OrganizationWithSources organizationWithSources = row.getItem();

                    if (organizationWithSources == null) {
                        break;
                    }

                    final Integer orgID = organizationWithSources.organization.getId();

                    holder.imageView.setImageUrl(organizationWithSources.organization.getThumbnail(), NetworkUtil.getSharedImageLoader());
                    holder.line1.setText(organizationWithSources.organization.getName());

                    // -1 means counts were never computed. If any requested type's data for this
                    // organization is stale, the row shows loading and a background load starts;
                    // otherwise counts come straight from the database.
                    if (organizationWithSources.availableCount == -1) {
                        boolean checkNews = types.contains(SourceType.NEWS)
                                && PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEEDS, orgID, "news");
                        boolean checkSports = types.contains(SourceType.SPORTS)
                                && PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEEDS, orgID, "sports");
                        boolean checkCalendars = types.contains(SourceType.CALENDAR)
                                && PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDARS, orgID, "native");
                        // Cafeteria calendars use the same "native" calendars staleness key as
                        // default calendars.
                        boolean checkCafeteriaMenus = types.contains(SourceType.CAFETERIA)
                                && PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDARS, orgID, "native");
                        boolean checkMediaSources = types.contains(SourceType.MEDIA)
                                && PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.COMMUNITY_MEDIA_SOURCES, orgID);
                        boolean checkMenus = types.contains(SourceType.MENUS)
                                && PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CAFETERIA_MENUS, orgID);

                        if (checkNews ||
                                checkSports ||
                                checkCalendars ||
                                checkCafeteriaMenus ||
                                checkMediaSources ||
                                checkMenus) {
                            holder.line2.setText(R.string.loading);

                            // A recycled holder may still run a load for the organization it
                            // showed before; that task is cancelled and unregistered before the
                            // new one starts.
                            if (PLUtil.asyncTaskIsRunning(holder.loadOrgsTask) && holder.orgID != orgID) {
                                holder.loadOrgsTask.cancel(false);
                                removeTask(holder.loadOrgsTask);
                            }

                            // Records which organization the holder now shows, so the callback can
                            // drop results meant for an earlier one. The Integer orgID is unboxed
                            // here, so the comparison is numeric.
                            holder.orgID = orgID;

                            holder.loadOrgsTask = PLUtil.loadOrgSources(orgID, types,
                                    new PLCallback<Void, Void>() {
                                @Override
                                public void onPostExecute(Void aVoid) {
                                    if (holder.orgID != orgID) {
                                        return;
                                    }

                                    // After loading, counts are recomputed, this row is rebound at
                                    // the holder's current position, and if a source list is
                                    // showing its "All" row at position 0 leaves the loading
                                    // state.
                                    updateSourceCounts(organizationWithSources);
                                    OrganizationAdapter.this.notifyItemChanged(holder.getAdapterPosition());
                                    RecyclerView.Adapter adapter = SourceSelection.this.getAdapter();
                                    if (adapter instanceof SourceAdapter) {
                                        adapter.notifyItemChanged(0);
                                    }
                                }
                            });

                            addTask(holder.loadOrgsTask);
                        } else {
                            updateSourceCounts(organizationWithSources);
                            // The counts string is formatted with the selected count first and the
                            // available count second.
                            holder.line2.setText(getString(R.string.selected_count, organizationWithSources.selectedCount, organizationWithSources.availableCount));
                        }
                    } else {
                        holder.line2.setText(getString(R.string.selected_count, organizationWithSources.selectedCount, organizationWithSources.availableCount));
                    }

                    break;
            }
        }
    }

    /**
     * Pairs an organization with its source counts. Both start at -1, meaning not computed, and
     * the same object is shared with SourceAdapter.currentOrg.
     */
    private class OrganizationWithSources implements PLFilter.PLFilterable {
        Organization organization;
        int availableCount = -1;
        int selectedCount = -1;

        @Override
        public String getFilterString() {
            return organization.getFilterString();
        }
    }

    /**
     * Header rows fill only line1; item rows also get line2 and the image. loadOrgsTask and orgID
     * tie a holder to the count load it started.
     */
    public class OrganizationWithSourcesViewHolder extends PLHeaderItemRecyclerViewHolder<HeaderItemRow<OrganizationWithSources>> {

        public PLUtil.LoadOrgSourcesAsyncTask loadOrgsTask;
        public int orgID;
        public TextView line1;
        public TextView line2;
        public NetworkImageView imageView;

        OrganizationWithSourcesViewHolder(View view, HeaderItemRow.RowType rowType) {
            super(view);

            switch (rowType) {
                case HEADER:
                    line1 = (TextView) view;
                    break;

                case ITEM:
                    line1 = view.findViewById(android.R.id.text1);
                    line2 = view.findViewById(android.R.id.text2);
                    imageView = view.findViewById(R.id.image);
                    // The default image shows while the thumbnail loads and also when it fails.
                    imageView.setDefaultImageResId(R.drawable.organization_default);
                    imageView.setErrorImageResId(R.drawable.organization_default);
                    break;
            }
        }

        @Override
        protected boolean rowIsHeader(HeaderItemRow<OrganizationWithSources> row) {
            return row.isHeader();
        }

        @Override
        protected PLRecyclerViewAdapter<HeaderItemRow<OrganizationWithSources>, ?> getAdapter() {
            // Returns the organizationAdapter field, not the adapter attached to the list.
            return organizationAdapter;
        }
    }

    /**
     * Header rows use line1; every other row is a CheckedTextView. Calendar rows also get a color
     * swatch 10dp wide and one row high, which onBindViewHolder tints.
     */
    private class SourceSelectionViewHolder extends PLHeaderItemRecyclerViewHolder<SourceSelectionRow> {

        public CheckedTextView checkedTextView;
        public TextView line1;

        public SourceSelectionViewHolder(View itemView, SourceSelectionRowType rowType) {
            super(itemView);

            switch (rowType) {
                case HEADER:
                    line1 = (TextView) itemView;
                    break;
                case CALENDAR:
                    checkedTextView = (CheckedTextView) itemView;
                    Drawable colorDrawable = PLUtil.getDrawable(R.drawable.calendar_color);

                    if (colorDrawable != null) {
                        // Explicit bounds give the swatch its size before it becomes a compound
                        // drawable; it is skipped if the drawable cannot be loaded.
                        colorDrawable.setBounds(0, 0, PLUtil.dpToPixels(10), Constants.one_line_row_height);
                        PLUtil.setCheckboxCompoundDrawable(checkedTextView, colorDrawable);
                    }

                    break;
                default:
                    checkedTextView = (CheckedTextView) itemView;
            }
        }

        @Override
        protected boolean rowIsHeader(SourceSelectionRow sourceSelectionRow) {
            return sourceSelectionRow.type == SourceSelectionRowType.HEADER;
        }

        @Override
        protected PLRecyclerViewAdapter<SourceSelectionRow, ?> getAdapter() {
            // Returns the sourceAdapter field, which is null after going back to the organization
            // list or after a failed build.
            return sourceAdapter;
        }
    }
}
