/*
 * Shows calendar events either as a pager of month grids or as one continuous list, or, when the
 * my-events setting is on, as the user's own events beside the full list, all filled from a local
 * ORMLite database that is refreshed from the server month by month. Calendars load first; then
 * LoadEvents tasks fetch batches of page indexes, reconcile the database, query it and pour the
 * results into mDateMap, which the list adapter, the month grids and the per-day list all read.
 * mLoadedMonthsList tracks each page as not loaded, loading or loaded, and scrolling near the
 * list's end or paging to an unloaded month starts the next batch. A broadcast resets that state
 * when the calendar selection changes, and public static helpers format event times and date text
 * for event rows.
 */
package com.NY19000966.schoolwires.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.innovattic.font.TypefaceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.Where;
import com.viewpagerindicator.TitlePageIndicator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.CalendarMonthView;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own month-view data source and delegate, pager listener and list scroll
 * observer, so all those callbacks share the fields below; LoadEvents.doInBackground also reads
 * mCategory and mSelectedCalendars and writes validEvents off the UI thread.
 */
public class Calendar extends PLActivity implements CalendarMonthView.CalendarMonthViewDelegate, CalendarMonthView.CalendarMonthViewDataSource, ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, CalendarEventListAdapter.CalendarScrollObserver {

    /**
     * Load states held in mLoadedMonthsList; NOT_LOADED must stay zero because a fresh int array,
     * as made when the calendar selection changes, starts every month in that state.
     */
    private static final int NOT_LOADED = 0;
    private static final int LOADING = 1;
    private static final int LOADED = 2;

    /**
     * The pager's page count and the length of mLoadedMonthsList; page index i stands for the
     * month mStart plus i months.
     */
    private static final int MONTH_COUNT = 16;                   // show 3 months back and 12 months forward

    /**
     * mStart goes back this many months, and LoadEvents maps a page to its month by
     * index - CUR_MONTH_INDEX, so every loaded month stays on its page.
     */
    private static final int CUR_MONTH_INDEX = 3;                 // index of current month

    /**
     * Calendar IDs that filter the event query; set by updateEmptyListText, which therefore has to
     * run before any LoadEvents query, and an empty set when no valid selection is stored.
     */
    private Set<Integer> mSelectedCalendars;
    private boolean mListShown = false;
    /**
     * True while at least one month is LOADING; it holds back the list's paging loads
     * (loadEvents(-1)) but not a direct request for one page.
     */
    private boolean mEventsLoading = false;
    /**
     * True once all MONTH_COUNT months are LOADED; it stops further paging and clears the list
     * adapter's loading flag.
     */
    private boolean mDoneLoading = false;
    private boolean myEventsEnabled = false;
    /**
     * Set by the calendars callback; until then loadEvents returns at once, so pages the pager
     * builds early start no loads.
     */
    private boolean mCalendarsLoaded = false;
    /**
     * Category from the launching intent; it keys the per-category settings and the events
     * request, and an empty value picks the CALENDAR source type and the web-calendars label, any
     * other value CAFETERIA and the web-menus label.
     */
    private String mCategory="";
    private String mTitle="";

    private ViewSwitcher mViewSwitcher;
    private ViewSwitcher mListViewSwitcher;
    private ListRecyclerView mEventList;

    private CalendarEventListAdapter mCompleteEventListAdapter;

    private LocalDate mCurrentDay = LocalDate.now();                                       // current day
    private TreeMap<LocalDate, List<CalendarEvent>> mDateMap = new TreeMap<LocalDate, List<CalendarEvent>>();   // map of dates to events (used by the list view)
    private TreeMap<LocalDate, List<CalendarEvent>> mMyEventsDateMap = new TreeMap<LocalDate, List<CalendarEvent>>();   // map of dates to my events

    // Calendar month view
    private LocalDate mStart = LocalDate.now().withDayOfMonth(1).minusMonths(CUR_MONTH_INDEX);          // the first month to be loaded
    private ViewSwitcher mMonthViewSwitcher;
    private ViewSwitcher mMonthLoadingViewSwitcher;
    private ViewSwitcher mMonthEventListViewSwitcher;
    private ListRecyclerView mDayEvents;

    private ViewPager mMonthViewPager;
    private MonthPagerAdapter mMonthPagerAdapter;

    /**
     * Last response's map from calendar ID to the array of event IDs the server lists for the
     * requested months; written and read inside LoadEvents.doInBackground.
     */
    private JSONObject validEvents;
    private CalendarEventListAdapter mMyEventsListAdapter;

    private CalendarsChangedReceiver mReceiver = new CalendarsChangedReceiver();
    private MyEventsChangedReceiver mMyEventsReceiver = new MyEventsChangedReceiver();

    /**
     * Started only after every month has loaded; cancelled on destroy or when leaving for the web
     * calendar.
     */
    private CleanupEventsTask mCleanupEventsTask;

    /**
     * Each LoadEvents started by loadEvents is appended and none is removed, so the cancel loops
     * reach all tasks, finished ones too; cancelling a finished AsyncTask has no effect.
     */
    private ArrayList<LoadEvents> mLoadEventsTaskList = new ArrayList<>();

    /**
     * Read by onPageSelected to choose between the placeholder and the day list, and by
     * LoadEvents.onPostExecute to derive mEventsLoading and mDoneLoading.
     */
    private int[] mLoadedMonthsList = new int[MONTH_COUNT];


    /**
     * Fired as the full list shows a row: once the row is within ten of the end, with no load
     * running and months left, it asks for the next unloaded months and flags the adapter to keep
     * its scroll position. With 40 rows, showing row 30 triggers it. The my-events adapter is
     * ignored.
     */
    @Override       //CalendarEventListAdapter.CalendarScrollObserver - don't need to worry about the myEvents adapter
    public void calendarEventListWillDisplayItem(CalendarEventListAdapter adapter, int displayedPosition, int totalItemCount) {
        if (adapter == mCompleteEventListAdapter && !mDoneLoading && !mEventsLoading &&
                displayedPosition >= (totalItemCount - 10)){
            mCompleteEventListAdapter.restoreScrollPosition = true;
            loadEvents(-1);
        }
    }

    /////////////////////////////////////////////////////////////
    //             ACTIVITY CALLBACKS
    /////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the branch matching the my-events setting finds its views, so in my-events mode the
        // month pager fields stay null and each later use of them sits behind a !myEventsEnabled
        // check.
        super.onCreate(savedInstanceState);

        myEventsEnabled = SettingsManager.getBoolean(Setting.MyEventsEnabled, false);

        setContentView(myEventsEnabled?R.layout.calendar_my_events : R.layout.calendar);

        // The launching intent must carry an extras bundle; each key in it is optional and falls
        // back to an empty string.
        mCategory  = getIntent().getExtras().containsKey("calendarCategory") ? getIntent().getExtras().getString("calendarCategory") : "";
        mTitle  = getIntent().getExtras().containsKey("title") ? getIntent().getExtras().getString("title") : "";

        // Restores the choice saved per category in onDestroy; with nothing saved it is true in
        // my-events mode and false otherwise.
        mListShown = SettingsManager.getBooleanV(Setting.CalendarNativeListViewV, mCategory, myEventsEnabled);

        analyticsSendView();

        mViewSwitcher = findViewById(R.id.native_calendar_view);
        mListViewSwitcher = findViewById(R.id.list_view_switcher);

        mViewSwitcher.setDisplayedChild((mListShown ? 1 : 0));

        //My Calendar
        if (myEventsEnabled) {
            // The my-events list reads its own map, filled from the database by initMyEvents,
            // apart from the month loads.
            mMyEventsListAdapter = new CalendarEventListAdapter(this);
            mMyEventsListAdapter.eventMap = mMyEventsDateMap;

            final ListRecyclerView myEvents = findViewById(R.id.my_events);
            myEvents.setAdapter(mMyEventsListAdapter);
            myEvents.setOnItemSelectedListener(new EventClickListener());
            myEvents.setEmptyView(findViewById(R.id.myEventsEmpty));

            initMyEvents();

            //reload my events when cal source updated
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("BROADCAST_MY_EVENTS_CHANGED");

            // Registered as not exported, so only broadcasts sent within this app refresh my
            // events.
            ContextCompat.registerReceiver(this, mMyEventsReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        }
        //Calendar View
        else{
            TitlePageIndicator indicator = findViewById(R.id.tabs);
            indicator.setTypeface(TypefaceManager.getInstance().getTypeface("opensans"));

            mMonthPagerAdapter = new MonthPagerAdapter();
            mMonthViewPager = findViewById(R.id.pager);
            mMonthViewPager.setAdapter(mMonthPagerAdapter);

            // The indicator takes the page-change listener in the pager's place, so onPageSelected
            // reaches this activity through it.
            indicator.setViewPager(mMonthViewPager);
            indicator.setOnPageChangeListener(this);

            //Calendar View - expand on selected date to view events
            mMonthViewSwitcher = findViewById(R.id.month_view_switcher);
            mMonthLoadingViewSwitcher = findViewById(R.id.month_loading_empty_view_switcher);
            mMonthEventListViewSwitcher = findViewById(R.id.month_event_list_view_switcher);
            mDayEvents = findViewById(R.id.day_events);
            mDayEvents.setOnItemSelectedListener(new EventClickListener());


        }

        //Native calendar list view
        mCompleteEventListAdapter = new CalendarEventListAdapter(this);
        // The adapter holds the live mDateMap, so each LoadEvents result shows after
        // adapter.update with no copy.
        mCompleteEventListAdapter.eventMap = mDateMap;
        mCompleteEventListAdapter.scrollObserver = this;

        mEventList = findViewById(R.id.all_events);
        mEventList.setAdapter(mCompleteEventListAdapter);
        mEventList.setOnItemSelectedListener(new EventClickListener());
        mEventList.setEmptyView(findViewById(R.id.listEmpty));

        mCompleteEventListAdapter.listView = mEventList;
        // RecyclerView has no AbsListView scroll callback, so each scroll is turned into
        // onScroll's arguments with a null view.
        mEventList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                LinearLayoutManager layout = (LinearLayoutManager) view.getLayoutManager();
                onScroll(null, layout.findFirstVisibleItemPosition(), view.getChildCount(), layout.getItemCount());
            }
        });

        // Must come before any load, since it fills mSelectedCalendars, the filter of the event
        // query.
        updateEmptyListText();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_CALENDAR_CHANGED");

        ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        if (!myEventsEnabled){
            // Pages built now call loadEvents, which returns early because calendars are not
            // loaded yet; the first real load comes from the callback below.
            mMonthViewPager.setCurrentItem(CUR_MONTH_INDEX);
        }

        // Events wait for calendars because LoadEvents looks up each event's Cal in the database;
        // this first call marks pages 0 to 4 as loading.
        Cal.loadCalendarsWithCompletion("Calendar", new Cal.CalendarsLoadedCallback() {
            @Override
            public void calendarsLoaded(List<Cal> calendars) {
                mCalendarsLoaded = true;
                loadEvents(CUR_MONTH_INDEX);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        // Kept so onOptionsItemSelected can retitle the switch item later.
        action_menu = menu;
        //add "Today" menu item & switch layout button
        if (myEventsEnabled){
            // The button names the view it switches to: My events while the full list is shown,
            // All events otherwise.
            action_menu.add(Menu.NONE, R.id.ab_switch, 0, mListShown ? R.string.My_events : R.string.All_events).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        else{
            action_menu.add(Menu.NONE, R.id.today , 0, R.string.today).setIcon(R.drawable.rewrite_ic_menu_today).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
            action_menu.add(Menu.NONE, R.id.ab_switch, 0, mListShown ? R.string.month : R.string.list)
                    .setIcon(mListShown ? R.drawable.rewrite_ic_menu_calendar : R.drawable.rewrite_ic_menu_agenda)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        //settings menu
        action_menu.add(Menu.NONE, R.id.ab_settings, 0, R.string.Settings).setIcon(R.drawable.rewrite_ic_menu_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        //add switch_to_web_calendars menu
        if (SettingsManager.getBooleanV(Setting.WebCalendarsV, mCategory, false)) {
            action_menu.add(Menu.NONE, R.id.ab_switch_calendars, 0, "".equals(mCategory) ? R.string.switch_to_web_calendars : R.string.switch_to_web_menus).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        PLUtil.changeMenuTextColor(this, action_menu);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.today: selectToday();
                break;
            case R.id.ab_switch:
                // Flips the view and retitles the button (and its icon outside my-events mode) to
                // name the other view; the new choice is saved in onDestroy.
                mListShown = !mListShown;
                mViewSwitcher.setDisplayedChild(mListShown ? 1 : 0);
                analyticsSendView();
                if (myEventsEnabled) {
                    action_menu.findItem(R.id.ab_switch).setTitle(mListShown ? R.string.My_events : R.string.All_events);
                }
                else{
                    action_menu.findItem(R.id.ab_switch).setTitle(mListShown ? R.string.month : R.string.list);
                    action_menu.findItem(R.id.ab_switch).setIcon(mListShown ? R.drawable.rewrite_ic_menu_calendar : R.drawable.rewrite_ic_menu_agenda);
                }
                PLUtil.changeMenuTextColor(this, action_menu);
                break;
            case R.id.ab_settings:
                Intent intent = new Intent(this, SourceSelection.class);
                intent.putStringArrayListExtra("types", PLUtil.enumNames(new SourceSelection.SourceType[]{"".equals(mCategory) ? SourceSelection.SourceType.CALENDAR : SourceSelection.SourceType.CAFETERIA}));
                intent.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
                intent.putExtra("logo", R.drawable.ic_calendar_old);
                startActivityForResult(intent, 0);

                break;
            case R.id.ab_switch_calendars:
                // Leaving for the web calendar: the calendars callback and loading are stopped,
                // the per-category native-default setting is cleared and pending month loads are
                // cancelled before this activity finishes.
                Cal.cancelCalendarsLoadedCallback("Calendar");
                Cal.stopCalendarLoading();

                SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, mCategory, false);

                if (mLoadEventsTaskList != null) {
                    for (LoadEvents loadEvents : mLoadEventsTaskList) {
                        if (loadEvents != null) {
                            loadEvents.cancel(true);
                        }
                    }
                }

                if (mCleanupEventsTask != null) {
                    mCleanupEventsTask.cancel(false);
                }


                intent = new Intent(this, CalendarPDF.class);
                intent.putExtra("calendarCategory", mCategory);
                intent.putExtra("title", mTitle);
                startActivity(intent);
                this.finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPostResume(){
        //force the month pager to relayout its pages
        if (!myEventsEnabled){
            // Setting the same page again is what makes the pager lay out; there is no pager in
            // my-events mode.
            mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem());
        }
        super.onPostResume();
    }

    @Override
    protected void onDestroy() {
        Cal.cancelCalendarsLoadedCallback("Calendar");

        try{
            unregisterReceiver(mReceiver);

            // mMyEventsReceiver is registered only in my-events mode; otherwise unregistering it
            // throws IllegalArgumentException, which the catch below absorbs.
            if (mMyEventsReceiver != null){
                unregisterReceiver(mMyEventsReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Saves the list/month choice per category for the next onCreate.
        SettingsManager.setBooleanV(Setting.CalendarNativeListViewV, mCategory, mListShown);

        if (mLoadEventsTaskList != null) {
            for (LoadEvents loadEvents : mLoadEventsTaskList) {
                if (loadEvents != null) {
                    // Cancelled with interruption so a fetch blocked in doInBackground can stop; a
                    // cancelled AsyncTask skips onPostExecute, so it never writes to mDateMap or
                    // the month states.
                    loadEvents.cancel(true);
                }
            }
        }

        if (mCleanupEventsTask != null) {
            mCleanupEventsTask.cancel(false);
        }

        // Unregister the locale change listeners.
        if (mMonthPagerAdapter != null){
            // views holds only pages the pager still has; destroyItem already unregistered the
            // rest.
            for (CalendarMonthView calendarMonth : mMonthPagerAdapter.views.values()) {
                calendarMonth.unregisterLocaleChanged(Calendar.this);
            }
        }
        super.onDestroy();
    }

    /////////////////////////////////////////////////////////////
    //             Calendar Instance Methods
    /////////////////////////////////////////////////////////////
    private void analyticsSendView() {
        //Analytics
        PLUtil.analyticsSendView("Calendar - " + (mListShown ? "List" : "Month"));
    }


    private void initMyEvents() {
        mMyEventsDateMap.clear();
        // The map is cleared first and rebuilt from the database, so a repeated broadcast cannot
        // add the same events twice.
        List<CalendarEvent> myEvents = DatabaseUtil.getCalendarEvents(CalendarEvent.getMyEvents());

        if (myEvents != null) {
            for (CalendarEvent calendarEvent : myEvents) {
                calendarEvent.populateEventMap(mMyEventsDateMap);
            }
        }

        mMyEventsListAdapter.update();
    }

    /////////////////////////////////////////////////////////////
    //             Calendar  - CalendarMonthView Delegate
    /////////////////////////////////////////////////////////////

    @Override       //CalendarMonthView Datasource
    public boolean dateHasEvents(LocalDate date) {
        // Only events already loaded count, so dates in months not yet loaded return false.
        List<CalendarEvent> eventList = mDateMap.get(date);
        return eventList != null && !eventList.isEmpty();
    }

    @Override       //CalendarMonthView Delegate
    public void dateSelected(LocalDate date) {

        // Saved so onPageSelected can carry the same day of month to the next page.
        mCurrentDay = date;

        // select today in previous month view
        LocalDate curMonth = mMonthPagerAdapter.getCurrentMonth();
        // A date before the shown month pages back; onPageSelected then clamps mCurrentDay into
        // that month, which leaves the tapped date as it was, and selects it once the page is
        // loaded.
        if (date.isBefore(curMonth)) {
            mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem() - 1, true);
        }

        // select today in next month view
        else if (date.isAfter(curMonth.dayOfMonth().withMaximumValue())) {
            mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem() + 1, true);
        }

        else {
            // The date lies in the shown month: a new day adapter lists its events, and the empty
            // label shows when there are none.
            mDayEvents.setAdapter(new DailyEventListAdapter(date));
            View empty = findViewById(R.id.dayEmpty);
            empty.setVisibility(mDayEvents.getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }

    }



    /////////////////////////////////////////////////////////////
    //          Calendar  - Native ListView Delegate
    /////////////////////////////////////////////////////////////

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * Reselects the last selected date for the current calendar month view.
     */
    @Override
    public void onPageSelected(int position) {
        /****** Select the date ******/
        LocalDate curMonth = mMonthPagerAdapter.getCurrentMonth();

        //set loading .. view
        if (mLoadedMonthsList[position] == NOT_LOADED) {
            // Shows the placeholder and starts a load for this page alone; onPostExecute calls
            // onPageSelected again when it finishes.
            mMonthEventListViewSwitcher.setDisplayedChild(0);
            loadEvents(position);
        } else {
            // A page the pager has not built has no view yet.
            CalendarMonthView monthView = mMonthPagerAdapter.views.get(position);

            if (monthView == null) {
                return;
            }

            //events loaded & events r there - reselect the current day for the month
            else if (mLoadedMonthsList[position] == LOADED) {
                mMonthEventListViewSwitcher.setDisplayedChild(1);

                // keep the selected day of month, clamped to the length of the current month
                mCurrentDay = curMonth.withDayOfMonth(Math.min(mCurrentDay.getDayOfMonth(), curMonth.dayOfMonth().getMaximumValue()));
                // For example, day 31 carried into a 30-day month becomes day 30. The view is
                // pointed at the first of that month before the date is selected in it.
                monthView.setMonth(mCurrentDay.dayOfMonth().withMinimumValue());
                monthView.setSelectedDate(mCurrentDay);
                // Refills the day list under the grid; the date is inside the current month, so
                // dateSelected does not page again.
                dateSelected(mCurrentDay);
            }

            //events loaded but events r not there
            else {
                // LOADING: the placeholder stays until the batch finishes.
                mMonthEventListViewSwitcher.setDisplayedChild(0);
            }
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Runs only while the list is the shown view. With 50 rows, 38 first visible and 3 on
        // screen, 41 reaches 40, so the next months load.
        if (mListShown && !(totalItemCount == 0)
                && !mDoneLoading && !mEventsLoading
                && (firstVisibleItem + visibleItemCount) >= (totalItemCount - 10)) {
            mCompleteEventListAdapter.restoreScrollPosition = true;
            loadEvents(-1);
        }

    }

    private class EventClickListener implements OnRecyclerViewItemSelectedListener {
        @Override
        public void onItemSelected(RecyclerView v, RecyclerView.ViewHolder t, int position, long id) {
            // All three lists share this listener; header and loading rows of the list adapter
            // yield no event and are ignored.
            RecyclerView.Adapter adapter = v.getAdapter();
            
            CalendarEvent selectedEvent = null;

            if (adapter instanceof CalendarEventListAdapter) {
                CalendarEventListAdapter eventListAdapter = (CalendarEventListAdapter) adapter;
                RecyclerViewRow<CalendarEventRowType> row = eventListAdapter.getRow(position);

                if (row.type == CalendarEventRowType.EVENT) {
                    selectedEvent = (CalendarEvent) row.data;
                }
            }

            else if (adapter instanceof DailyEventListAdapter) {
                DailyEventListAdapter eventListAdapter = (DailyEventListAdapter) adapter;
                selectedEvent = eventListAdapter.getEvent(position);
            }

            if (selectedEvent == null) {
                return;
            }

            Intent intent = new Intent(v.getContext(), CalendarEventDetail.class);
            intent.putExtra("eventID", selectedEvent.getId());
            startActivity(intent);
        }
    }

    /////////////////////////////////////////////////////////////
    //             Calendar Private Instance Methods
    /////////////////////////////////////////////////////////////

    private void loadEvents(int targetMonthIndex) {

        //skip a month that is already loading or loaded, and every load until the calendars are
        if (!mCalendarsLoaded || targetMonthIndex != -1 && mLoadedMonthsList[targetMonthIndex] != NOT_LOADED) {
            return;
        }

        // Builds the batch of page indexes: the current month with three before and one after, the
        // next one or two unloaded months when paging the list (-1), or a single page. Callers
        // pass -1 only when no load is running.
        ArrayList<Integer> loadMonthsList = new ArrayList<>();

        // With CUR_MONTH_INDEX 3 this adds indexes 0 to 4: the three past months, the current one
        // and the next.
        if (targetMonthIndex == CUR_MONTH_INDEX) {
            loadMonthsList.add(targetMonthIndex - 3);
            loadMonthsList.add(targetMonthIndex - 2);
            loadMonthsList.add(targetMonthIndex - 1);
            loadMonthsList.add(targetMonthIndex);
            loadMonthsList.add(targetMonthIndex + 1);
        }

        //if it is approaching later events
        else if (targetMonthIndex == -1 && !mEventsLoading) {
            // Takes the lowest unloaded index and the one after it if that is also unloaded. With
            // 0 to 4 and 7 loaded this picks 5 and 6; with 0 to 5 and 7 loaded it picks only 6;
            // with none left the batch stays empty and no task starts.
            for (int i = 0; i < MONTH_COUNT; i++) {
                if (mLoadedMonthsList[i] == NOT_LOADED) {
                    loadMonthsList.add(i);
                    if (i + 1 < MONTH_COUNT && mLoadedMonthsList[i + 1] == NOT_LOADED) {
                        loadMonthsList.add(i + 1);
                    }
                    break;
                }
            }
        }

        //if it is selecting month
        else {
            // A single page, from paging the month view or from the pager building a page.
            loadMonthsList.add(targetMonthIndex);
        }

        if (loadMonthsList.size() > 0) {

            for (Integer index : loadMonthsList) {
                // Marked before the task runs, so instantiateItem and onPageSelected, which also
                // call here, do not queue the same month twice.
                mLoadedMonthsList[index] = LOADING;
            }

            mEventsLoading = true;

            LoadEvents task = new LoadEvents(loadMonthsList);
            mLoadEventsTaskList.add(task);
            PLUtil.executeSerialAsyncTask(task);
        }
    }

    /**
     * Brings both views to today: the list scrolls to the adapter's today row, or to its last row
     * when there is none, and the month view selects today's date.
     */
    private void selectToday() {
        if (mCompleteEventListAdapter.todaysIndex != -1) {
            mEventList.scrollToPositionWithOffset(mCompleteEventListAdapter.todaysIndex, 0);
        }
        else{
            //today not found, scroll to the end
            mEventList.scrollToPositionWithOffset(mCompleteEventListAdapter.getItemCount()-1, 0);
        }

        mCurrentDay = LocalDate.now();

        // select today directly when the current month is already shown
        if (mMonthViewPager.getCurrentItem() == CUR_MONTH_INDEX) {
            // The pager is on the current month, so its month with today's day of month is today;
            // that page is on screen, so its view is in the map.
            LocalDate date = mMonthPagerAdapter.getCurrentMonth().withDayOfMonth(mCurrentDay.getDayOfMonth());
            CalendarMonthView monthView = mMonthPagerAdapter.views.get(CUR_MONTH_INDEX);
            monthView.setSelectedDate(date);
            dateSelected(date);
        }
        else {
            // Paging lets onPageSelected do the selection from mCurrentDay, just set to today,
            // once the page is loaded.
            mMonthViewPager.setCurrentItem(CUR_MONTH_INDEX);
        }
    }

    /**
     * Refreshes mSelectedCalendars from the per-category setting and picks the empty message: no
     * calendars when the set fails validation, otherwise no events or network required by
     * connectivity, also on the month label outside my-events mode.
     */
    private void updateEmptyListText() {
        Set<Integer> selectedCals = SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, mCategory);
        if (PLUtil.validateCollection(selectedCals)) {
            mSelectedCalendars = selectedCals;

            if (PLUtil.isNetworkOn()) {
                ((TextView) findViewById(R.id.listEmpty)).setText(R.string.no_events);
                if (!myEventsEnabled){
                    ((TextView) findViewById(R.id.monthEmptyTextView)).setText(R.string.no_events);
                }
            }
            else {
                ((TextView) findViewById(R.id.listEmpty)).setText(R.string.network_required);
                if (!myEventsEnabled){
                    ((TextView) findViewById(R.id.monthEmptyTextView)).setText(R.string.network_required);
                }
            }
        }
        else {
            mSelectedCalendars = new HashSet<Integer>();
            ((TextView) findViewById(R.id.listEmpty)).setText(R.string.no_calendars);
            if (!myEventsEnabled){
                ((TextView) findViewById(R.id.monthEmptyTextView)).setText(R.string.no_calendars);
            }
        }
    }

    /**
     * Fetches one batch of months from the server, reconciles the local database, queries the
     * selected calendars over the batch span and, on the UI thread, files the events into
     * mDateMap, updates month states and decides what to show or load next.
     */
    private class LoadEvents extends AsyncTask<Void, Void, List<CalendarEvent>>{
        /**
         * Per-task cache, so each calendar is read from the database once per batch rather than
         * once per event.
         */
        private SparseArray<Cal> cachedCalendars = new SparseArray<>();
        private ArrayList<Integer> mMonthIndexesToLoad;

        public LoadEvents(ArrayList<Integer> monthIndexesToLoad) {
            mMonthIndexesToLoad = monthIndexesToLoad;
        }

        @Override
        protected List<CalendarEvent> doInBackground(Void... params) {
            // The months are fetched before the transaction: the answer comes through the UI
            // thread, which must not be kept waiting for the database meanwhile.
            ArrayList<LocalDate> loadDates = new ArrayList<>();
            LocalDate start = null;
            LocalDate end = null;

            for (Integer index: mMonthIndexesToLoad) {
                // Index i is today's month moved by i - 3. Indexes arrive in ascending order, so
                // for a batch of 0 to 4 the span starts on the first of the month three back and
                // ends on the last day of next month.
                LocalDate month = LocalDate.now().withDayOfMonth(1).plusMonths(index - CUR_MONTH_INDEX);
                loadDates.add(month);

                if (start == null || month.isBefore(start)) {
                    start = month;
                }
                if (end == null || month.isAfter(end)) {
                    end = month.dayOfMonth().withMaximumValue();
                }
            }

            //get events
            ApiJsonObjectRequest eventsGet = Api.CalendarEventsForMonthsGet(loadDates, mCategory, new VolleyFuture<JSONObject>(Calendar.this));
            JSONObject response;
            try {
                response = eventsGet.get();
            } catch (InterruptedException | ExecutionException e) {
                // A failed or interrupted fetch returns null, so onPostExecute adds no events yet
                // still marks the batch LOADED; those months are not fetched again until the
                // selection changes.
                return null;
            }

            validEvents = response.optJSONObject("eventInstanceIDs");

            DateTime startDateTime = start.toDateTimeAtStartOfDay(DateTimeZone.UTC);
            // The end is midnight UTC after the last day, so the range covers the whole final day.
            DateTime endDateTime = end.plusDays(1).toDateTimeAtStartOfDay(DateTimeZone.UTC);

            return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<List<CalendarEvent>>() {
                @Override
                public List<CalendarEvent> databaseTransaction(Data db) throws SQLException {
                    Dao<CalendarEvent, String> calEventDao = db.getEvents();
                    Dao<Cal, Integer> calDao = db.getCalendars();


                    //delete events
                    if (validEvents != null && validEvents.length() > 0) {
                        List<String> validEventIDsList = new ArrayList<>();
                        Iterator<String> iterator = validEvents.keys();
                        while (iterator.hasNext()) {
                            String calID = iterator.next();

                            JSONArray eventIDs = validEvents.optJSONArray(calID);

                            for (int index = 0; index < eventIDs.length(); index ++) {
                                String eventID = eventIDs.optString(index);
                                validEventIDsList.add(eventID);
                            }

                            DeleteBuilder<CalendarEvent, String> deleteBuilder = calEventDao.deleteBuilder();
                            deleteBuilder.where().eq("calendarID", calID).and().
                                    notIn("_id", validEventIDsList).and().
                                    between("start", startDateTime.getMillis(), endDateTime.getMillis());
                            deleteBuilder.delete();

                            // Cleared so the next calendar's delete sees only its own IDs.
                            validEventIDsList.clear();
                        }
                    }



                    //add events
                    if (response.length() > 0) {
                        JSONObject events = response.optJSONObject("events");
                        if (events != null && events.length() != 0) {
                            Iterator<String> iterator = events.keys();
                            while (iterator.hasNext()) {
                                String eventID = iterator.next();
                                JSONObject event = events.optJSONObject(eventID);

                                // queryForId gives null for a calendar ID not in the database, and
                                // that null is what fromJSON then receives.
                                int calId = event.optInt("calendarID");
                                Cal calendar = cachedCalendars.get(calId);
                                if (calendar == null) {
                                    calendar = calDao.queryForId(calId);
                                    cachedCalendars.put(calId, calendar);
                                }

                                CalendarEvent calEvent = CalendarEvent.fromJSON(event, calendar);
                                // Server data replaces the row, but notes already stored locally
                                // are copied onto it first so createOrUpdate keeps them.
                                CalendarEvent stored = calEventDao.queryForId(calEvent.getId());

                                if (stored != null) {
                                    calEvent.setNotes(stored.getNotes());
                                }

                                calEventDao.createOrUpdate(calEvent);


                            }
                        }
                    }

                    // ORMLite joins the latest clauses on its stack: and(2) joins start < S with
                    // end > E, or(3) joins that with the two between clauses, and the last and(2)
                    // adds the calendar filter. An event in a selected calendar matches when it
                    // starts in the span, ends in it or covers it whole; results come ordered by
                    // start.
                    Where<CalendarEvent, String> eventsQuery = calEventDao.queryBuilder().orderBy("start", true).where();

                    //get all events
                    PreparedQuery<CalendarEvent> eventsPreparedQuery = eventsQuery.in("calendarID", mSelectedCalendars).
                            between("start", startDateTime.getMillis(), endDateTime.getMillis()).
                            between("end", startDateTime.getMillis(), endDateTime.getMillis()).
                            lt("start", startDateTime.getMillis()).
                            gt("end", endDateTime.getMillis()).and(2).
                            or(3).and(2).prepare();

                    PLLog.debug("[Query] "+eventsPreparedQuery.getStatement());

                    return calEventDao.query(eventsPreparedQuery);
                }
            });
        }

        @Override
        protected void onPostExecute(List<CalendarEvent> result) {
            if (result != null) {
                // Each event is filed under its dates in the shared map that the list, the grids
                // and the day list read.
                for (CalendarEvent oneEvent : result) {
                    oneEvent.populateEventMap(mDateMap);
                }
            }

            for (Integer index: mMonthIndexesToLoad){
                mLoadedMonthsList[index] = LOADED;
            }

            boolean hasEvents = false;
            boolean allMonthsLoaded = true;
            boolean isLoading = false;

            // Recomputed over all months because other batches may still run; finishing 0 to 4
            // while 5 and 6 load leaves isLoading true and mDoneLoading false.
            for (int i = 0; i < MONTH_COUNT; i++){
                if (mLoadedMonthsList[i] == LOADING) {
                    isLoading = true;
                }
                if (mLoadedMonthsList[i] != LOADED) {
                    allMonthsLoaded = false;
                }
            }

            mDoneLoading = allMonthsLoaded;
            mCompleteEventListAdapter.loading = !mDoneLoading;

            mEventsLoading = isLoading;

            // Pruning old events starts only once the last month has loaded.
            if (mDoneLoading) {
                mCleanupEventsTask = new CleanupEventsTask();
                mCleanupEventsTask.execute();
            }

            if (!myEventsEnabled){
                // Refreshes the shown page, which this batch may have loaded, so its day list can
                // appear.
                onPageSelected(mMonthViewPager.getCurrentItem());
            }

            mCompleteEventListAdapter.update();

            if (mDateMap.size() != 0){
                hasEvents = true;
            }

            // All months loaded without a single event: the month loading switcher and the list
            // switcher move past their first child.
            if (mDoneLoading && !hasEvents){
                if (!myEventsEnabled){
                    mMonthLoadingViewSwitcher.setDisplayedChild(1);
                }
                mListViewSwitcher.setDisplayedChild(1);
            }
            else if (!hasEvents && !isLoading){
                // Nothing yet and nothing running: load the next unloaded months, so loading
                // chains batch by batch until an event appears or all sixteen months are done.
                loadEvents(-1);
            }
            else if (hasEvents){
                if (!myEventsEnabled){
                    mMonthViewSwitcher.setDisplayedChild(1);
                }
                mListViewSwitcher.setDisplayedChild(1);

            }
        }
    }

    /////////////////////////////////////////////////////////////
    //                Single Date event list
    /////////////////////////////////////////////////////////////
    private class DailyEventListAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> {
        /**
         * Lists one day's events from mDateMap, built anew for each selection in dateSelected; the
         * day is passed to setupEventTimes so multi-day events show the time that fits this day.
         */
        LocalDate day;

        public DailyEventListAdapter(LocalDate pDay) {
            if (mDateMap.containsKey(pDay)) {
                List<CalendarEvent> list = mDateMap.get(pDay);
                // Sorts the map's own list in place by the events' natural order before wrapping
                // it in EVENT rows.
                Collections.sort(list);
                addAll(RecyclerViewRow.wrapList(CalendarEventRowType.EVENT, list));
            }

            day = pDay;
        }

        /**
         * This adapter holds EVENT rows only, so the cast holds for any position.
         */
        public CalendarEvent getEvent(int index) {
            RecyclerViewRow<CalendarEventRowType> row = getRow(index);
            return (CalendarEvent) row.data;
        }

        @Override
        public CalendarEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CalendarEventViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.event_row, parent, false), CalendarEventRowType.EVENT, this);
        }

        @Override
        public void onBindViewHolder(CalendarEventViewHolder holder, int position) {
            CalendarEvent calendarEvent = getEvent(position);

            if (PLUtil.validateInteger(calendarEvent.getCalendarColor())){
                holder.circle.setBackgroundColor(calendarEvent.getCalendarColor());
            }

            setupEventTimes(holder, calendarEvent, day);

            holder.summary.setText(calendarEvent.getSummary());

            String location = calendarEvent.getLocation();
            if (PLUtil.validateString(location)){
                holder.location.setVisibility(View.VISIBLE);
                holder.location.setText(location);
            }
            else {
                // Hidden when the location fails validateString, so a reused row shows no earlier
                // location.
                holder.location.setVisibility(View.GONE);
            }
        }

    }

    /////////////////////////////////////////////////////////////
    //             MonthPageViewAdapter
    /////////////////////////////////////////////////////////////
    private class MonthPagerAdapter extends PagerAdapter {
        /**
         * Only the pages the pager has built, keyed by page index; destroyItem removes them, so
         * lookups for far pages give null.
         */
        private Map<Integer, CalendarMonthView> views = new HashMap<Integer, CalendarMonthView>();

        public MonthPagerAdapter() {

        }

        @Override
        public String getPageTitle(int position) {
            // Page i is titled with the month mStart plus i months as full month name and
            // four-digit year in the default locale.
            return mStart.plusMonths(position).toString("MMMM yyyy", Locale.getDefault());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LocalDate month = mStart.plusMonths(position);

            CalendarMonthView monthView = new CalendarMonthView(Calendar.this, month);
            monthView.setDataSource(Calendar.this);
            monthView.setDelegate(Calendar.this);
            // Register for notification of locale changes.
            monthView.registerLocaleChanged(Calendar.this);
            views.put(position, monthView);
            container.addView(monthView);

            // load this month's events unless they are already loading or loaded
            loadEvents(position);
            return monthView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            CalendarMonthView view = (CalendarMonthView) object;
            view.unregisterLocaleChanged(Calendar.this);
            views.remove(position);
            container.removeView(view);
        }

        @Override
        public int getCount() {
            return MONTH_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public LocalDate getCurrentMonth() {
            // Follows the pager's current item, so during a page change it already names the new
            // page's month.
            return mStart.plusMonths(mMonthViewPager.getCurrentItem());
        }
    }



    /////////////////////////////////////////////////////////////
    //             My Event listener, to reload when CalendarsChanged
    /////////////////////////////////////////////////////////////
    private class MyEventsChangedReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("BROADCAST_MY_EVENTS_CHANGED")){
                // Reloads the whole my-events map from the database.
                initMyEvents();
            }
        }
    }

    /////////////////////////////////////////////////////////////
    //             CalendarsChanged listener, to reload when CalendarsChanged
    /////////////////////////////////////////////////////////////
    private class CalendarsChangedReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resets all state for a new calendar selection: refreshes the selection and empty
            // text, cancels running loads, clears events and month states, returns the views to
            // their loading children and reloads from the current month.
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("BROADCAST_CALENDAR_CHANGED")){

                updateEmptyListText();

                // The loads under way are for the old selection; their events and months must not
                // reach the cleared map and the new month states.
                for (LoadEvents loadEvents : mLoadEventsTaskList) {
                    loadEvents.cancel(true);
                }

                mDateMap.clear();

                // A new zeroed array puts every month back to NOT_LOADED; the cancelled tasks skip
                // onPostExecute, so none marks months in it.
                mLoadedMonthsList = new int [MONTH_COUNT];


                if (!myEventsEnabled){
                    // Runs after the reset, so the shown page, now NOT_LOADED, shows the
                    // placeholder and queues its own load.
                    onPageSelected(mMonthViewPager.getCurrentItem());
                    mMonthViewSwitcher.setDisplayedChild(0);
                    mMonthEventListViewSwitcher.setDisplayedChild(0);
                    mMonthLoadingViewSwitcher.setDisplayedChild(0);
                }

                // Returns at once when the call above already loaded page 3, which is then
                // LOADING; if another page was shown, this adds pages 0 to 4 as a second batch.
                loadEvents(CUR_MONTH_INDEX);

                mListViewSwitcher.setDisplayedChild(0);
            }
        }
    }

    /////////////////////////////////////////////////////////////
    //             Unifying setting event times for event views
    /////////////////////////////////////////////////////////////
    public static void setupEventTimes(CalendarEventViewHolder holder, CalendarEvent event, LocalDate day) {
        // All-day events show the all-day child. Timed events are compared with the given day, or
        // now when day is null, in the organisation zone: starting that day shows the start time,
        // ending that day shows the end time with its ends label, and a middle day of a multi-day
        // event falls back to the all-day child.
        if (event.isAllDay()) {
            holder.timeSwitcher.setDisplayedChild(1);
        }
        else {
            holder.timeSwitcher.setDisplayedChild(0);
            DateTime now;

            if (day != null) {
                now = day.toDateTimeAtStartOfDay(DateUtil.getLoginOrgTimezone());
            }
            else {
                now = DateTime.now(DateUtil.getLoginOrgTimezone());
            }

            DateTime start = event.getStart();

            DateTime finish = event.getEnd();

            boolean isJustToday = DateUtil.isSameDate(now, start, DateUtil.getLoginOrgTimezone());
            // One minute comes off the end so an event ending at midnight counts as ending the day
            // before: 22:00 to 00:00 ends at 23:59 of its first day.
            boolean isEndingToday = DateUtil.isSameDate(now, finish.minusMinutes(1), DateUtil.getLoginOrgTimezone());

            if (isJustToday) {
                holder.timeEnds.setVisibility(View.GONE);
            }
            else if (isEndingToday) {
                holder.timeEnds.setVisibility(View.VISIBLE);
                // From here on start holds the end time, so the formatting below shows that.
                start = finish;
            }
            else {
                holder.timeSwitcher.setDisplayedChild(1);
                return;
            }

            String format;
            // In 24-hour mode 14:05 shows as 14:05 with the meridian hidden; otherwise as 2:05
            // with the meridian text in its own view.
            if (DateUtil.shouldUse24HourFormat()) {
                holder.timeMeridian.setVisibility(View.GONE);
                format = "HH:mm";
            }
            else {
                holder.timeMeridian.setVisibility(View.VISIBLE);
                holder.timeMeridian.setText(DateUtil.formatDateTime(start, "a", DateUtil.getLoginOrgTimezone()));
                format = "h:mm";
            }
            holder.time.setText(DateUtil.formatDateTime(start, format, DateUtil.getLoginOrgTimezone()));
        }

    }

    /////////////////////////////////////////////////////////////
    //             Unifying Event Date text for event views
    /////////////////////////////////////////////////////////////
    public static String getEventDateString(Context context, CalendarEvent event) {

        // Timed events within one date show two short times joined by a dash; those crossing a
        // date show weekday, day, month and time on both sides; all-day events show the all-day
        // string. The end loses a minute in the date check, as in setupEventTimes, and times are
        // shown in the organisation zone.
        DateTime startDate = event.getStart().withZone(DateTimeZone.UTC);
        DateTime endDate = event.getEnd().withZone(DateTimeZone.UTC);

        String eventDateString;

        if (!event.isAllDay()) {
            DateTimeFormatter format;
            if (!DateUtil.isSameDate(startDate, endDate.minusMinutes(1), PLUtil.getLoginOrgTimezone())) {
                format = DateTimeFormat.forPattern("EEE, d MMM h:mm a").withZone(PLUtil.getLoginOrgTimezone());
            } else {
                format = DateTimeFormat.shortTime().withZone(PLUtil.getLoginOrgTimezone());
            }
            eventDateString = String.format("%1$s - %2$s", DateUtil.formatDateTime(startDate, format), DateUtil.formatDateTime(endDate, format));
        }
        else {
            eventDateString = context.getString(R.string.all_day);
        }

        return eventDateString;
    }


    /**
     * Row kinds of the event lists; the view holder binds different views for each kind, and
     * rowIsHeader treats both header kinds as headers.
     */
    public enum CalendarEventRowType {
        HEADER,
        HEADER_TODAY,
        LOADING,
        EVENT
    }

    /**
     * Factories that wrap data in a RecyclerViewRow tagged with its kind.
     */
    public static abstract class CalendarEventRow {
        public static RecyclerViewRow<CalendarEventRowType> todayHeaderRow(Object data) {
            return RecyclerViewRow.wrap(CalendarEventRowType.HEADER_TODAY, data);
        }

        public static RecyclerViewRow<CalendarEventRowType> headerRow(Object data) {
            return RecyclerViewRow.wrap(CalendarEventRowType.HEADER, data);
        }

        public static RecyclerViewRow<CalendarEventRowType> loadingRow() {
            return RecyclerViewRow.wrap(CalendarEventRowType.LOADING, "");
        }

        public static RecyclerViewRow<CalendarEventRowType> eventRow(CalendarEvent event) {
            return RecyclerViewRow.wrap(CalendarEventRowType.EVENT, event);
        }
    }

    /**
     * Holds one row's views; the constructor looks up only those for the given kind, so the fields
     * of other kinds stay null and binding code must match the row type.
     */
    public static class CalendarEventViewHolder extends PLHeaderItemRecyclerViewHolder<RecyclerViewRow<CalendarEventRowType>> {

        PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> adapter;

        View circle;
        ViewSwitcher timeSwitcher;
        TextView time;
        TextView timeMeridian;
        TextView timeEnds;
        TextView summary;
        TextView location;
        TextView headerLeadingTextView;
        TextView headerTrailingTextView;
        LinearLayout loadingBar;

        public CalendarEventViewHolder(View itemView, CalendarEventRowType type, PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> adapter) {
            super(itemView);
            this.adapter = adapter;

            switch (type) {
                case HEADER_TODAY:
                case HEADER:
                    headerLeadingTextView = itemView.findViewById(android.R.id.text1);
                    headerTrailingTextView = itemView.findViewById(android.R.id.text2);
                    break;
                case LOADING:
                    loadingBar = (LinearLayout) itemView;
                    break;
                case EVENT:
                    circle = itemView.findViewById(R.id.color_code);
                    timeSwitcher = itemView.findViewById(R.id.event_time_switcher);
                    time = itemView.findViewById(R.id.event_time);
                    timeMeridian = itemView.findViewById(R.id.event_time_meridian);
                    timeEnds = itemView.findViewById(R.id.event_time_ends);
                    summary = itemView.findViewById(R.id.event_summary);
                    location = itemView.findViewById(R.id.event_location);
                    break;
            }

        }

        @Override
        public PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> getAdapter() {
            return adapter;
        }

        @Override
        protected boolean rowIsHeader(RecyclerViewRow<CalendarEventRowType> row) {
            return row.type == CalendarEventRowType.HEADER || row.type == CalendarEventRowType.HEADER_TODAY;
        }
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Calendar";
    }

    /**
     * Deletes stored events that ended before the first month the pager covers; started only after
     * all months have loaded.
     */
    private class CleanupEventsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            // mStart's midnight is taken in the default time zone here, and each row's end is
            // compared with that millisecond count.
            DatabaseUtil.deleteWhere("CalendarEvent", "end < '" + mStart.toDateTimeAtStartOfDay().getMillis() + "'");

            return null;
        }
    }
}
