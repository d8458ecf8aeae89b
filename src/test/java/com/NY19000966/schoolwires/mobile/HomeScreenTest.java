/*
 * Exercises HomeScreen after a district is chosen and public info is enabled. Each test starts the
 * screen, then advances the main looper in 20 ms steps until the pager or the marquee has content,
 * and checks button labels, the logout broadcast, an offline start from a saved file, or the
 * marquee's root view. The looper is stepped by time rather than just idled, because the pager
 * lays out its button pages only as frames arrive.
 */
package com.NY19000966.schoolwires.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.widget.Marquee;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Main;
import testing.AppTest;

/** Issue 13: the legacy home screen, which the host starts from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test: districtChosen, then the public info setting that every test here
     * starts from.
     */
    @Before
    public void asTheAppStarts() throws Exception {
        districtChosen();
        SettingsManager.setBoolean(Setting.PublicInfoEnabled, true);
    }

    @Test
    public void itOpensWithTheServersButtonsAndItsLogoutReceiverFiresOnTheAppsLogout() throws Exception {
        signIn();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, new Intent(app, HomeScreen.class)).setup().get();
        View pager = home.findViewById(R.id.pager);
        Main.idleUntil(() -> {
            // Frames come as the clock moves: the pager lays out its pages of buttons.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return texts(pager).contains("News") && texts(pager).contains("Notifications");
        });
        // Once signed in, no Log In label is expected among the pager's texts.
        assertFalse(texts(pager).contains("Log In"));

        // As SettingsFragment.logout sends it, with login forced: back to Login.
        PLUtil.setLoginForced(true);
        // The token is cleared before the broadcast. With login forced, the receiver must then
        // start Login with hideBack set and finish the home screen.
        PLUtil.setAuthToken(null);
        app.sendBroadcast(new Intent("BROADCAST_LOG_OUT").setPackage(app.getPackageName()));
        assertTrue(started(Login.class).getBooleanExtra("hideBack", false));
        assertTrue(home.isFinishing());
    }

    @Test
    public void savedButtonsWithoutABadgeCountOpen() throws Exception {
        signIn();
        // Opened offline, the home screen shows the answer an earlier sync saved, whose buttons
        // came without badge counts.
        JSONObject saved = home();
        // Dropping badgeCount from every button makes the saved answer lack that key, so the
        // screen must build its buttons without it.
        JSONArray buttons = saved.getJSONArray("buttons");
        for (int i = 0; i < buttons.length(); i++) {
            buttons.getJSONObject(i).remove("badgeCount");
        }
        // Writes the altered JSON to the home screen file in private storage as UTF-8.
        // Try-with-resources closes the stream, so the file is complete before the screen reads
        // it.
        try (OutputStream out = app.openFileOutput(Api.HOME_SCREEN_FILE, Context.MODE_PRIVATE)) {
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        }
        // With no active network, the screen can only show buttons from the saved file.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        View pager = start(HomeScreen.class, new Intent()).findViewById(R.id.pager);
        Main.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return texts(pager).contains("News");
        });
    }

    @Test
    public void theTopStoriesMarqueeAnswersWithTheScreensOwnRootView() throws Exception {
        HomeScreen home = start(HomeScreen.class, new Intent());
        View screen = home.getWindow().getDecorView();
        Main.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The marquee is searched for again on each pass, since it may not exist until the
            // screen's data arrives.
            Marquee marquee = find(screen, Marquee.class);
            return marquee != null && marquee.getItemCount() > 0;
        });
        // assertSame checks identity: the marquee must report the activity's own decor view as its
        // root view.
        assertSame(screen, find(screen, Marquee.class).getRootView());
    }
}
