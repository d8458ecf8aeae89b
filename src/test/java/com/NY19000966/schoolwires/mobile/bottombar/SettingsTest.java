/*
 * Exercises the settings tab, the Settings screen, delivery preferences, source selection and the
 * push notification channel list under Robolectric, against the test server whose JSON data each
 * test reads back to confirm what the app sent. Every test begins signed in through signedIn;
 * those on the settings tab reach it through openTab, which starts the bottom bar activity and
 * waits out its sync before handing back the tab's list. Rows are found by their exact text with
 * row, and their check state is read with checked, so a test first waits for the row to appear.
 * Each read of server data holds the lock on the server's data object.
 */
package com.NY19000966.schoolwires.mobile.bottombar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.NY19000966.schoolwires.mobile.PushNotificationDetailsActivity;
import com.NY19000966.schoolwires.mobile.R;
import com.NY19000966.schoolwires.mobile.Settings;
import com.NY19000966.schoolwires.mobile.SourceSelection;
import com.NY19000966.schoolwires.mobile.SplashScreen;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.UserDeliveryPreferences;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.StreamItem;
import net.dorrilin.common.services.FirebaseMessageServiceBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import testing.AppTest;
import testing.HostState;
import testing.Main;

/** Issue 8: the settings tab and screen, source selection, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {
    /**
     * Runs before each test, so the district is chosen and the user signed in before any screen
     * opens.
     */
    @Before
    public void signedIn() throws Exception {
        districtChosen();
        signIn();
    }

    /**
     * Returns the RecyclerView with id android.R.id.list from the fragment that
     * BottomBarActivityTest.shownTab gives for the settings tab, after the home sync has finished.
     */
    private RecyclerView openTab() throws Exception {
        BottomBarActivity home = start(BottomBarActivity.class, new Intent());
        synced(home);
        return BottomBarActivityTest.shownTab(home, R.id.fragment_settings).requireView().findViewById(android.R.id.list);
    }

    /** Waits out the home sync, which holds a database transaction while it loads, and the home tab's stream it reloads. */
    static void synced(BottomBarActivity home) throws Exception {
        // getDeclaredMethod finds homeScreenLoading whatever its access, and setAccessible lets
        // invoke call it even when it is not public.
        Method loading = BottomBarActivity.class.getDeclaredMethod("homeScreenLoading");
        loading.setAccessible(true);
        // Both must hold at once: the home screen resource is no longer stale and the activity
        // reports no load in progress; invoke returns an Object, hence the Boolean cast.
        Main.idleUntil(() -> !PLUtil.isResourceStale(PLUtil.Resource.HOME_SCREEN) && !(Boolean) loading.invoke(home));
        RecyclerView stream = home.findViewById(android.R.id.list);
        // Only then does the stream have rows; the adapter must already be set here, or the
        // condition throws.
        Main.idleUntil(() -> stream.getAdapter().getItemCount() > 0);
        HostState.settle();
    }

    /** The row of the list that shows the text, -1 when none does. */
    private static int row(RecyclerView list, String text) {
        // A 480 by 10000 layout is tall enough to lay out far rows, since
        // findViewHolderForAdapterPosition gives null for a row that has not been laid out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 10000);
        // A list with no adapter yet yields -1, which lets callers poll row inside idleUntil until
        // the list fills.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // texts gives a list, so contains needs a whole text equal to the one sought, such as
            // "70%", not a part of it; with duplicates the lowest position wins.
            if (holder != null && texts(holder.itemView).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes the first CheckedTextView in the row; a missing row gives position -1, a null holder
     * and an exception, so callers wait for the row first.
     */
    private static boolean checked(RecyclerView list, String text) {
        View row = list.findViewHolderForAdapterPosition(row(list, text)).itemView;
        return find(row, CheckedTextView.class).isChecked();
    }

    /**
     * Returns the mobile flag of the first trigger whose alertType equals the type; a type the
     * server does not list reads as off.
     */
    private boolean triggerOn(String type) {
        synchronized (server.data()) {
            for (com.google.gson.JsonElement trigger : server.data().getAsJsonArray("alertTriggers")) {
                if (type.equals(trigger.getAsJsonObject().get("alertType").getAsString())) {
                    return trigger.getAsJsonObject().get("mobile").getAsBoolean();
                }
            }
            return false;
        }
    }

    @Test
    public void togglingAnAlertTriggerSendsItAndTheSettingsScreenLoadsItBack() throws Exception {
        RecyclerView tab = openTab();
        // Waits for the row, then checks that the trigger starts on before the tap turns it off.
        Main.idleUntil(() -> row(tab, "Attendance") >= 0);
        assertTrue(checked(tab, "Attendance"));
        click(tab, row(tab, "Attendance"));
        // The tap is sent to the server in the background, so the test polls the server's copy
        // until its mobile flag is false.
        Main.idleUntil(() -> !triggerOn("Attendance"));

        // The notifications tab's settings item opens the Settings screen, which loads the triggers anew.
        PLUtil.clearUpdatedTime(PLUtil.Resource.ALERT_TRIGGERS);
        // The extras match those the notifications tab passes; the title extra becomes the
        // activity title checked next.
        Settings settings = start(Settings.class, new Intent().putExtra("fromInbox", true).putExtra("callFrom", "notification_screen").putExtra("title", "Setup notifications"));
        assertEquals("Setup notifications", settings.getTitle());
        RecyclerView list = settings.findViewById(android.R.id.list);
        Main.idleUntil(() -> row(list, "Attendance") >= 0);
        // The trigger the tab turned off now loads unchecked, while Missing Assignments, left
        // alone, is still checked.
        assertFalse(checked(list, "Attendance"));
        assertTrue(checked(list, "Missing Assignments"));
    }

    @Test
    public void theAccountsDeliveryPreferencesRowOpensItsAddressesAndATapSavesTheChoice() throws Exception {
        RecyclerView tab = openTab();
        Main.idleUntil(() -> row(tab, "Edit Delivery Preferences") >= 0);
        click(tab, row(tab, "Edit Delivery Preferences"));
        // The row starts an activity rather than showing a screen; the default of 0 makes a
        // missing accountID fail the check.
        Intent edit = nextStarted();
        assertEquals(1, edit.getIntExtra("accountID", 0));

        // Started with the very intent the row built, so it gets the same account extras.
        UserDeliveryPreferences screen = start(UserDeliveryPreferences.class, edit);
        RecyclerView list = screen.findViewById(android.R.id.list);
        Main.idleUntil(() -> row(list, "555-0143") >= 0);
        // The number starts off; the tap must enable it on the server and in the list.
        assertFalse(checked(list, "555-0143"));
        click(list, row(list, "555-0143"));
        Main.idleUntil(() -> {
            synchronized (server.data()) {
                // The number sits second, at index 1, under "Phone numbers" in the first account's
                // delivery preferences, so that entry's enable flag is the one polled.
                return server.data().getAsJsonArray("accounts").get(0).getAsJsonObject().getAsJsonObject("deliveryPreferences")
                        .getAsJsonArray("Phone numbers").get(1).getAsJsonObject().get("enable").getAsBoolean();
            }
        });
        assertTrue(checked(list, "555-0143"));
    }

    @Test
    public void changingTheLanguageClearsTheDataAndRestartsAtTheSplash() throws Exception {
        // A stored alert gives the database something to lose, so the count of zero at the end
        // shows that the language change cleared it.
        StreamItem alert = StreamItem.fromJson(new JSONObject("{group: 'alerts', id: 701, alertType: 'MissingAssignment', time: '2025-03-11 20:00:00'}"), new JSONObject());
        DatabaseUtil.executeBlock(db -> db.getStreamItems().createOrUpdate(alert));
        Settings settings = start(Settings.class, new Intent().putExtra("title", "Settings").putExtra("fromMoreTab", true).putExtra("callFrom", "more_screen"));
        RecyclerView list = settings.findViewById(android.R.id.list);
        // A one-element array lets the lambda below hand the dialog out, since a lambda can only
        // capture effectively final locals.
        AlertDialog[] languages = new AlertDialog[1];
        Main.idleUntil(() -> {
            // Each retry clears the shadow's record first, so a dialog from an earlier try is not
            // mistaken for a fresh one; the loop taps until a dialog with items appears.
            ShadowAlertDialog.reset();
            click(list, row(list, settings.getString(R.string.Select_language)));
            languages[0] = ShadowAlertDialog.getLatestAlertDialog();
            return languages[0] != null && shadowOf(languages[0]).getItems() != null;
        });
        // The item at index 1 is the one the check below expects to save as "es".
        shadowOf(languages[0]).clickOnItem(1);

        // A language change restarts at the splash screen, finishes Settings and returns
        // isLanguageChanged to the caller.
        assertEquals(SplashScreen.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("isLanguageChanged", false));
        assertEquals("es", SettingsManager.getString(Setting.SelectedLanguageID, ""));
        assertEquals(0L, (long) DatabaseUtil.executeBlock(db -> db.getStreamItems().countOf()));
    }

    @Test
    public void leavingSourceSelectionSavesAFollowedSchoolAndBroadcastsTheChangeOnce() throws Exception {
        // A push token is stored before the screen opens; the last check reads the first device
        // the server has registered.
        SettingsManager.setString(Setting.GcmToken, "device-1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SourceSelection.class)
                .putStringArrayListExtra("types", PLUtil.enumNames(new SourceSelection.SourceType[] {SourceSelection.SourceType.NOTIFICATIONS}));
        // buildActivity with setup, not start, keeps the controller, so the test can drive pause,
        // resume, stop and destroy itself.
        ActivityController<SourceSelection> screen = Robolectric.buildActivity(SourceSelection.class, intent).setup();
        RecyclerView list = screen.get().findViewById(android.R.id.list);
        Main.idleUntil(() -> row(list, "Maple Elementary School") >= 0);
        // Tapping the school opens its own list, whose "All" row then follows it.
        click(list, row(list, "Maple Elementary School"));
        Main.idleUntil(() -> row(list, "All") >= 0);
        click(list, row(list, "All"));

        // Two pauses with a resume between: the count below must still be one, so leaving twice
        // does not broadcast twice.
        screen.pause().resume().pause();
        // Counted before stop and destroy run, so only broadcasts sent up to the second pause are
        // included.
        long sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().filter(i -> "BROADCAST_INBOX_CHANGED".equals(i.getAction())).count();
        screen.stop().destroy();
        assertEquals(1, sent);
        // Organization 103 is the followed school saved in the InboxFollowing set.
        assertTrue(SettingsManager.getIntegerSet(Setting.InboxFollowing).contains(103));
        Main.idleUntil(() -> {
            synchronized (server.data()) {
                // A server with no device yet gives null, which keeps the wait going rather than
                // throwing.
                JsonObject device = server.data().getAsJsonArray("devices").size() > 0 ? server.data().getAsJsonArray("devices").get(0).getAsJsonObject() : null;
                return device != null && device.getAsJsonArray("followedOrganizationIDs").toString().contains("103");
            }
        });
    }

    @Test
    public void anOrganizationsNativeCalendarsAreListedUnderTheirColour() throws Exception {
        // As the calendar's filter opens it.
        SourceSelection screen = start(SourceSelection.class, new Intent()
                .putStringArrayListExtra("types", PLUtil.enumNames(new SourceSelection.SourceType[] {SourceSelection.SourceType.CALENDAR})));
        RecyclerView list = screen.findViewById(android.R.id.list);
        // Tapped once its sources have loaded, which its count shows.
        Main.idleUntil(() -> row(list, "Riverside High School") >= 0
                && texts(list.findViewHolderForAdapterPosition(row(list, "Riverside High School")).itemView).contains("0 of 1 selected"));
        // Tapped only once its row reads "0 of 1 selected", so the school's one calendar has
        // loaded.
        click(list, row(list, "Riverside High School"));
        Main.idleUntil(() -> row(list, "RHS Events") >= 0);
        // A native calendar is listed unselected.
        assertFalse(checked(list, "RHS Events"));
    }

    @Test
    public void rateShareManageAndNotesRowsStartTheStoreTheShareSheetsAndTheAppsSystemSettings() throws Exception {
        // A stored event with notes makes the tab show a "1 notes" row.
        CalendarEvent event = CalendarEvent.fromJSON(new JSONObject("{eventInstanceID: '201-1', summary: 'Board meeting', startDateTime: '2025-03-13 23:00:00'}"));
        event.setNotes("Bring the budget");
        DatabaseUtil.executeBlock(db -> db.getEvents().createOrUpdate(event));
        String app = RuntimeEnvironment.getApplication().getPackageName();
        RecyclerView tab = openTab();
        click(tab, row(tab, "Rate This App"));
        // The rate row opens the store's market: link for this package.
        assertEquals("market://details?id=" + app, nextStarted().getDataString());
        click(tab, row(tab, "Share This App"));
        // The share row starts a chooser, which wraps the real send intent in EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=" + app, share.getStringExtra(Intent.EXTRA_TEXT));
        click(tab, row(tab, "Manage App"));
        Intent manage = nextStarted();
        // The manage row opens the platform's app details page for this package.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, manage.getAction());
        assertEquals("package:" + app, manage.getDataString());

        Main.idleUntil(() -> row(tab, "1 notes") >= 0);
        click(tab, row(tab, "1 notes"));
        Intent notes = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text joins the summary, the formatted start and the notes with newlines.
        assertEquals("Board meeting\nThu, Mar 13, 2025 6:00 PM\nBring the budget", notes.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theEventNotesRowShowsInItsPlaceBeforeTheRateRow() throws Exception {
        CalendarEvent event = CalendarEvent.fromJSON(new JSONObject("{eventInstanceID: '201-1', summary: 'Board meeting', startDateTime: '2025-03-13 23:00:00'}"));
        event.setNotes("Bring the budget");
        DatabaseUtil.executeBlock(db -> db.getEvents().createOrUpdate(event));
        RecyclerView tab = openTab();
        Main.idleUntil(() -> row(tab, "1 notes") >= 0);
        // The notes row sits directly above the rate row, one position before it.
        assertEquals(row(tab, "1 notes") + 1, row(tab, "Rate This App"));
    }

    @Test
    public void pushNotificationsListsTheChannelsTheStartMadeAndShowsAChannelTurnedOff() throws Exception {
        // Creates the channels as the app's start does, so the details screen has channels to
        // list.
        FirebaseMessageServiceBase.setupPushNotifications(RuntimeEnvironment.getApplication());
        RecyclerView tab = openTab();
        click(tab, row(tab, "Push Notifications"));
        // Built from the started intent with a kept controller, so the test can pause and resume
        // it around a channel change.
        ActivityController<PushNotificationDetailsActivity> screen = Robolectric.buildActivity(PushNotificationDetailsActivity.class, nextStarted()).setup();
        RecyclerView list = screen.get().findViewById(android.R.id.list);
        list.measure(0, 0);
        // Laid out so rows exist for texts to read; the two channels give four texts, a name and a
        // state each.
        list.layout(0, 0, 480, 800);
        assertEquals("[Important notifications, On, Notifications, On]", texts(list).toString());

        // Position 1 is the second row, "Notifications", whose channel id is
        // channelNotificationDefault.
        click(list, 1);
        Intent system = nextStarted();
        assertEquals("channelNotificationDefault", system.getStringExtra(android.provider.Settings.EXTRA_CHANNEL_ID));
        // The channel is turned off while the screen is paused and written back through the
        // manager; resume makes the screen read it again.
        screen.pause();
        NotificationManager manager = screen.get().getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel("channelNotificationDefault");
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        manager.createNotificationChannel(channel);
        screen.resume();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Laid out again after resume, so the second row now reads Off.
        assertEquals("[Important notifications, On, Notifications, Off]", texts(list).toString());
        screen.pause().stop().destroy();
    }

    @Test
    public void aChosenScoreThresholdIsSentAndShown() throws Exception {
        RecyclerView tab = openTab();
        // "70%" showing means the triggers and their thresholds have loaded.
        Main.idleUntil(() -> row(tab, "70%") >= 0);
        click(tab, row(tab, "Assignment score below"));
        // Item 15 is the one the next check reads as 85%.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(15);
        // Checked with no idle: the row shows the new value before the server has replied.
        assertTrue(row(tab, "85%") >= 0);
        Main.idleUntil(() -> {
            synchronized (server.data()) {
                // The score trigger is the fourth in alertTriggers, index 3, and its threshold is
                // stored as text.
                return "85".equals(server.data().getAsJsonArray("alertTriggers").get(3).getAsJsonObject().get("threshold").getAsString());
            }
        });
    }

    @Test
    public void privacyShowsTheReadOnlySheetAndFiveVersionTapsOpenTheCacheAndDeveloperMenu() throws Exception {
        RecyclerView tab = openTab();
        click(tab, row(tab, "Privacy Policy"));
        Main.idle();
        // The sheet is a child of the settings tab's fragment, found by its tag.
        DialogFragment sheet = (DialogFragment) FragmentManager.findFragment(tab).getChildFragmentManager().findFragmentByTag("PrivacyBottomSheetDialog");
        assertTrue(sheet.getDialog().isShowing());
        // The sheet's bottom content is hidden, which makes it read-only.
        assertEquals(View.GONE, sheet.requireView().findViewById(R.id.bottom_content).getVisibility());
        sheet.requireView().findViewById(R.id.back_arrow).performClick();
        Main.idle();
        // A dismissed sheet may either drop its dialog or keep a hidden one; both pass.
        assertTrue(sheet.getDialog() == null || !sheet.getDialog().isShowing());

        String version = PLUtil.getFormattedVersionString().toString();
        // Clears any dialog recorded earlier, so only a dialog the version taps open is seen.
        ShadowAlertDialog.reset();
        for (int i = 0; i < 4; i++) {
            click(tab, row(tab, version));
        }
        // Four taps are not enough; no dialog appears.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        click(tab, row(tab, version));
        // The fifth tap opens the menu; item 0 asks for a cache time in a text field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog cacheTime = ShadowAlertDialog.getLatestAlertDialog();
        find(cacheTime.getWindow().getDecorView(), EditText.class).setText("60");
        cacheTime.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Main.idle();
        // The 60 typed in is saved as OverriddenStaleThreshold.
        assertEquals(60, (int) SettingsManager.getInteger(Setting.OverriddenStaleThreshold, 0));
        // Five more taps bring the menu back; item 1 turns developer mode on.
        for (int i = 0; i < 5; i++) {
            click(tab, row(tab, version));
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(PLUtil.isDeveloperMode());
    }
}
