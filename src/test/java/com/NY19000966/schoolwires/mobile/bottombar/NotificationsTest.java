/*
 * Checks the notifications tab and the standalone inbox screen against the test server. It covers
 * the alert-type rows with counts, the inbox messages, edit mode for marking read and deleting,
 * and results from the message pager and the alert list. Sign-in changes and the offline message
 * are covered too. Each test starts signed in with alert configuration allowed, opens the shell,
 * waits for its sync and selects the tab. Rows are read as their shown texts with a read marker,
 * and server state is read from its shared JSON under its lock.
 */
package com.NY19000966.schoolwires.mobile.bottombar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.NY19000966.schoolwires.mobile.Login;
import com.NY19000966.schoolwires.mobile.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.NY19000966.schoolwires.mobile.InboxActivity;
import com.NY19000966.schoolwires.mobile.MessageViewPager;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.StreamItem;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.widget.ProfileIcon;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import testing.AppTest;
import testing.Main;

/** Issue 7: the notifications tab's alerts and inbox, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppTest {
    /**
     * The shell the current test works on; openTab and recreate replace it, and menu clicks and
     * activity results go to it.
     */
    private BottomBarActivity home;

    @Before
    public void signedIn() throws Exception {
        districtChosen();
        signIn();
        SettingsManager.setBoolean(Setting.CanConfigureAlerts, true);
    }

    /**
     * Opens a new shell, waits for its home sync, selects the notifications tab and waits for the
     * list adapter, which is set only once the tab's load ends.
     */
    private NotificationsFragment openTab() throws Exception {
        home = start(BottomBarActivity.class, new Intent());
        SettingsTest.synced(home);
        NotificationsFragment tab = (NotificationsFragment) BottomBarActivityTest.shownTab(home, R.id.fragment_notification);
        Main.idleUntil(() -> list(tab).getAdapter() != null);
        return tab;
    }

    private static RecyclerView list(NotificationsFragment tab) {
        return tab.requireView().findViewById(android.R.id.list);
    }

    /** The rows as the texts they show, a message's subject marked when read. */
    private static List<String> rows(NotificationsFragment tab) {
        RecyclerView list = list(tab);
        // The tall layout binds every row. Empty texts are dropped so that joined rows carry no
        // stray spaces, and the row's data decides the read prefix, so only messages can be
        // marked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 10000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            Object data = ((RecyclerViewRow<?>) ((PLRecyclerViewAdapter<?, ?>) list.getAdapter()).getRow(i)).data;
            List<String> shown = texts(list.findViewHolderForAdapterPosition(i).itemView);
            shown.removeIf(String::isEmpty);
            rows.add((data instanceof InboxMessage && ((InboxMessage) data).getRead() ? "read " : "") + String.join(" ", shown));
        }
        return rows;
    }

    /**
     * Matches the key and id as written in the array's JSON text followed by a comma:
     * onServer("alerts", "id", 701) looks for "id":701, so an id of 7010 does not match.
     */
    private boolean onServer(String list, String key, int id) {
        synchronized (server.data()) {
            return server.data().getAsJsonArray(list).toString().contains("\"" + key + "\":" + id + ",");
        }
    }

    @Test
    public void theTabListsTheServersAlertTypesWithCountsAndTheMessages() throws Exception {
        NotificationsFragment tab = openTab();
        // Rows 0 to 4 are the Alerts header, three alert types with count 1 each, and the Inbox
        // header; messages follow from row 5, eight rows in all.
        assertEquals(Arrays.asList("Alerts", "Missing Assignments 1", "Low Assignment Scores 1", "Cafeteria Balance 1", "Inbox"), rows(tab).subList(0, 5));
        // Messages load after the headers, so the test waits for row 5 before reading rows 6 and
        // 7.
        Main.idleUntil(() -> rows(tab).get(5).contains("Maple Elementary is closed today."));
        assertTrue(rows(tab).get(6).contains("Conference time confirmed"));
        assertTrue(rows(tab).get(7).contains("Late start on Wednesday"));
        assertEquals(8, rows(tab).size());
    }

    @Test
    public void anIconMadeInCodeShowsTheInitialsItIsGiven() throws Exception {
        ProfileIcon icon = new ProfileIcon(RuntimeEnvironment.getApplication());
        icon.init("PP", "", "");
        assertEquals("PP", ((TextView) icon.findViewById(R.id.message_initials)).getText().toString());
    }

    @Test
    public void signingInAfterTheTabWasOpenedShowsTheAccountsMessagesAtOnce() throws Exception {
        // Without the auth token the tab shows the public message but not the account's.
        SettingsManager.delete(Setting.AuthToken);
        NotificationsFragment signedOut = openTab();
        Main.idleUntil(() -> rows(signedOut).toString().contains("Kindergarten registration"));
        assertFalse(rows(signedOut).toString().contains("Conference time confirmed"));

        // Signing in through the Login screen starts the shell; a tab opened after that must show
        // the account's messages without a manual refresh.
        Login login = start(Login.class, new Intent());
        ((EditText) login.findViewById(R.id.login_id_field)).setText("pat.parent");
        ((EditText) login.findViewById(R.id.login_password_field)).setText("demo123");
        login.findViewById(R.id.login_button).performClick();
        started(BottomBarActivity.class);
        NotificationsFragment tab = openTab();
        Main.idleUntil(() -> rows(tab).toString().contains("Conference time confirmed"));
    }

    @Test
    public void signedOutWithoutPublicInfoEditStartsAndEnds() throws Exception {
        SettingsManager.delete(Setting.AuthToken);
        NotificationsFragment tab = openTab();
        Main.idleUntil(() -> rows(tab).toString().contains("Kindergarten registration"));
        // The first edit click shows the trash item and the second leaves edit mode and hides it,
        // even while signed out.
        shadowOf(home).clickMenuItem(R.id.ab_edit);
        assertTrue(home.getAction_menu().findItem(R.id.menu_trash).isVisible());
        shadowOf(home).clickMenuItem(R.id.ab_edit);
        assertFalse(home.getAction_menu().findItem(R.id.menu_trash).isVisible());
    }

    @Test
    public void markingTwoMessagesReadReachesTheServerAndTheReloadShowsThemRead() throws Exception {
        NotificationsFragment tab = openTab();
        // In edit mode, clicks on rows 5 and 6 select the first two messages, 601 and 602 on the
        // server, and the edit menu item marks them read.
        shadowOf(home).clickMenuItem(R.id.ab_edit);
        click(list(tab), 5);
        click(list(tab), 6);
        shadowOf(home).clickMenuItem(R.id.menu_edit);
        // The reload that follows has fetched the inbox again.
        Main.idleUntil(() -> onServerRead(601) && onServerRead(602) && !PLUtil.isResourceStale(PLUtil.Resource.INBOX));
        Main.idle();
        assertTrue(rows(tab).get(5).startsWith("read ") && rows(tab).get(6).startsWith("read "));
        // Row 7 was never selected, so it stays unread.
        assertFalse(rows(tab).get(7).startsWith("read "));
    }

    /**
     * Counts the stream items stored on the device whose alert type is MissingAssignment.
     */
    private static long missingAssignmentItems() {
        return DatabaseUtil.executeBlock(db -> db.getStreamItems().queryBuilder().where().eq("alertType", "MissingAssignment").countOf());
    }

    @Test
    public void deletingAsksFirstThenRemovesTheAlertTypeAndMessageOnBothSides() throws Exception {
        NotificationsFragment tab = openTab();
        // Stores alert 701 on the device so the count is above zero before the delete.
        StreamItem alert = StreamItem.fromJson(new JSONObject("{group: 'alerts', id: 701, alertType: 'MissingAssignment', time: '2025-03-11 20:00:00'}"), new JSONObject());
        DatabaseUtil.executeBlock(db -> db.getStreamItems().createOrUpdate(alert));
        shadowOf(home).clickMenuItem(R.id.ab_edit);
        // Row 1 is the Missing Assignments type and row 6 is message 601; both go in one delete.
        click(list(tab), 1);
        click(list(tab), 6);
        shadowOf(home).clickMenuItem(R.id.menu_trash);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.Confirm_delete_selected_alerts), shadowOf(confirm).getMessage().toString());
        // Nothing goes before the user says yes.
        assertTrue(missingAssignmentItems() > 0);
        assertTrue(onServer("alerts", "id", 701) && onServer("inboxMessages", "messageID", 601));

        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After yes, the server loses every alert of that type (701 and 702) and message 601, and
        // the list falls from eight rows to six.
        Main.idleUntil(() -> !onServer("alerts", "id", 701) && !onServer("alerts", "id", 702) && !onServer("inboxMessages", "messageID", 601)
                && rows(tab).size() == 6);
        assertFalse(rows(tab).toString().contains("Missing Assignments") || rows(tab).toString().contains("Conference time confirmed"));
        assertEquals(0L, missingAssignmentItems());
    }

    @Test
    public void aMessageOpensInThePagerWhoseReadResultMarksItsRow() throws Exception {
        NotificationsFragment tab = openTab();
        // Outside edit mode a click on row 6 opens message 601 for a result.
        click(list(tab), 6);
        Intent open = nextStarted();
        assertEquals(601, open.getIntExtra("id", 0));
        // The pager is started from the same intent, and opening it marks 601 read on the server.
        MessageViewPager pager = start(MessageViewPager.class, open);
        Main.idleUntil(() -> onServerRead(601));
        pager.finish();
        // Hands the pager's result to the shell as the answer to the opening intent; only the
        // opened row becomes read.
        shadowOf(home).receiveResult(open, shadowOf(pager).getResultCode(), shadowOf(pager).getResultIntent());
        assertTrue(rows(tab).get(6).startsWith("read "));
        assertFalse(rows(tab).get(5).startsWith("read "));
    }

    @Test
    public void anAlertsResultReachingTheTabRecreatedBeforeItsLoadEndedIsNotLost() throws Exception {
        NotificationsFragment first = openTab();
        // Row 1 opens the alert list for a result; that request is kept so its request code can be
        // reused below.
        click(list(first), 1);
        ShadowActivity.IntentForResult alerts = shadowOf(home).getNextStartedActivityForResult();
        NotificationsFragment tab;
        // The server answers nothing meanwhile, so the recreated tab's load has not ended.
        synchronized (server.data()) {
            // While the lock is held, the recreated tab's load cannot end, so the adapter is still
            // null when the result arrives.
            home = recreate(home);
            tab = (NotificationsFragment) BottomBarActivityTest.shownTab(home, R.id.fragment_notification);
            assertEquals(null, list(tab).getAdapter());
            shadowOf(home).callOnActivityResult(alerts.requestCode, Activity.RESULT_OK, new Intent().putExtra("MissingAssignment", 0));
        }
        Main.idleUntil(() -> list(tab).getAdapter() != null);
        // Once the lock is released the load ends, and the first two rows must be the header and
        // the type with count 1.
        assertEquals(Arrays.asList("Alerts", "Missing Assignments 1"), rows(tab).subList(0, 2));
    }

    /**
     * Finds the message by id and returns its read flag; gives false when no message has that id.
     */
    private boolean onServerRead(int id) {
        synchronized (server.data()) {
            for (JsonElement message : server.data().getAsJsonArray("inboxMessages")) {
                if (message.getAsJsonObject().get("messageID").getAsInt() == id) {
                    return message.getAsJsonObject().get("read").getAsBoolean();
                }
            }
            return false;
        }
    }

    @Test
    public void aNotificationsButtonOpensTheInboxOnItsOwnScreen() throws Exception {
        // The intent is the one a NOTIFICATIONS button sends, and the inbox fragment is the
        // screen's first fragment.
        InboxActivity inbox = start(InboxActivity.class, button("Notifications", "NOTIFICATIONS"));
        Main.idle();
        RecyclerView list = inbox.getSupportFragmentManager().getFragments().get(0).requireView().findViewById(android.R.id.list);
        Main.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Measuring and laying the list out tall makes it bind every row before its texts are
        // read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 10000);
        assertTrue(texts(list).toString(), texts(list).containsAll(Arrays.asList("Missing Assignments", "Conference time confirmed")));
    }

    @Test
    public void anAlertListsAnswerBeforeTheInboxHasLoadedLeavesTheCountsToThatLoad() throws Exception {
        InboxActivity inbox = start(InboxActivity.class, button("Notifications", "NOTIFICATIONS"));
        Fragment fragment = inbox.getSupportFragmentManager().getFragments().get(0);
        // The alert list's answer (its request code, 11) to an inbox recreated while it was open.
        fragment.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("MissingAssignment", 0));
        RecyclerView list = fragment.requireView().findViewById(android.R.id.list);
        Main.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 10000);
        assertTrue(texts(list).toString(), texts(list).contains("Missing Assignments"));
    }

    @Test
    public void offlineTheTabSaysTheInternetIsNotAvailable() throws Exception {
        // Keeps the current network to restore it at the end, then sets no active network so the
        // tab sees no connection.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        home = start(BottomBarActivity.class, new Intent());
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.fragment_notification);
        Main.idle();
        // Selecting the tab while offline must show the internet-not-available dialog.
        assertEquals(home.getString(R.string.internet_not_available), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        shadowOf(network).setActiveNetworkInfo(online);
    }
}
