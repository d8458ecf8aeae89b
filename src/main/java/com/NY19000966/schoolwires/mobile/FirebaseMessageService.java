/*
 * Turns each push message into a system notification and a stored ActiveNotification. A message
 * whose contentID was already seen is dropped first. The id and alertType read from the data set
 * the notification's tag and id and the tap intent. Inbox alert types also reset the inbox's
 * updated time, so the notifications tab refetches.
 */
package com.NY19000966.schoolwires.mobile;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.NY19000966.schoolwires.mobile.bottombar.BottomBarActivity;
import com.google.firebase.messaging.RemoteMessage;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.AlertTrigger;
import net.dorrilin.common.services.FirebaseMessageServiceBase;

import org.joda.time.DateTime;

import java.util.Map;

/**
 * The app's push service: each message's data (alertType, title, body, id, contentID, accountID)
 * becomes a notification, tagged with its alert type and kept as an ActiveNotification so the
 * inbox can clear it. Inbox messages and alerts open the notifications tab; others the home
 * screen.
 */
public class FirebaseMessageService extends FirebaseMessageServiceBase {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String contentID = data.get("contentID");
        // Messages without a contentID skip duplicate checking entirely.
        if (contentID != null) {
            if (isDuplicateNotification(contentID)) {
                return;
            }
            // The contentID is cached before the notification is posted, so a repeat of this
            // message is dropped.
            cacheNotification(contentID);
        }

        String alertType = data.get("alertType");
        String body = data.get("body");
        int id = 0;
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so a missing or bad id leaves 0.
            id = Integer.parseInt(data.get("id"));
        } catch (NumberFormatException ignored) {
        }
        boolean inbox = false;
        for (AlertTrigger.AlertType type : AlertTrigger.AlertType.inboxAlertTypes()) {
            // The alert type is compared by name against every inbox type. A null alertType
            // matches none of them.
            inbox |= type.name().equals(alertType);
        }
        if (inbox) {
            // The inbox has something new: the notifications tab loads it again.
            PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
        }

        Intent open = new Intent(this, BottomBarActivity.class);
        open.putExtra("fromNotification", inbox);
        open.putExtra("id", id);
        // NEW_TASK is required to start an activity from a service. CLEAR_TOP with SINGLE_TOP
        // reuses an existing BottomBarActivity instead of stacking a new one.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using id as the request code keeps the pending intents of different ids apart.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id comes again.
        PendingIntent tap = PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = data.get("title");
        Notification notification = getDefaultBuilder(this)
                .setChannelId(message.getPriority() == RemoteMessage.PRIORITY_HIGH ? channelNotificationImportant : channelNotificationDefault)
                .setSmallIcon(R.drawable.ic_notification_new)
                .setContentTitle(title != null ? title : getString(R.string.app_name))
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(tap)
                .build();
        // The notification is posted under the pair of alertType and id, so a later message with
        // the same pair replaces this one.
        PLApplication.getNotificationManager().notify(alertType, id, notification);

        ActiveNotification active = new ActiveNotification();
        active.setAccountID(data.get("accountID"));
        active.setAlertBody(body);
        active.setAlertType(alertType);
        active.setNotificationID(id);
        active.setWhen(DateTime.now());
        // The record is written after the notification is posted, through DatabaseUtil's block
        // with its database handle.
        DatabaseUtil.executeBlock(d -> d.getActiveNotifications().create(active));
    }
}
