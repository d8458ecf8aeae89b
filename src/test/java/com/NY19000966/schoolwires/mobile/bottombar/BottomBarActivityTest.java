/*
 * Opens the bottom-bar shell against the test server and checks its tabs and what the home sync
 * stores. It also covers the More tab's buttons and pages, the tip line form, logout handling and
 * the one-time setup wizard prompt. Most tests call openHome, wait in synced until the sync's
 * values are stored, then switch tabs with shownTab and inspect the views. synced and shownTab are
 * static so other test classes in this package use them too; labelled and shownPage find views by
 * the text they show.
 */
package com.NY19000966.schoolwires.mobile.bottombar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;


import com.NY19000966.schoolwires.mobile.Login;
import com.NY19000966.schoolwires.mobile.NewsMash;
import com.NY19000966.schoolwires.mobile.PLUtil;
import com.NY19000966.schoolwires.mobile.R;
import com.NY19000966.schoolwires.mobile.SetupWizard;
import com.NY19000966.schoolwires.mobile.TipLineFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.rewrite.ui.HomeFragment;
import net.dorrilin.widget.HomeScreenButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import testing.AppTest;
import testing.Main;

/** Issue 5: the bottom-bar shell, opened as the district choice opens it, against the server. */
@RunWith(RobolectricTestRunner.class)
public class BottomBarActivityTest extends AppTest {
    /** Waits until the home sync has stored the server's answer: the district's news feed followed, the marketplace source (set last) stored. */
    static void synced() throws Exception {
        Main.idleUntil(() -> RuntimeEnvironment.getApplication().getFileStreamPath("home_screen.json").exists()
                && SettingsManager.getIntegerSet(Setting.NewsSelected).contains(11) && SettingsManager.exists(Setting.MarketplaceSource));
    }

    @Test
    public void itOpensWithFiveTabsAndTheSyncStoresTheHomeAnswer() throws Exception {
        // Titles are read from the bottom navigation menu in order, so the assertion fixes both
        // the labels and their order.
        BottomBarActivity home = openHome();
        Menu tabs = ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.size(); i++) {
            titles.add(tabs.getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("Home", "Tip Line", "Notifications", "Settings", "More"), titles);

        synced();
        // After the sync, settings hold the server's time zone, the tip categories in the server's
        // order, and the login organization.
        assertEquals("America/Chicago", SettingsManager.getString(Setting.Timezone, null));
        assertEquals(Arrays.asList("Bullying", "Safety concern", "Drugs or alcohol", "Other"),
                SettingsManager.getStringList(Setting.TipCategories));
        assertEquals(100, (int) SettingsManager.getInteger(Setting.LoginOrganization, 0));
    }

    @Test
    public void cachedButtonsWithoutABadgeCountStillLoad() throws Exception {
        BottomBarActivity home = openHome();
        synced();
        JSONObject answer = home();
        // The first cached button loses its badgeCount, and the answer is written back over the
        // cache file before the cache is read.
        answer.getJSONArray("buttons").getJSONObject(0).remove("badgeCount");
        try (FileOutputStream cache = home.openFileOutput("home_screen.json", Context.MODE_PRIVATE)) {
            cache.write(answer.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading through the task's cache path, the first button still loads. The -1 default in
        // getInt would show an absent extra, so a 0 means the loader filled in a zero badge count.
        List<HomeScreenButton.ButtonInfo> buttons = home.new LoadHomeInfoTask().getButtonsFromCache();
        assertEquals("News", buttons.get(0).mLabel);
        assertEquals(0, buttons.get(0).mExtras.getInt("badgeCount", -1));
    }

    /**
     * Depth-first search, in child order, for the first TextView whose text equals the given
     * string; contentEquals compares any CharSequence, styled text included. Gives null when no
     * view matches.
     */
    private static View labelled(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = labelled(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aMoreTabButtonOpensItsScreenWithItsExtras() throws Exception {
        BottomBarActivity home = openHome();
        synced();
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.fragment_more);
        // A one-element array lets the lambda store the found view, since a lambda can capture
        // only effectively final locals.
        View[] news = new View[1];
        Main.idleUntil(() -> (news[0] = labelled(home.getWindow().getDecorView(), "News")) != null);
        // The label itself may not take clicks, so the loop climbs to its first clickable
        // ancestor; it expects such an ancestor to exist.
        while (!news[0].isClickable()) {
            news[0] = (View) news[0].getParent();
        }
        news[0].performClick();
        // The News button starts NewsMash with the title, type and mash id of the server's button
        // as extras.
        Intent intent = nextStarted();
        assertEquals(NewsMash.class.getName(), intent.getComponent().getClassName());
        assertEquals("News", intent.getStringExtra("title"));
        assertEquals("NEWS", intent.getStringExtra("type"));
        assertEquals(1, intent.getIntExtra("mashID", 0));
    }

    @Test
    public void theLogoutReceiverClearsTheTokenAndGoesToLoginWhenLoginIsForced() throws Exception {
        signIn();
        BottomBarActivity home = openHome();
        synced();
        // Login is marked forced before the logout broadcast, so the shell must send the user to
        // Login with hideBack set and finish itself.
        PLUtil.setLoginForced(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("BROADCAST_LOG_OUT").setPackage(home.getPackageName()));
        Main.idle();
        assertFalse(PLUtil.isLoggedIn());
        Intent login = nextStarted();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("hideBack", false));
        assertTrue(home.isFinishing());
    }

    /** Chooses the bottom bar's tab and gives the fragment it shows. */
    static Fragment shownTab(BottomBarActivity home, int tab) {
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).setSelectedItemId(tab);
        // Idling lets the navigation controller commit the chosen tab's fragment before the host
        // is asked for it.
        Main.idle();
        NavHostFragment host = (NavHostFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        // The host's primary navigation fragment is the destination now on screen.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void theTipLineTabShowsTheFormInTheShellAndWorksAgainAfterATipAndAnotherTab() throws Exception {
        BottomBarActivity home = openHome();
        synced();
        // The form is filled and sent; the dialog that follows is dismissed, and the shell must
        // still be open afterward.
        View form = shownTab(home, R.id.fragment_tipline).requireView();
        ((EditText) form.findViewById(R.id.tip_line_message)).setText("A broken fence by the gym");
        form.findViewById(R.id.tip_line_send).performClick();
        Main.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Main.idle();
        assertFalse(home.isFinishing());

        // Switching to Home and back must show a TipLineFragment again and leave the tip line tab
        // selected.
        assertTrue(shownTab(home, R.id.fragment_home) instanceof HomeFragment);
        assertTrue(shownTab(home, R.id.fragment_tipline) instanceof TipLineFragment);
        assertEquals(R.id.fragment_tipline, ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).getSelectedItemId());
    }

    @Test
    public void aFirstStartOffersTheSetupWizardOnceAndALaterSyncDoesNot() throws Exception {
        // Deleting the shown flag makes this start count as the first, so the sync launches the
        // wizard.
        SettingsManager.delete(Setting.SetupWizardShown);
        openHome();
        synced();
        assertEquals(SetupWizard.class.getName(), nextStarted().getComponent().getClassName());

        // Clearing the home screen's updated time forces another sync in a new shell; with the
        // flag now stored, that sync starts nothing.
        PLUtil.clearUpdatedTime(PLUtil.Resource.HOME_SCREEN);
        SettingsTest.synced(start(BottomBarActivity.class, new Intent()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void eachMoreTabButtonShowsTheIconOfItsType() throws Exception {
        BottomBarActivity home = openHome();
        synced();
        shownTab(home, R.id.fragment_more);
        for (String label : Arrays.asList("News", "Sports", "Calendar")) {
            View[] button = new View[1];
            Main.idleUntil(() -> (button[0] = labelled(home.getWindow().getDecorView(), label)) != null);
            // The icon is the label's sibling, found from the label's parent.
            ImageView icon = ((View) button[0].getParent()).findViewById(R.id.moreIcon);
            Main.idleUntil(() -> icon.getDrawable() != null);
            // getCreatedFromResId gives the resource the drawable was loaded from; it must differ
            // from the placeholder.
            assertNotEquals(R.drawable.rewrite_ic_more_place_holder, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aMoreTabButtonWithoutAnImageIdShowsTheIconOfItsType() throws Exception {
        // Every NEWS button loses its imageID before the shell syncs, so its icon must come from
        // the type alone.
        for (JsonElement button : server.data().getAsJsonObject("homeScreen").getAsJsonArray("buttons")) {
            if ("NEWS".equals(button.getAsJsonObject().get("type").getAsString())) {
                button.getAsJsonObject().remove("imageID");
            }
        }
        BottomBarActivity home = openHome();
        synced();
        shownTab(home, R.id.fragment_more);
        View[] button = new View[1];
        Main.idleUntil(() -> (button[0] = labelled(home.getWindow().getDecorView(), "News")) != null);
        ImageView icon = ((View) button[0].getParent()).findViewById(R.id.moreIcon);
        Main.idleUntil(() -> icon.getDrawable() != null);
        assertNotEquals(R.drawable.rewrite_ic_more_place_holder, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachMoreTabPageShowsItsOwnButtonsAfterAJumpToTheLastAndBack() throws Exception {
        JsonArray buttons = server.data().getAsJsonObject("homeScreen").getAsJsonArray("buttons");
        // Adds 120 custom links, ids 101 to 220, so the More tab spreads over more than four
        // pages.
        for (int i = 1; i <= 120; i++) {
            JsonObject link = new JsonObject();
            link.addProperty("id", 100 + i);
            link.addProperty("type", "CUSTOM");
            link.addProperty("title", "Link " + i);
            link.addProperty("imageID", "CUSTOM");
            link.addProperty("url", "https://pay.riverside.example/" + i);
            buttons.add(link);
        }
        BottomBarActivity home = openHome();
        synced();
        shownTab(home, R.id.fragment_more);
        ViewPager2 pager = home.findViewById(R.id.view_pager);
        Main.idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() > 4);
        // The last page must hold the last link. Then each page back to 1 is shown in turn, so the
        // pager reuses its views across pages before page 0 is checked for its own News button.
        int last = pager.getAdapter().getItemCount() - 1;
        assertTrue(shownPage(pager, last).contains("Link 120"));
        for (int page = last - 1; page > 0; page--) {
            shownPage(pager, page);
        }
        assertTrue(shownPage(pager, 0).contains("News"));
    }

    /** Moves the pager to the page and gives the texts it shows. */
    private static List<String> shownPage(ViewPager2 pager, int page) throws Exception {
        // Jumps without animation. ViewPager2's first child is its inner RecyclerView, laid out at
        // 480 by 800 so the page's holder is bound; only that holder's texts are returned.
        pager.setCurrentItem(page, false);
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        list.layout(0, 0, 480, 800);
        Main.idle();
        return texts(list.findViewHolderForAdapterPosition(page).itemView);
    }
}
