/*
 * Tests how FirebaseMessageService handles what the platform delivers: data messages become
 * notifications, repeated content is dropped, a new token replaces the old one on the server, and
 * a locale change clears cached data. Before each test, the setup chooses a district, signs in,
 * runs setupPushNotifications and creates the service. deliver builds a message whose title and
 * body never change, and tap reads the intent wrapped inside a notification's PendingIntent.
 */
package com.NY19000966.schoolwires.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.NY19000966.schoolwires.mobile.bottombar.BottomBarActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.services.FirebaseMessageServiceBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Main;
import testing.AppTest;

/** Issue 13: push messages, push token refresh and the locale change, as the platform delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    private FirebaseMessageService service;

    @Before
    public void signedIn() throws Exception {
        districtChosen();
        signIn();
        FirebaseMessageServiceBase.setupPushNotifications(app);
        service = Robolectric.buildService(FirebaseMessageService.class).create().get();
    }

    /**
     * alertType and id later become the notification's tag and numeric ID, and contentID is what a
     * repeat is recognised by.
     */
    private void deliver(String alertType, String id, String contentID) {
        service.onMessageReceived(new RemoteMessage.Builder("district@fcm.example")
                .addData("alertType", alertType).addData("id", id).addData("contentID", contentID)
                .addData("title", "Riverside High School").addData("body", "Conference time confirmed").build());
    }

    private static Intent tap(Notification notification) {
        // The shadow returns the wrapped intent, so a tap can be replayed without firing the
        // PendingIntent.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void anInboxMessagePostsANotificationWhoseTapOpensTheNotificationsTab() throws Exception {
        deliver("NewMessage", "601", "message-601");
        // The notification is found by tag "NewMessage" and the id 601 that came in as a string.
        Notification notification = shadowOf(notifications).getNotification("NewMessage", 601);
        assertEquals("Conference time confirmed", shadowOf(notification).getContentText());
        assertEquals("channelNotificationDefault", notification.getChannelId());

        // setup runs the whole lifecycle, so the notifications fragment can load.
        BottomBarActivity home = Robolectric.buildActivity(BottomBarActivity.class, tap(notification)).setup().get();
        Main.idle();
        assertEquals(R.id.fragment_notification, ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).getSelectedItemId());
        // Once the tab has loaded the inbox, the notification is taken away.
        Main.idleUntil(() -> notifications.getActiveNotifications().length == 0);
    }

    @Test
    public void aRepeatIsDroppedAndOtherAlertsOpenHome() throws Exception {
        deliver("OrgStatusChange", "7", "status-7");
        // The id differs but the contentID repeats, so only the first notification stays.
        deliver("OrgStatusChange", "8", "status-7");
        assertEquals(1, notifications.getActiveNotifications().length);
        Intent open = tap(shadowOf(notifications).getNotification("OrgStatusChange", 7));
        assertEquals(BottomBarActivity.class.getName(), open.getComponent().getClassName());
        // The default is true, so reading false means the extra is present and explicitly set to
        // false.
        assertFalse(open.getBooleanExtra("fromNotification", true));
    }

    @Test
    public void aNewTokenReplacesTheOldOneOnTheServerForTheAccount() throws Exception {
        SettingsManager.setString(Setting.GcmToken, "old-token");
        JsonObject old = new JsonObject();
        old.addProperty("token", "old-token");
        // Seeds the server with a device holding the old token, which the refresh has to replace.
        server.data().getAsJsonArray("devices").add(old);

        service.onNewToken("new-token");
        Main.idleUntil(() -> {
            // The device list is read while holding the data object's lock, since it may change
            // from the request thread.
            synchronized (server.data()) {
                return server.data().getAsJsonArray("devices").size() == 1
                        && "new-token".equals(server.data().getAsJsonArray("devices").get(0).getAsJsonObject().get("token").getAsString());
            }
        });
        // The replacement device record is tied to account 1.
        assertEquals(1, server.data().getAsJsonArray("devices").get(0).getAsJsonObject().get("accountID").getAsInt());
        assertEquals("new-token", SettingsManager.getString(Setting.GcmToken, null));
    }

    @Test
    public void aLocaleChangeClearsTheCacheAndReachesTheLanguageReceiver() throws Exception {
        // Created, as the app has it behind another screen: its receivers are registered.
        BottomBarActivity home = Robolectric.buildActivity(BottomBarActivity.class, new Intent(app, BottomBarActivity.class)).create().get();
        // Marks the home screen as just updated, so its stale state after the broadcast can only
        // come from the locale change.
        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN);
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        Main.idle();
        // The receiver only starts LocaleUpdateService, so the test runs that service itself.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(LocaleUpdateService.class.getName(), update.getComponent().getClassName());

        // Runs onStartCommand with no flags and a start ID of 1.
        Robolectric.buildService(LocaleUpdateService.class, update).create().startCommand(0, 1);
        Main.idleUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "PL_LOCALE_UPDATED".equals(i.getAction())));
        assertTrue(PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN));
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("PL_LOCALE_UPDATED")).stream()
                .anyMatch(r -> r instanceof BottomBarActivity.LanguageReceiver));
        // The locale change leaves the activity running.
        assertFalse(home.isFinishing());
    }
}
