/*
 * Robolectric tests for the calendar screens, run against a test server. Each test fills settings
 * and the database from the server's home data, starts a screen with the intent a module button
 * makes, and drives it with taps, menu clicks, broadcasts and activity results. Most tests call
 * syncHome before opening a screen; the last one runs a full home sync with openHome instead.
 * dayOf and rows turn stored events and list adapters into plain values to compare. Main.idleUntil
 * polls until background loads have done their work.
 */
package com.NY19000966.schoolwires.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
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

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import testing.AppTest;
import testing.Main;

/** The calendar jobs, started as the module buttons start them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends AppTest {
    /** Stores the home screen's calendar parts the way the home sync does. */
    private void syncHome() throws Exception {
        JSONObject home = home();
        SettingsManager.setString(Setting.Timezone, home.getString("timezoneName"));
        SettingsManager.setBoolean(Setting.MyEventsEnabled, home.getBoolean("myEventsEnabled"));
        SettingsManager.setJsonArray(Setting.CalendarTracks, home.getJSONArray("calendarTracks"));
        // The categories "" and "_CAFETERIA" pick the keys "calendars" and "calendars_CAFETERIA",
        // the matching default web calendar, and the per-category setting keys.
        for (String category : new String[] {"", "_CAFETERIA"}) {
            // put appends the default web calendar to the end of the array, so it is the loop's
            // last index.
            JSONArray cals = home.getJSONArray("calendars" + category).put(home.getJSONObject("defaultWebCalendar" + category));
            for (int i = 0; i < cals.length(); i++) {
                Cal cal = Cal.fromJSON(cals.getJSONObject(i), null);
                DatabaseUtil.executeBlock(db -> db.getCalendars().createOrUpdate(cal));
                // Every calendar but the appended one is selected. The last one is stored as the
                // category's selected web calendar: with three calendars plus the default, indices
                // 0 to 2 are selected and index 3 is stored.
                if (i < cals.length() - 1) {
                    PLUtil.selectCalendar(cal);
                } else {
                    SettingsManager.setIntegerV(Setting.CalendarsWebSelectedV, category, cal.getId());
                }
            }
        }
    }

    private static LocalDate dayOf(String eventID) {
        // Returns null while the event is not stored yet, which lets idleUntil poll on it. The
        // start is read in the login organisation's timezone, so the day matches the one the
        // calendar shows.
        CalendarEvent event = DatabaseUtil.executeBlock(db -> db.getEvents().queryForId(eventID));
        return event == null ? null : new LocalDate(event.getStart(), DateUtil.getLoginOrgTimezone());
    }

    /** The rows of a calendar list as text: a header's date or an event's summary. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (Object row : ((PLRecyclerViewAdapter<?, ?>) list.getAdapter()).getRows()) {
            // Events give their summary and anything else gives String.valueOf. For a LocalDate
            // header that is its ISO yyyy-MM-dd text, which is why the tests look headers up with
            // day.toString().
            Object data = ((RecyclerViewRow<?>) row).data;
            rows.add(data instanceof CalendarEvent ? ((CalendarEvent) data).getSummary() : String.valueOf(data));
        }
        return rows;
    }

    private Calendar openMonths() throws Exception {
        // Overrides the value syncHome stored, before the screen starts.
        SettingsManager.setBoolean(Setting.MyEventsEnabled, false);
        Calendar calendar = start(Calendar.class, button("Calendar", "CALENDAR"));
        // The first check keeps dayOf's null away from dateHasEvents until event 201-1 is stored.
        Main.idleUntil(() -> dayOf("201-1") != null && calendar.dateHasEvents(dayOf("201-1")));
        return calendar;
    }

    @Test
    public void theMonthMarksTheServersEventsOnTheirDaysAndTheListListsThemByDate() throws Exception {
        syncHome();
        Calendar calendar = openMonths();
        LocalDate day = dayOf("201-1");
        assertFalse(calendar.dateHasEvents(day.minusDays(1)));

        // A tap on the day's cell lists the day's events.
        ViewPager pager = calendar.findViewById(R.id.pager);
        // The current month is page 3, so the page is 3 plus the month difference: an event two
        // months ahead in the same year gives page 5.
        pager.setCurrentItem(3 + day.getMonthOfYear() - LocalDate.now().getMonthOfYear() + 12 * (day.getYear() - LocalDate.now().getYear()), false);
        Main.idle();
        View month = shown(pager);
        // The grid starts on Sunday. Joda numbers Monday 1 to Sunday 7, so % 7 turns Sunday into
        // 0. If the 1st is a Wednesday (3), day 10 is cell 9 + 3 = 12, which is row 1, column 5.
        int cell = day.getDayOfMonth() - 1 + day.withDayOfMonth(1).getDayOfWeek() % 7;
        // x is the centre of the cell's column. y assumes a header of 7% of the height and six
        // rows of 15.5% each (0.07 + 6 × 0.155 = 1). Cell 12 gives 0.07 + 0.155 × 1.5 ≈ 0.30 of
        // the height.
        float x = month.getWidth() * (cell % 7 + 0.5f) / 7, y = month.getHeight() * (0.07f + 0.155f * (cell / 7 + 0.5f));
        // A down and an up at the same point make a tap.
        month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        List<String> both = Arrays.asList("Board of Education meeting", "Varsity basketball sectional");
        assertEquals(both, rows(calendar.findViewById(R.id.day_events)));

        // Switches to the list of all events.
        shadowOf(calendar).clickMenuItem(R.id.ab_switch);
        List<String> list = rows(calendar.findViewById(R.id.all_events));
        int header = list.indexOf(day.toString());
        // The day's two events follow right after its header.
        assertEquals(both, list.subList(header + 1, header + 3));
        // 202-2's day comes after this header, so the list is ordered by date.
        assertTrue(list.indexOf(dayOf("202-2").toString()) > header);
    }

    @Test
    public void aTapOnTheGridsBottomEdgeSelectsTheDayOfTheLastRow() throws Exception {
        syncHome();
        Calendar calendar = openMonths();
        ViewPager pager = calendar.findViewById(R.id.pager);
        View month = shown(pager);
        // The sixth row's first cell is 35 days after the grid's first Sunday. If the 1st is a
        // Saturday (offset 6), that cell is the 30th, still this month, so the page stays 3. If
        // the 1st is a Sunday, the cell is day 36, in the next month, so the pager moves to page
        // 4.
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        // The first column's cell in the last of the six rows.
        LocalDate last = first.minusDays(first.getDayOfWeek() % 7).plusDays(35);
        // y equals the full height, right on the grid's bottom edge, and must still map to the
        // sixth row rather than a seventh.
        float x = month.getWidth() * 0.5f / 7, y = month.getHeight();
        month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Main.idle();
        // A day of the next month pages on to it.
        assertEquals(last.getMonthOfYear() == first.getMonthOfYear() ? 3 : 4, pager.getCurrentItem());
    }

    /** Adds a District Calendar graduation on the 15th, that many months ahead, to the server and syncs; returns its day. */
    private LocalDate graduationSynced(int monthsAhead) throws Exception {
        LocalDate later = LocalDate.now().withDayOfMonth(15).plusMonths(monthsAhead);
        // An all-day event with id 201-9 in calendar 201. %1$s puts the same day in both the start
        // and the end.
        server.data().getAsJsonArray("calendarEvents").add(JsonParser.parseString(String.format("{eventInstanceID: '201-9', calendarID: 201, "
                + "summary: 'Graduation', allDay: true, startDateTime: '%1$s', endDateTime: '%1$s'}", later)));
        syncHome();
        return later;
    }

    @Test
    public void pagingToALaterMonthLoadsIt() throws Exception {
        LocalDate later = graduationSynced(2);
        Calendar calendar = openMonths();
        // Before paging, the later month has not been loaded.
        assertFalse(calendar.dateHasEvents(later));

        ((ViewPager) calendar.findViewById(R.id.pager)).setCurrentItem(5);
        Main.idleUntil(() -> calendar.dateHasEvents(later));
    }

    @Test
    public void aSelectionChangeWhileAMonthLoadsLeavesOutTheDeselectedCalendarsEvents() throws Exception {
        LocalDate later = graduationSynced(3);
        Calendar calendar = openMonths();
        ((ViewPager) calendar.findViewById(R.id.pager)).setCurrentItem(6);
        // The month's load has stored its events, and its result is still on its way to the
        // screen, when the District Calendar is deselected.
        Main.idleUntil(() -> dayOf("201-9") != null);
        // Only calendar 202 stays selected, which deselects 201.
        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", new HashSet<>(Arrays.asList(202)));
        Intent changed = new Intent("BROADCAST_CALENDAR_CHANGED");
        // Delivers the broadcast by calling every receiver registered for it directly, with the
        // calendar screen as the context.
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(changed)) {
            receiver.onReceive(calendar, changed);
        }

        // Waits for the reload that follows the change, then checks that 201-9's day is not
        // marked.
        Main.idleUntil(() -> calendar.dateHasEvents(dayOf("202-2")));
        assertFalse(calendar.dateHasEvents(later));
    }

    @Test
    public void anEventOpensItsDetailAndAddingItToMyEventsShowsItThere() throws Exception {
        syncHome();
        // Opened without openMonths, so My Events keeps the value syncHome stored.
        Calendar calendar = start(Calendar.class, button("Calendar", "CALENDAR"));
        RecyclerView all = calendar.findViewById(R.id.all_events);
        Main.idleUntil(() -> rows(all).contains("Board of Education meeting"));
        click(all, rows(all).indexOf("Board of Education meeting"));

        // The tap on the row started the detail screen; it is started from that intent.
        CalendarEventDetail detail = start(CalendarEventDetail.class, nextStarted());
        CalendarEvent event = DatabaseUtil.executeBlock(db -> db.getEvents().queryForId("201-1"));
        assertEquals("Board of Education meeting", texts(detail.findViewById(R.id.event_detail_title)).get(0));
        // The date text must match Calendar's own formatting of the stored event.
        assertEquals(Calendar.getEventDateString(detail, event), texts(detail.findViewById(R.id.event_detail_date)).get(0));
        assertEquals("District Office", texts(detail.findViewById(R.id.event_detail_location)).get(0));

        // My Events is empty before the save.
        assertEquals(Arrays.asList(), rows(calendar.findViewById(R.id.my_events)));
        ((EditText) detail.findViewById(R.id.event_detail_notes)).setText("Ask about the budget");
        detail.findViewById(R.id.event_detail_save).performClick();
        // The calendar screen is still open, and its My Events list picks up the saved event.
        Main.idleUntil(() -> rows(calendar.findViewById(R.id.my_events)).contains("Board of Education meeting"));
    }

    @Test
    public void aTrackRowOpensThatTracksEvents() throws Exception {
        syncHome();
        CalendarTracks tracks = start(CalendarTracks.class, button("Event Tracks", "CALENDARTRACKS"));
        // The first row is the Athletics track, as the title extra checked below shows.
        click(tracks.findViewById(android.R.id.list), 0);

        Intent intent = nextStarted();
        assertEquals("Athletics", intent.getStringExtra("title"));
        RecyclerView list = start(CalendarTracksEvents.class, intent).findViewById(android.R.id.list);
        Main.idleUntil(() -> list.getAdapter() != null);
        assertTrue(rows(list).containsAll(Arrays.asList("Varsity basketball sectional", "Parent-teacher conferences", "School musical")));
        // The Board meeting is not part of the track, so only the track's events are listed.
        assertFalse(rows(list).contains("Board of Education meeting"));
    }

    private static String loadedUrl(Activity web) throws Exception {
        // The one-element array carries the found view out of the lambda, since a lambda can only
        // capture effectively final locals.
        WebView[] view = new WebView[1];
        Main.idleUntil(() -> (view[0] = find(web.getWindow().getDecorView(), WebView.class)) != null);
        return shadowOf(view[0]).getLastLoadedUrl();
    }

    @Test
    public void webCalendarsOpenAtTheirAddressAPdfInTheViewerAndOnlyTheSelectorsResultChoosesOne() throws Exception {
        syncHome();
        CalendarPDF calendar = start(CalendarPDF.class, button("Calendar", "CALENDAR"));
        // The default web calendar opens at its own address.
        Main.idleUntil(() -> "https://www.riverside.example/calendar".equals(loadedUrl(calendar)));
        shadowOf(calendar).clickMenuItem(R.id.ab_switch_calendars);
        // The switch item starts the native Calendar and stores native as the default view.
        assertEquals(Calendar.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(SettingsManager.getBooleanV(Setting.CalendarDefaultViewNativeV, "", false));

        CalendarPDF web = start(CalendarPDF.class, button("Lunch Calendar", "CAFETERIA").putExtra("calendarCategory", "_CAFETERIA"));
        // A PDF is loaded through the document viewer's URL rather than directly.
        String viewer = CustomLink.getGoogleDocViewerUrl("https://www.riverside.example/lunch.pdf");
        Main.idleUntil(() -> viewer.equals(loadedUrl(web)));

        // The web view's file chooser gets its own result; the chosen menu stays.
        WebViewFragment fragment = (WebViewFragment) web.getSupportFragmentManager().findFragmentById(R.id.root);
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
        fragment.startActivityForResult(chooser, WebViewFragment.REQUEST_SELECT_FILE);
        // Delivers a result for the file-chooser request code; the selected cafeteria calendar
        // (205) and the loaded URL must both stay as they were.
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        Main.idle();
        assertEquals(205, (int) SettingsManager.getIntegerV(Setting.CalendarsWebSelectedV, "_CAFETERIA", -1));
        assertEquals(viewer, loadedUrl(web));

        // The selector, with the extras the Change item gives, answers the tapped menu's id.
        WebViewSelector selector = start(WebViewSelector.class, new Intent().putExtra("type", "WEB").putExtra("category", "_CAFETERIA"));
        RecyclerView list = selector.findViewById(android.R.id.list);
        Main.idleUntil(() -> list.getAdapter() != null);
        click(list, 0);
        // The selector answers with the tapped calendar's id as its result code, then finishes.
        assertEquals(205, shadowOf(selector).getResultCode());
        assertTrue(selector.isFinishing());
    }

    @Test
    public void onlyAnErrorOverAPdfHandsThePdfToAnInstalledViewer() throws Exception {
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        apps.addActivityIfNotPresent(viewer);
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
        pdfs.addCategory(Intent.CATEGORY_DEFAULT);
        // A PDF viewer that matches application/pdf, both without a scheme and with https, so a
        // view intent for the PDF resolves to it.
        apps.addIntentFilterForActivity(viewer, pdfs);
        IntentFilter webPdfs = new IntentFilter(pdfs);
        webPdfs.addDataScheme("https");
        apps.addIntentFilterForActivity(viewer, webPdfs);
        syncHome();
        CalendarPDF web = start(CalendarPDF.class, button("Lunch Calendar", "CAFETERIA").putExtra("calendarCategory", "_CAFETERIA"));
        Main.idleUntil(() -> CustomLink.getGoogleDocViewerUrl("https://www.riverside.example/lunch.pdf").equals(loadedUrl(web)));

        WebChromeClient page = shadowOf(find(web.getWindow().getDecorView(), WebView.class)).getWebChromeClient();
        // A LOG-level console message starts nothing.
        page.onConsoleMessage(new ConsoleMessage("viewer ready", "viewer.js", 1, ConsoleMessage.MessageLevel.LOG));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // An ERROR-level one hands the raw PDF address, not the viewer URL, to an activity.
        page.onConsoleMessage(new ConsoleMessage("cannot show the file", "viewer.js", 2, ConsoleMessage.MessageLevel.ERROR));
        assertEquals("https://www.riverside.example/lunch.pdf", nextStarted().getDataString());
    }

    @Test
    public void changeListsEveryWebCalendarTheServerHasAndLoadsTheChosenOne() throws Exception {
        // Holds the data object's monitor while adding, so any reader that locks the same object
        // sees the change whole.
        synchronized (server.data()) {
            server.data().getAsJsonArray("calendars").add(JsonParser.parseString("{\"calendarID\": 206, \"organizationID\": 101, \"name\": \"RHS Athletics Web Calendar\","
                    + " \"calendarType\": \"WEB\", \"category\": \"DEFAULT\", \"url\": \"https://athletics.rhs.example/calendar\"}"));
        }
        openHome();
        // Waits until the full sync has recorded several web calendars and selected calendar 204.
        Main.idleUntil(() -> SettingsManager.getBooleanV(Setting.WebCalendarsMultipleV, "", false)
                && SettingsManager.getIntegerV(Setting.CalendarsWebSelectedV, "", -1) == 204);
        CalendarPDF calendar = start(CalendarPDF.class, button("Calendar", "CALENDAR"));
        // The settings item starts the Change selector; its intent is reused below to return the
        // result.
        shadowOf(calendar).clickMenuItem(R.id.ab_settings);
        Intent change = nextStarted();
        WebViewSelector selector = start(WebViewSelector.class, change);
        RecyclerView list = selector.findViewById(android.R.id.list);
        Main.idleUntil(() -> texts(list).contains("RHS Athletics Web Calendar"));
        assertTrue(texts(list).contains("Riverside High School"));
        // Row 1 is the new athletics calendar.
        click(list, 1);

        // Hands the selector's result code back to the calendar screen as the answer to its
        // request.
        shadowOf(calendar).receiveResult(change, shadowOf(selector).getResultCode(), null);
        Main.idleUntil(() -> "https://athletics.rhs.example/calendar".equals(loadedUrl(calendar)));
        // Choosing a web calendar does not add 206 to the IDs getSelectedCalendarIDs(false)
        // returns.
        assertFalse(PLUtil.getSelectedCalendarIDs(false).contains(206));
    }
}
