/*
 * Base Firebase messaging service. It keeps the device's push token registered with the API,
 * builds default notifications, and filters repeat notifications through a short-lived cache held
 * in settings. The cache is a JSON object that maps a content ID to a UTC expiry string.
 * cacheNotification writes entries ten seconds ahead. isDuplicateNotification first purges expired
 * entries and saves the cache back only if something was removed, then checks for the ID. The
 * static setupPushNotifications registers two notification channels and may reset the Firebase
 * instance ID.
 */
package net.dorrilin.common.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import net.dorrilin.common.Api;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessageServiceBase extends FirebaseMessagingService {
    /**
     * Uses the runtime class's simple name, so subclasses log under their own name.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Channel IDs registered in setupPushNotifications; protected so subclasses can post to the
     * same channels.
     */
    protected static final String channelNotificationImportant = "channelNotificationImportant";
    protected static final String channelNotificationDefault = "channelNotificationDefault";

    @Override
    public void onNewToken(String deviceToken) {
        super.onNewToken(deviceToken);
        // The order is fixed: the delete runs while Setting.GcmToken still holds the previous
        // token, then the new token is stored and the put call follows.
        Api.GcmTokenDelete(true);
        SettingsManager.setString(Setting.GcmToken, deviceToken);
        Api.GcmTokenPut(true);
        Log.d(TAG, "Received new GCM token:" + deviceToken);
    }

    protected void cacheNotification(String contentID) {
        JSONObject notificationCache = SettingsManager.getJsonObject(Setting.NotificationCache);
        // Entries live ten seconds. For example, an entry cached at 12:00:00 UTC expires at
        // 12:00:10 and is dropped by the first isDuplicateNotification call after that.
        DateTime expiration = DateTime.now(DateTimeZone.UTC).plusSeconds(10);

        try {
            if (notificationCache == null) {
                notificationCache = new JSONObject();
            }

            PLLog.verbose(TAG, String.format(Locale.US, "*** Inserting cache item -- %s -- %s", expiration, contentID));

            // Stored with the same pattern and zone that purgeCache parses. A repeated contentID
            // overwrites its expiry and so extends it.
            notificationCache.put(contentID, DateUtil.formatDateTime(expiration, "yyyy-MM-dd HH:mm:ss", DateTimeZone.UTC));

            SettingsManager.setJsonObject(Setting.NotificationCache, notificationCache);
        } catch (JSONException e) { /*ignore*/ }
    }

    /**
     * Auto-cancels on tap and uses the default sound, vibration and maximum priority; callers add
     * the content.
     */
    protected Notification.Builder getDefaultBuilder(Context context) {
        return new Notification.Builder(context)
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setPriority(Notification.PRIORITY_MAX);
    }

    protected boolean isDuplicateNotification(String contentID) {
        JSONObject notificationCache = SettingsManager.getJsonObject(Setting.NotificationCache);
        // Purging before the lookup means an ID cached more than ten seconds ago no longer counts
        // as a duplicate.
        if (purgeCache(notificationCache)) {
            SettingsManager.setJsonObject(Setting.NotificationCache, notificationCache);
        }

        // With nothing stored, no ID is a duplicate.
        return notificationCache != null && notificationCache.has(contentID);
    }

    /**
     * Returns true only when at least one key was removed. Keys are collected first and removed
     * after the walk, so the keys iterator is not changed mid-iteration.
     */
    private boolean purgeCache(JSONObject notificationCache) {
        if (notificationCache == null) {
            return false;
        }

        Set<String> purgeItems = new HashSet<>();
        Iterator<String> keys = notificationCache.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                DateTime expiration = DateUtil.parseDateTime(notificationCache.getString(key), "yyyy-MM-dd HH:mm:ss", DateTimeZone.UTC);
                PLLog.verbose(TAG, String.format(Locale.US, "*** Checking cache item -- %s -- %s", expiration, key));
                if (expiration.isBeforeNow()) {
                    PLLog.verbose(TAG, "***  -- Purging");
                    purgeItems.add(key);
                }
            }
            if (PLUtil.validateCollection(purgeItems)) {
                for (String key : purgeItems) {
                    notificationCache.remove(key);
                }

                return true;
            }
        } catch (JSONException ignored) { }
        return false;
    }

    /**
     * createNotificationChannel accepts an existing ID, so calling this again re-registers the
     * same two channels rather than adding new ones.
     */
    public static void setupPushNotifications(Context context) {
        NotificationChannel importantChannel = new NotificationChannel(channelNotificationImportant, context.getResources().getString(R.string.PushNotification_Channel_Important), NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel defaultChannel = new NotificationChannel(channelNotificationDefault, context.getResources().getString(R.string.PushNotification_Channel_Default), NotificationManager.IMPORTANCE_DEFAULT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        manager.createNotificationChannel(importantChannel);
        manager.createNotificationChannel(defaultChannel);

        // The instance ID is deleted only when the network is on, a virtual host is set, no app
        // version has been stored yet and the app is not branded. Deleting it makes Firebase issue
        // a fresh token, which then arrives through onNewToken.
        String lastAppVersion = SettingsManager.getString(Setting.AppVersion, null);
        if (PLUtil.isNetworkOn()) {
            if (PLUtil.getVirtualHost() != null && lastAppVersion == null && !PLUtil.isBranded()) {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (Exception ignored) {}
            }
        }
    }
}
