package com.NY19000966.schoolwires.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.WebViewFragment;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.CalendarMonthView;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;
import testing.Main;
import testing.Screens;

/** The calendar jobs, started as the module buttons start them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private ApiServer server;
    private final Screens screens = new Screens();

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        SettingsManager.setString(Setting.ApiBaseUrl, server.baseUrl());
    }

    /** Ends the screens, which cancels their loads, so none waits on into the next test. */
    @After
    public void stopServer() {
        screens.endAll();
        server.close();
    }

    /** Stores the home screen's calendar parts the way the home sync does. */
    private void syncHome() throws Exception {
        JSONObject home = Main.offMainThread(() -> Api.HomeScreenInfoGet(new VolleyFuture<>()).get());
        SettingsManager.setString(Setting.Timezone, home.getString("timezoneName"));
        SettingsManager.setBoolean(Setting.MyEventsEnabled, home.getBoolean("myEventsEnabled"));
        SettingsManager.setJsonArray(Setting.CalendarTracks, home.getJSONArray("calendarTracks"));
        for (String category : new String[] {"", "_CAFETERIA"}) {
            SettingsManager.setBooleanV(Setting.NativeCalendarsV, category, home.getBoolean("hasNativeCals" + category));
            JSONArray cals = home.getJSONArray("calendars" + category);
            List<JSONObject> stored = new ArrayList<>(Arrays.asList(home.getJSONObject("defaultWebCalendar" + category)));
            for (int i = 0; i < cals.length(); i++) {
                stored.add(cals.getJSONObject(i));
            }
            for (JSONObject json : stored) {
                Cal cal = Cal.fromJSON(json, null);
                DatabaseUtil.executeBlock(db -> db.getCalendars().createOrUpdate(cal));
                if ("NATIVE".equals(json.getString("calendarType"))) {
                    PLUtil.selectCalendar(cal);
                } else {
                    SettingsManager.setIntegerV(Setting.CalendarsWebSelectedV, category, cal.getId());
                }
            }
        }
    }

    private static LocalDate dayOf(String eventID) {
        CalendarEvent event = DatabaseUtil.executeBlock(db -> db.getEvents().queryForId(eventID));
        return new LocalDate(event.getStart(), DateUtil.getLoginOrgTimezone());
    }

    /** The rows of a calendar list as text: a header's date or an event's summary. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (Object row : ((PLRecyclerViewAdapter<?, ?>) list.getAdapter()).getRows()) {
            Object data = ((RecyclerViewRow<?>) row).data;
            rows.add(data instanceof CalendarEvent ? ((CalendarEvent) data).getSummary() : String.valueOf(data));
        }
        return rows;
    }

    private static void clickRow(RecyclerView list, String text) {
        int position = rows(list).indexOf(text);
        list.scrollToPosition(position);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theMonthMarksTheServersEventsOnTheirDaysAndTheListListsThemByDate() throws Exception {
        syncHome();
        SettingsManager.setBoolean(Setting.MyEventsEnabled, false);
        Calendar calendar = screens.start(Calendar.class, Screens.button("Calendar", "CALENDAR"));
        Main.idleUntil(() -> DatabaseUtil.executeBlock(db -> db.getEvents().queryForId("201-1")) != null);
        LocalDate day = dayOf("201-1");
        Main.idleUntil(() -> calendar.dateHasEvents(day));
        assertFalse(calendar.dateHasEvents(day.minusDays(1)));

        // The user taps the day on its month's grid: the day's events are listed.
        ViewPager pager = calendar.findViewById(R.id.pager);
        pager.setCurrentItem(3 + day.getMonthOfYear() - LocalDate.now().getMonthOfYear() + 12 * (day.getYear() - LocalDate.now().getYear()));
        Main.idle();
        CalendarMonthView month = (CalendarMonthView) pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                month = (CalendarMonthView) pager.getChildAt(i);
            }
        }
        int cell = day.getDayOfMonth() - 1 + day.withDayOfMonth(1).getDayOfWeek() % 7;
        float x = month.getWidth() * (cell % 7 + 0.5f) / 7, y = month.getHeight() * (0.07f + 0.155f * (cell / 7 + 0.5f));
        month.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(Arrays.asList("Board of Education meeting", "Varsity basketball sectional"), rows(calendar.findViewById(R.id.day_events)));

        shadowOf(calendar).clickMenuItem(R.id.ab_switch);
        List<String> list = rows(calendar.findViewById(R.id.all_events));
        int header = list.indexOf(day.toString());
        assertEquals(Arrays.asList("Board of Education meeting", "Varsity basketball sectional"), list.subList(header + 1, header + 3));
        assertTrue(list.indexOf(dayOf("202-2").toString()) > header);
    }

    @Test
    public void pagingToALaterMonthLoadsIt() throws Exception {
        LocalDate later = LocalDate.now().withDayOfMonth(15).plusMonths(2);
        JsonObject graduation = new JsonObject();
        graduation.addProperty("eventInstanceID", "201-9");
        graduation.addProperty("calendarID", 201);
        graduation.addProperty("summary", "Graduation");
        graduation.addProperty("allDay", true);
        graduation.addProperty("startDateTime", later.toString());
        graduation.addProperty("endDateTime", later.toString());
        server.data().getAsJsonArray("calendarEvents").add(graduation);
        syncHome();
        SettingsManager.setBoolean(Setting.MyEventsEnabled, false);
        Calendar calendar = screens.start(Calendar.class, Screens.button("Calendar", "CALENDAR"));
        Main.idleUntil(() -> DatabaseUtil.executeBlock(db -> db.getEvents().queryForId("201-1")) != null);
        assertFalse(calendar.dateHasEvents(later));

        ((ViewPager) calendar.findViewById(R.id.pager)).setCurrentItem(5);
        Main.idleUntil(() -> calendar.dateHasEvents(later));
    }

    @Test
    public void anEventOpensItsDetailAndAddingItToMyEventsShowsItThere() throws Exception {
        syncHome();
        Calendar calendar = screens.start(Calendar.class, Screens.button("Calendar", "CALENDAR"));
        RecyclerView all = calendar.findViewById(R.id.all_events);
        Main.idleUntil(() -> rows(all).contains("Board of Education meeting"));
        clickRow(all, "Board of Education meeting");

        Intent intent = Screens.nextStarted();
        assertEquals("201-1", intent.getStringExtra("eventID"));
        CalendarEventDetail detail = screens.start(CalendarEventDetail.class, intent);
        CalendarEvent event = DatabaseUtil.executeBlock(db -> db.getEvents().queryForId("201-1"));
        assertEquals("Board of Education meeting", text(detail, R.id.event_detail_title));
        assertEquals(Calendar.getEventDateString(detail, event), text(detail, R.id.event_detail_date));
        assertEquals("District Office", text(detail, R.id.event_detail_location));

        assertEquals(Arrays.asList(), rows(calendar.findViewById(R.id.my_events)));
        ((EditText) detail.findViewById(R.id.event_detail_notes)).setText("Ask about the budget");
        detail.findViewById(R.id.event_detail_save).performClick();
        Main.idleUntil(() -> rows(calendar.findViewById(R.id.my_events)).contains("Board of Education meeting"));
    }

    @Test
    public void aTrackRowOpensThatTracksEvents() throws Exception {
        syncHome();
        CalendarTracks tracks = screens.start(CalendarTracks.class, Screens.button("Event Tracks", "CALENDARTRACKS"));
        RecyclerView list = tracks.findViewById(android.R.id.list);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent intent = Screens.nextStarted();
        assertEquals("Athletics", intent.getStringExtra("title"));
        CalendarTracksEvents events = screens.start(CalendarTracksEvents.class, intent);
        RecyclerView eventList = events.findViewById(android.R.id.list);
        Main.idleUntil(() -> eventList.getAdapter() != null);
        List<String> rows = rows(eventList);
        assertTrue(rows.containsAll(Arrays.asList("Varsity basketball sectional", "Parent-teacher conferences", "School musical")));
        assertFalse(rows.contains("Board of Education meeting"));
    }

    private static String loadedUrl(Activity web) throws Exception {
        WebView[] view = new WebView[1];
        Main.idleUntil(() -> (view[0] = Screens.find(web.getWindow().getDecorView(), WebView.class)) != null);
        return shadowOf(view[0]).getLastLoadedUrl();
    }

    @Test
    public void aWebDefaultCalendarOpensTheWebViewAtTheCalendarsAddress() throws Exception {
        syncHome();
        CalendarPDF web = screens.start(CalendarPDF.class, Screens.button("Calendar", "CALENDAR"));
        Main.idleUntil(() -> "https://www.riverside.example/calendar".equals(loadedUrl(web)));
    }

    @Test
    public void aPdfMenuOpensInTheDocumentViewerAndOnlyTheSelectorsResultChoosesAMenu() throws Exception {
        syncHome();
        CalendarPDF web = screens.start(CalendarPDF.class, Screens.button("Lunch Calendar", "CAFETERIA").putExtra("calendarCategory", "_CAFETERIA"));
        String viewer = CustomLink.getGoogleDocViewerUrl("https://www.riverside.example/lunch.pdf");
        Main.idleUntil(() -> viewer.equals(loadedUrl(web)));

        // The web view's file chooser gets its own result; the chosen menu stays.
        WebViewFragment fragment = (WebViewFragment) web.getSupportFragmentManager().findFragmentById(R.id.root);
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
        fragment.startActivityForResult(chooser, WebViewFragment.REQUEST_SELECT_FILE);
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        Main.idle();
        assertEquals(205, (int) SettingsManager.getIntegerV(Setting.CalendarsWebSelectedV, "_CAFETERIA", -1));
        assertEquals(viewer, loadedUrl(web));

        // The selector, with the extras the Change item gives, answers the tapped menu's id.
        WebViewSelector selector = screens.start(WebViewSelector.class, new Intent().putExtra("type", "WEB").putExtra("category", "_CAFETERIA"));
        RecyclerView list = selector.findViewById(android.R.id.list);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(205, shadowOf(selector).getResultCode());
        assertTrue(selector.isFinishing());
    }
}
