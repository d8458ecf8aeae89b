/*
 * Static helpers for the app layer, layered on the shared common PLUtil, that read and write
 * source selections in SettingsManager, sync an organization's sources into the local database,
 * reset the app when the district changes, and play or fetch inbox audio. LoadOrgSourcesAsyncTask
 * brings the server's feeds, media sources, calendars and menus for one organization into the
 * database, and SelectOrgsSourcesTask saves the user's choices among them and sends a broadcast
 * for each changed type. The getSelected helpers read back the same setting keys that
 * SelectOrgsSourcesTask writes. The two audio tasks share one download path: one plays the file in
 * a dialog, and the other stores its path in the static AUDIO_FILE_PATH, which getAudioFilePath
 * then returns.
 */
package com.NY19000966.schoolwires.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.NY19000966.schoolwires.mobile.SourceSelection.SourceType;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.Where;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.CafeteriaMenu;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.json.JSONArray;
import org.json.JSONObject;

public class PLUtil extends net.dorrilin.common.PLUtil {
    /**
     * Written by DownloadAndUpdateAudioTask through setAudioFilePath and read by getAudioFilePath,
     * so it holds the path of the most recent successful download for the whole process and stays
     * empty until one completes.
     */
    public static String AUDIO_FILE_PATH = "";
    public static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 20201;

    public static SharedPreferences GetUpdatedTimes() {
        return getUpdatedTimes();
    }

    /*
     * Public Static Methods
     */

    public static String calculateAge(DateTime dateTime) {
        // The interval always runs from the earlier instant to the later one, so future and past
        // dates both give a non-negative duration and the same wording. The largest unit that fits
        // is chosen, and the count is truncated: 400 days gives "1 year", 20 days gives "2 weeks",
        // 3 days gives "3 days", 5 hours gives "5 hours".
        DateTime now = DateTime.now();
        Interval interval = dateTime.isAfterNow() ? new Interval(now.toInstant(), dateTime.toInstant()) : new Interval(dateTime.toInstant(), now.toInstant());
        Duration duration = interval.toDuration();

        String units = null;
        int ageInUnits = 0;
        // The cast binds before the division, so the whole-day count is divided as an int; 729
        // days still gives 1 year.
        if (duration.getStandardDays() >= 365) {
            units = "year";
            ageInUnits = (int) duration.getStandardDays() / 365;
        }
        else if (duration.getStandardDays() >= 7) {
            units = "week";
            ageInUnits = (int) duration.getStandardDays() / 7;
        }
        else if (duration.getStandardDays() > 0) {
            units = "day";
            ageInUnits = (int) duration.getStandardDays();
        }
        else if (duration.getStandardHours() > 0) {
            units = "hour";
            ageInUnits = (int) duration.getStandardHours();
        }
        else {
            units = "minute";
            ageInUnits = (int) duration.getStandardMinutes();
            // Anything under one minute, including zero, is reported as "1 minute", so the string
            // never shows a zero count.
            if (ageInUnits == 0) ageInUnits = 1;
        }

        // The plural "s" is added only for counts above 1, giving "1 day" but "2 days".
        return ageInUnits + " " + units + (ageInUnits > 1 ? "s": "");
    }

    public static String getAudioFilePath() {
        return AUDIO_FILE_PATH;
    }

    public static void setAudioFilePath(String audioFilePath) {
        AUDIO_FILE_PATH = audioFilePath;
    }

    /**
     * Local state goes first on the calling thread: cached ads, the alert-trigger update time, the
     * home screen file, the database and the web view cache. The remaining steps are then handed
     * to execute.
     */
    public static void changeDistrict(final Activity context) {
        // Perform any needed cleanup before changing district
        Advertisement.removeCachedAds();
        clearUpdatedTime(Resource.ALERT_TRIGGERS);

        // Delete HomeScreen cache
        context.deleteFile(Api.HOME_SCREEN_FILE);

        DatabaseUtil.clearDatabase();

        clearWebViewCache();

        execute(new Runnable() {
            @Override
            public void run() {
                // The token delete runs before GcmToken is cleared from settings below, so the
                // settings still hold the token when the delete is issued.
                net.dorrilin.common.Api.GcmTokenDelete(false);

                net.dorrilin.common.PLUtil.clearSettings(Setting.SetupWizardShown, Setting.SharePopupLaunchCount, Setting.SharePopupShown, Setting.GcmToken);

                // Return to ChooseDistrict activity
                executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, ChooseDistrict.class);
                        // CLEAR_TOP removes any activities above an existing ChooseDistrict, and
                        // the calling activity is finished, so Back does not return to the old
                        // district.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                        context.finish();
                    }
                });
            }
        });
    }

    /**
     * Builds a plain-text send intent whose subject is the Check_out_app string filled with the
     * app name, and whose body is a store listing link built from this application's package name.
     */
    public static Intent createShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.Check_out_app, context.getString(R.string.app_name)));
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + PLApplication.getContext().getPackageName());
        return intent;
    }

    /**
     * A null ID starts nothing and returns null, so callers must check the result before calling
     * cancelPlayback or kill.
     */
    public static DownloadAndPlayAudioTask downloadAndPlayAudio(Activity activity, Integer audioFileID, PLCallback<Boolean, Void> callback) {
        if (audioFileID != null) {
            DownloadAndPlayAudioTask downloadAudioTask = new DownloadAndPlayAudioTask(activity, audioFileID, callback);
            executeSerialAsyncTask(downloadAudioTask);
            return downloadAudioTask;
        } else {
            return null;
        }
    }
    /**
     * Downloads one inbox audio file in the background and plays it in a modal dialog with a seek
     * bar. The callback receives false if loading is cancelled, the download fails or the player
     * cannot open the file. It receives true once the playback dialog is dismissed, whether by the
     * button, by the end of the track or through kill or cancelPlayback.
     */
    public static class DownloadAndPlayAudioTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog;
        private Activity context;
        private int messageID;
        private MediaPlayer mPlayer;
        /**
         * Shared with the polling thread, which keeps running only while this is true. The
         * dialog's dismiss listener sets it false, which ends that thread.
         */
        private boolean isAudioPlaying = false;
        /**
         * True while the user drags the seek bar, so the polling thread does not move the thumb
         * under the user's finger.
         */
        private boolean isAudioSeekBarTracking = false;
        private Dialog audioDialog;
        private PLCallback<Boolean, Void> callback;

        public DownloadAndPlayAudioTask(Activity context, int messageID, PLCallback<Boolean, Void> callback) {
            this.context = context;
            this.messageID = messageID;
            this.callback = callback;
        }

        /**
         * The loading dialog is indeterminate and cancelable, and cancelling it through Back
         * cancels the whole task.
         */
        @Override
        protected void onPreExecute() {
            this.progressDialog = ProgressDialog.show(context, "", context.getString(R.string.loading), true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the loading dialog cancels the task, so onPostExecute is not
                    // called; the callback is told here instead.
                    DownloadAndPlayAudioTask.this.cancel(true);
                    if (DownloadAndPlayAudioTask.this.callback != null) DownloadAndPlayAudioTask.this.callback.onPostExecute(false);
                }
            });
        }

        /**
         * Cancels the download if it is still running, stops the player and dismisses the dialog.
         * Any exception, such as stop on a player in the wrong state, is logged rather than
         * thrown.
         */
        public void cancelPlayback() {
            try {
                if (!this.isCancelled()) this.cancel(true);
                if (this.mPlayer != null) mPlayer.stop();
                if (this.audioDialog != null) audioDialog.dismiss();
            } catch (Exception ex) {
                PLLog.error("Error cancelling playback.", ex);
            }
        }

        /**
         * Blocks on the Volley future until the download completes and returns the path of its
         * result. Only interruption and execution failures become null, which onPostExecute
         * reports as a failed download.
         */
        @Override
        protected String doInBackground(Void... unused) {
            try {
                return Api.InboxAudioGet(this.messageID, new VolleyFuture<>()).get().getPath();
            } catch (InterruptedException | ExecutionException ex) {
                return null;
            }
        }

        /**
         * Dismisses the dialog only if it is showing, which runs the dismiss listener below and so
         * stops and releases the player and reports true.
         */
        public void kill() {
            if (audioDialog != null && audioDialog.isShowing()) {
                audioDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(final String audioPath) {
            // The loading dialog is dismissed first on every path, including failure.
            progressDialog.dismiss();

            if (this.isCancelled()) {
                if (this.callback != null) this.callback.onPostExecute(false);
                return;
            } else if (audioPath == null) {
                // Alert the user that the audio could not be downloaded.
                getAlertDialogBuilder(context)
                .setTitle(R.string.error)
                .setMessage(R.string.Could_not_download_audio)
                .setNeutralButton(R.string.ok, null)
                .show()
                .setCanceledOnTouchOutside(false);

                if (this.callback != null) this.callback.onPostExecute(false);
                return;
            }

            // STREAM_MUSIC routes playback through the media volume.
            this.mPlayer = new MediaPlayer();
            this.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            this.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Reaching the end dismisses the dialog, which sends control through the same
                    // teardown as a manual close.
                    audioDialog.dismiss();
                }
            });

            try {
                // The player keeps its own copy of the descriptor, so the stream is closed once it
                // is set.
                try (FileInputStream fis = new FileInputStream(audioPath)) {
                    this.mPlayer.setDataSource(fis.getFD());
                }
                // prepare runs synchronously on the UI thread. Every IOException source (opening
                // the file, setting the data source, preparing) comes before isAudioPlaying is set
                // and the polling thread starts, so the catch below never leaves that thread
                // running.
                this.mPlayer.prepare();
                this.mPlayer.setVolume(1, 1);
                this.mPlayer.start();
                this.isAudioPlaying = true;

                LayoutInflater inflater = LayoutInflater.from(context);
                LinearLayout audioLayout = (LinearLayout) inflater.inflate(R.layout.inbox_audio_progress, null, false);
                final SeekBar audioSeekBar = audioLayout.findViewById(R.id.progress_bar);
                final TextView audioProgressCurrent = audioLayout.findViewById(R.id.progress_text_current);
                TextView audioProgressTotal = audioLayout.findViewById(R.id.progress_text_total);
                // getDuration is in milliseconds and formatTimeString receives whole seconds, so
                // 95,400 ms shows as 95 seconds.
                audioProgressTotal.setText(formatTimeString(this.mPlayer.getDuration() / 1000));
                // The seek bar's maximum is the duration in milliseconds, so its progress maps
                // directly onto player positions for seekTo and getCurrentPosition.
                audioSeekBar.setMax(this.mPlayer.getDuration());
                audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        isAudioSeekBarTracking = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        isAudioSeekBarTracking = false;
                        if (DownloadAndPlayAudioTask.this.isAudioPlaying) {
                            // Seeking happens only when the user releases the thumb, and only
                            // while playing, so a drag that ends after teardown does not touch a
                            // released player.
                            mPlayer.seekTo(seekBar.getProgress());
                        }
                    }
                });

                // Update progress in background
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (DownloadAndPlayAudioTask.this.isAudioPlaying) {
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Update the UI
                            DownloadAndPlayAudioTask.this.context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAudioSeekBarTracking && isAudioPlaying && mPlayer != null) {
                                        int seekPosition = mPlayer.getCurrentPosition();
                                        audioSeekBar.setProgress(seekPosition);
                                        audioProgressCurrent.setText(formatTimeString(seekPosition / 1000));
                                    }
                                }
                            });
                        }
                    }
                }).start();

                audioDialog = getAlertDialogBuilder(context)
                        .setView(audioLayout)
                        .setPositiveButton(R.string.cancel, null)
                        .create();
                // Outside touches are ignored so that playback ends only through the button, the
                // end of the track, Back, kill or cancelPlayback.
                audioDialog.setCanceledOnTouchOutside(false);
                audioDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the flag first ends the polling loop before the player is
                        // stopped, released and set to null.
                        isAudioPlaying = false;
                        if (mPlayer != null) {
                            mPlayer.stop();
                            mPlayer.release();
                            mPlayer = null;
                        }

                        // Callback on post execute
                        if (DownloadAndPlayAudioTask.this.callback != null) DownloadAndPlayAudioTask.this.callback.onPostExecute(true);
                    }
                });

                audioDialog.show();
            } catch (IOException e) {
                PLLog.error("IOException trying to play audio", e);
                // Frees the player that failed to open and reports false. No dialog has been
                // created yet at this point.
                this.mPlayer.release();
                this.mPlayer = null;

                // Callback on post execute
                if (this.callback != null) this.callback.onPostExecute(false);
            }
        }
    }

    /**
     * A null ID starts nothing and returns null.
     */
    public static DownloadAndUpdateAudioTask downloadAndUpdateAudio(Activity activity, Integer audioFileID, PLCallback<Boolean, Void> callback) {
        if (audioFileID != null) {
            DownloadAndUpdateAudioTask downloadAudioTask = new DownloadAndUpdateAudioTask(activity, audioFileID, callback);
            executeSerialAsyncTask(downloadAudioTask);
            return downloadAudioTask;
        } else {
            return null;
        }
    }

    /**
     * Downloads the same inbox audio as DownloadAndPlayAudioTask but shows no loading dialog and
     * plays nothing. On success it stores the path in AUDIO_FILE_PATH and reports true.
     */
    public static class DownloadAndUpdateAudioTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog;
        private Activity context;
        private int messageID;
        private MediaPlayer mPlayer;
        private boolean isAudioPlaying = false;
        private boolean isAudioSeekBarTracking = false;
        private PLCallback<Boolean, Void> callback;

        public DownloadAndUpdateAudioTask(Activity context, int messageID, PLCallback<Boolean, Void> callback) {
            this.context = context;
            this.messageID = messageID;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
        }

        public void cancelPlayback() {
            try {
                if (!this.isCancelled()) this.cancel(true);
                if (this.mPlayer != null) mPlayer.stop();
            } catch (Exception ex) {
                PLLog.error("Error cancelling playback.", ex);
            }
        }

        @Override
        protected String doInBackground(Void... unused) {
            try {
                return Api.InboxAudioGet(this.messageID, new VolleyFuture<>()).get().getPath();
            } catch (InterruptedException | ExecutionException ex) {
                return null;
            }
        }

        public void kill() {
        }

        /**
         * Being cancelled or failing to download both report false, and a failed download also
         * shows an alert. On success the path is stored before the callback runs, so the callback
         * can read it through getAudioFilePath.
         */
        @Override
        protected void onPostExecute(final String audioPath) {
            if (this.isCancelled()) {
                if (this.callback != null) this.callback.onPostExecute(false);
            } else if (audioPath == null) {
                // Alert the user that the audio could not be downloaded.
                getAlertDialogBuilder(context)
                        .setTitle(R.string.error)
                        .setMessage(R.string.Could_not_download_audio)
                        .setNeutralButton(R.string.ok, null)
                        .show()
                        .setCanceledOnTouchOutside(false);

                if (this.callback != null) this.callback.onPostExecute(false);
                return;
            } else {
                setAudioFilePath(audioPath);
                if (this.callback != null) this.callback.onPostExecute(true);
            }
        }
    }

    /**
     * Returns the saved InboxFollowing set when one exists. Otherwise it returns a one-element set
     * holding the login organization, which is {0} when no login organization is stored either.
     */
    public static Set<Integer> getInboxOrganizationIDs() {
        return SettingsManager.exists(Setting.InboxFollowing) ?
                SettingsManager.getIntegerSet(Setting.InboxFollowing)
                : newHashSet(SettingsManager.getInteger(Setting.LoginOrganization, 0));
    }

    public static Set<Integer> getSelectedCalendarIDs(boolean cafeteria) {
        // Both variants share one setting key, with a suffix of "_CAFETERIA" or none. These are
        // the same keys that the CALENDAR and CAFETERIA cases of SelectOrgsSourcesTask write.
        return SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, cafeteria ? "_CAFETERIA" : "");
    }

    public static Set<Integer> getSelectedFeedIDs(int mashID) {
        // Mash IDs follow MashName: 1 is news, 2 is sports and 3 is super. Any other ID throws
        // IllegalArgumentException instead of returning an empty set.
        switch (mashID) {
            case 1:
                return SettingsManager.getIntegerSet(Setting.NewsSelected);
            case 2:
                return SettingsManager.getIntegerSet(Setting.SportsSelected);
            case 3:
                return SettingsManager.getIntegerSet(Setting.SuperSelected);
        }
        throw new IllegalArgumentException("Invalid Mash ID");
    }

    public static Set<Integer> getSelectedMediaSources() {
        return SettingsManager.getIntegerSet(Setting.MediaSourcesSelected);
    }

    public static Boolean isPublicInfoEnabled() {
        // Always false in the parent app, whatever the setting holds. Otherwise it is false unless
        // the setting is present and true.
        return !isParentApp() && SettingsManager.getBoolean(Setting.PublicInfoEnabled, false);
    }

    /**
     * The task is started before it is returned, and its callback is called from onPostExecute, so
     * the callback must not be null.
     */
    public static LoadOrgSourcesAsyncTask loadOrgSources(Integer orgID, EnumSet<SourceType> types, PLCallback<Void, Void> callback) {
        LoadOrgSourcesAsyncTask task = new LoadOrgSourcesAsyncTask(orgID, types, callback);
        executePooledAsyncTask(task);
        return task;
    }

    /**
     * Refreshes one organization's sources only when ORG_SOURCES is stale for it. All four kinds
     * run inside one DatabaseUtil block, and each JSON section present in the response goes
     * through the same steps: upsert each valid entry, collect its ID, set that kind's update
     * time, then delete the organization's rows whose IDs were not listed. A section missing from
     * the response leaves its table and update time untouched.
     */
    public static class LoadOrgSourcesAsyncTask extends AsyncTask<Void, Void, Void> {
        private Integer orgID;
        private PLCallback<Void, Void> callback;
        private EnumSet<SourceType> types;

        public LoadOrgSourcesAsyncTask(Integer orgID, EnumSet<SourceType> types, PLCallback<Void, Void> callback) {
            this.orgID = orgID;
            this.callback = callback;
            this.types = types;
        }

        /**
         * Deletes this organization's rows whose _id is not in identifiers. The mash filter takes
         * priority over nativeOnly, so both are never applied together. For example, with
         * identifiers [4, 7] and mash 1, every mash-1 row of the organization except 4 and 7 is
         * removed. An empty list adds no notIn clause, so every matching row of the organization
         * goes.
         */
        private <T> void deleteSources(Dao<T, Integer> dao, Organization organization, List<Integer> identifiers, Integer mashID, boolean nativeOnly) throws SQLException {
            DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
            Where<T, Integer> where = deleteBuilder.where().eq("organizationID", organization.getId());
            if (mashID != null) {
                where.and().eq("mashID", mashID);
            } else if (nativeOnly) {
                where.and().eq("type", "NATIVE");
            }
            if (!identifiers.isEmpty()) {
                where.and().notIn("_id", identifiers);
            }
            PreparedDelete<T> delete = deleteBuilder.prepare();
            // Logs the SQL and then the deleted row count at debug level; the delete itself runs
            // inside the logging call.
            PLLog.debug("[QUERY] " + delete.getStatement());
            PLLog.debug("[QUERY] Deleted " + dao.delete(delete) + " records.");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (PLUtil.isResourceStale(Resource.ORG_SOURCES, this.orgID)) {
                // Load sources
                JSONObject sources = Api.OrganizationSourcesGet(this.orgID, new VolleyFuture<JSONObject>()).getOrNull();
                // A failed fetch returns without setting the ORG_SOURCES time, so the resource
                // stays stale and the next call fetches again.
                if (sources == null) return null;
                DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock() {
                    @Override
                    public Object databaseTransaction(net.dorrilin.common.model.Data data) throws SQLException {
                        // One list is reused for all four sections and cleared before each, so
                        // every deleteSources call sees only the IDs from its own section.
                        List<Integer> ids = newArrayList();

                        Dao<Feed, Integer> feedDao = data.getFeeds();
                        Dao<MediaSource, Integer> mediaSourceDao = data.getMediaSources();
                        Dao<Cal, Integer> calDao = data.getCalendars();
                        Dao<CafeteriaMenu, Integer> cafeteriaMenuDao = data.getCafeteriaMenus();
                        Organization organization = data.getOrganizations().queryForId(LoadOrgSourcesAsyncTask.this.orgID);

                        JSONArray feedsJSON = sources.optJSONArray("feeds");
                        if (feedsJSON != null) {
                            ids.clear();
                            for (int i = 0; i < feedsJSON.length(); i++) {
                                JSONObject feedJSON = feedsJSON.optJSONObject(i);
                                if (feedJSON != null) {
                                    Feed feed = Feed.fromJSON(feedJSON, organization);
                                    if (feed != null) {
                                        feedDao.createOrUpdate(feed);
                                        ids.add(feed.getId());
                                    }
                                }
                            }

                            setUpdatedTime(Resource.FEEDS, LoadOrgSourcesAsyncTask.this.orgID, "news");
                            setUpdatedTime(Resource.FEEDS, LoadOrgSourcesAsyncTask.this.orgID, "sports");

                            // Both mash deletes use the combined ID list from the single feeds
                            // array, so a listed feed is kept whichever mash it belongs to.
                            deleteSources(feedDao, organization, ids, 1, false);
                            deleteSources(feedDao, organization, ids, 2, false);
                        }

                        JSONArray mediasJSON = sources.optJSONArray("media");
                        if (mediasJSON != null) {
                            ids.clear();
                            for (int i = 0; i < mediasJSON.length(); i++) {
                                JSONObject mediaJSON = mediasJSON.optJSONObject(i);
                                if (mediaJSON != null) {
                                    MediaSource mediaSource = MediaSource.fromJSON(mediaJSON, organization);
                                    if (mediaSource != null) {
                                        mediaSourceDao.createOrUpdate(mediaSource);
                                        ids.add(mediaSource.getId());
                                    }
                                }
                            }

                            PLUtil.setUpdatedTime(Resource.COMMUNITY_MEDIA_SOURCES, LoadOrgSourcesAsyncTask.this.orgID);

                            deleteSources(mediaSourceDao, organization, ids, null, false);
                        }

                        JSONArray calsJSON = sources.optJSONArray("calendars");
                        if (calsJSON != null) {
                            ids.clear();
                            for (int i = 0; i < calsJSON.length(); i++) {
                                JSONObject calJSON = calsJSON.optJSONObject(i);
                                // Only native calendars are synced. A missing calendarType reads
                                // as an empty string and is skipped.
                                if (calJSON != null && calJSON.optString("calendarType").toLowerCase().equals("native")) {
                                    int calID = calJSON.optInt("calendarID");
                                    Cal cal;
                                    // An existing calendar row is loaded and updated in place from
                                    // the JSON, and a new one is built from it. The nativeOnly
                                    // delete below leaves non-native calendar rows alone.
                                    if (calDao.idExists(calID)) {
                                        cal = calDao.queryForId(calID);
                                        cal.updateFromJSON(calJSON);
                                    } else {
                                        cal = Cal.fromJSON(calJSON, organization);
                                    }
                                    if (cal != null) {
                                        ids.add(cal.getId());
                                        cal.insertOrUpdate(calDao);
                                    }
                                }
                            }

                            setUpdatedTime(Resource.CALENDARS, LoadOrgSourcesAsyncTask.this.orgID, "native");

                            deleteSources(calDao, organization, ids, null, true);
                        }

                        JSONArray menusJSON = sources.optJSONArray("menus");
                        if (menusJSON != null) {
                            Set<Integer> defaultMenus = newHashSet();
                            Set<Integer> inboxOrgIds = getInboxOrganizationIDs();
                            // A first sync is one where no menu selection has ever been saved.
                            // Only then are menus from inbox-followed organizations collected as
                            // the default selection.
                            boolean firstSync = !SettingsManager.exists(Setting.CafeteriaMenusSelected);
                            ids.clear();
                            for (int i = 0; i < menusJSON.length(); i++) {
                                JSONObject menuJSON = menusJSON.optJSONObject(i);
                                if (menuJSON != null) {
                                    int menuID = menuJSON.optInt("id");
                                    CafeteriaMenu menu;
                                    if (cafeteriaMenuDao.idExists(menuID)) {
                                        menu = cafeteriaMenuDao.queryForId(menuID);
                                        menu.updateFromJson(menuJSON, organization);
                                    } else {
                                        menu = CafeteriaMenu.fromJSON(menuJSON, organization);
                                    }
                                    if (firstSync && inboxOrgIds.contains(menu.getOrganization().getId())) {
                                        defaultMenus.add(menu.getId());
                                    }
                                    cafeteriaMenuDao.createOrUpdate(menu);
                                    ids.add(menu.getId());
                                }
                            }

                            PLUtil.setUpdatedTime(Resource.CAFETERIA_MENUS, LoadOrgSourcesAsyncTask.this.orgID);

                            // The default set is written once, after every menu is stored. Once
                            // CafeteriaMenusSelected exists, later syncs never change the user's
                            // choice.
                            if (firstSync) {
                                SettingsManager.setIntegerSet(Setting.CafeteriaMenusSelected, defaultMenus);
                            }

                            deleteSources(cafeteriaMenuDao, organization, ids, null, false);
                        }

                        // Set last, so ORG_SOURCES counts as fresh only after every section in the
                        // response has been processed.
                        setUpdatedTime(Resource.ORG_SOURCES, LoadOrgSourcesAsyncTask.this.orgID);
                        return null;
                    }
                });
            }
            return null;
        }

        /**
         * Runs whether or not a refresh happened, so callers are notified even when the data was
         * already fresh or the fetch failed.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            callback.onPostExecute(aVoid);
        }
    }

    public static boolean sourceTypeIsEnabled(SourceType type) {
        // Types listed in ProtectedSourceTypes are enabled only while logged in; all other types
        // are always enabled.
        if (SettingsManager.getStringList(Setting.ProtectedSourceTypes).contains(type.name())) {
            return isLoggedIn();
        }
        return true;
    }

    public static String substringAfterLast(String s, String separator) {
        // String.split treats the separator as a regular expression and drops trailing empty
        // pieces, so ("a/b/c", "/") gives "c" and ("a,b,", ",") gives "b".
        List<String> list = newArrayList(s.split(separator));
        return list.get(list.size() - 1);
    }

    public static int dpToPixels(int dp) {
        Resources r = PLApplication.getContext().getResources();
        // At density 2.0, 10 dp gives 20 pixels; the result is truncated.
        return (int)(dp * r.getDisplayMetrics().density);
    }

    public static int CalculateNumberOfColumns(Context context, int columnWidthDP) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Converts the screen width to dp and divides it by the column width, truncating the
        // result. For example, 1080 px at density 2.625 is about 411 dp, and 411 / 120 gives 3
        // columns.
        return (int)((displayMetrics.widthPixels / displayMetrics.density) / columnWidthDP);
    }

    public static String getInitials(String name) {
        // Expects a non-empty name. It takes the first character, then the character after the
        // last space, so "Ann Lee" gives "AL". A trailing space, as in "Ann ", leaves only "A".
        String initials = "" + name.charAt(0);
        int space = name.lastIndexOf(" ") + 1;
        if (space < name.length()) initials += name.charAt(space);
        return initials;
    }

    public static void changeMenuTextColor1(Context context, Menu menu) {
        MenuItem mi;
        for (int i = 0; i < menu.size(); i++) {
            mi = menu.getItem(i);

            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());

            int end = spanString.length();
            // Colors the whole title, from 0 to its length, with org_splash_text_color, replacing
            // the item's plain title with the styled one.
            spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.org_splash_text_color)), 0, end, 0);
            mi.setTitle(spanString);
        }
    }
    public static void changeMenuIconColor(Context context, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if(drawable != null) {
                // mutate gives this drawable its own state, so the color filter does not tint
                // other drawables that share the same resource.
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(context, R.color.org_splash_text_color), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * These strings are the keys used with FEED_ENTRY_IDS in SelectOrgsSourcesTask and match the
     * "news" and "sports" suffixes set by LoadOrgSourcesAsyncTask. Unknown IDs give an empty
     * string.
     */
    public static String MashName(int mashID) {
        switch (mashID) {
            case 1:
                return "news";
            case 2:
                return "sports";
            case 3:
                return "super";
            default:
                return "";
        }
    }

    /**
     * For each source type in the map, saves the chosen IDs to that type's setting and sends a
     * broadcast restricted to this package so open screens can reload. Most cases also reset a
     * related update time through clearUpdatedTime. The callback is called in onPostExecute and
     * must not be null.
     */
    public static class SelectOrgsSourcesTask extends AsyncTask<Void, Void, Void> {
        private Map<SourceType, List<Integer>> sourceTypeListMap;
        private PLCallback<Void, Void> callback;

        public SelectOrgsSourcesTask(Map<SourceType, List<Integer>> sources, PLCallback<Void, Void> callback) {
            this.sourceTypeListMap = sources;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            for (SourceType type : this.sourceTypeListMap.keySet()) {
                Set<Integer> sourceIDs = newHashSet(sourceTypeListMap.get(type));

                switch (type) {
                    case NOTIFICATIONS:
                        PLUtil.clearUpdatedTime(Resource.INBOX);
                        Set<Integer> set = SettingsManager.getIntegerSet(Setting.InboxFollowing);
                        SettingsManager.setIntegerSet(Setting.InboxFollowing, sourceIDs);
                        // The old followed set minus the new one leaves the unfollowed
                        // organizations. With old {1, 2, 3} and new {2, 4}, alert triggers are
                        // turned off for {1, 3} and on for {2, 4}.
                        set.removeAll(sourceIDs);
                        // Each server call is skipped when its set is empty, and their responses
                        // are ignored through the no-op listener.
                        if (set.size() != 0) Api.AlertTriggersPutAnonymous(set, false, VolleyListener.stringNoop);
                        if (!sourceIDs.isEmpty()) Api.AlertTriggersPutAnonymous(sourceIDs, true, VolleyListener.stringNoop);

                        Intent inboxChanged = new Intent("BROADCAST_INBOX_CHANGED");
                        inboxChanged.setPackage(PLApplication.getContext().getPackageName());
                        PLApplication.getContext().sendBroadcast(inboxChanged);

                        break;
                    case FLYERS:
                        SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, sourceIDs);

                        Intent flyersChanged = new Intent("BROADCAST_FLYER_CHANGED");
                        flyersChanged.setPackage(PLApplication.getContext().getPackageName());
                        PLApplication.getContext().sendBroadcast(flyersChanged);

                        break;

                    case MARKETPLACE:
                        SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, sourceIDs);

                        Intent marketplaceChanged = new Intent("BROADCAST_MARKETPLACE_CHANGED");
                        marketplaceChanged.setPackage(PLApplication.getContext().getPackageName());
                        PLApplication.getContext().sendBroadcast(marketplaceChanged);

                        break;
                    case NEWS:
                        PLUtil.clearUpdatedTime(Resource.FEED_ENTRY_IDS, PLUtil.MashName(1));
                        SettingsManager.setIntegerSet(Setting.NewsSelected, sourceIDs);

                        Intent newsChanged = new Intent("BROADCAST_NEWS_CHANGED");
                        newsChanged.setPackage(PLApplication.getContext().getPackageName());
                        PLApplication.getContext().sendBroadcast(newsChanged);

                        break;
                    case SPORTS:
                        PLUtil.clearUpdatedTime(Resource.FEED_ENTRY_IDS, PLUtil.MashName(2));
                        SettingsManager.setIntegerSet(Setting.SportsSelected, sourceIDs);

                        Intent sportsChanged = new Intent("BROADCAST_SPORTS_CHANGED");
                        sportsChanged.setPackage(PLApplication.getContext().getPackageName());
                        PLApplication.getContext().sendBroadcast(sportsChanged);

                        break;
                    case CALENDAR:
                        PLUtil.clearUpdatedTime(Resource.CALENDAR_EVENTS);
                        // Uses the unsuffixed key that getSelectedCalendarIDs(false) reads.
                        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", sourceIDs);

                        Intent calendarChanged = new Intent("BROADCAST_CALENDAR_CHANGED");
                        calendarChanged.setPackage(PLApplication.getContext().getPackageName());
                        PLApplication.getContext().sendBroadcast(calendarChanged);

                        break;
                    case CAFETERIA:
                        PLUtil.clearUpdatedTime(Resource.CALENDAR_EVENTS, "CAFETERIA");
                        // Uses the "_CAFETERIA" key read by getSelectedCalendarIDs(true). It sends
                        // the same calendar broadcast as the CALENDAR case, so one receiver
                        // handles both.
                        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "_CAFETERIA", sourceIDs);

                        Intent cafeteriaChanged = new Intent("BROADCAST_CALENDAR_CHANGED");
                        cafeteriaChanged.setPackage(PLApplication.getContext().getPackageName());
                        PLApplication.getContext().sendBroadcast(cafeteriaChanged);

                        break;
                    case MEDIA:
                        PLUtil.clearUpdatedTime(Resource.COMMUNITY_MEDIA);
                        SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, sourceIDs);

                        Intent mediaChanged = new Intent("BROADCAST_MEDIA_CHANGED");
                        mediaChanged.setPackage(PLApplication.getContext().getPackageName());
                        PLApplication.getContext().sendBroadcast(mediaChanged);

                        break;
                    case MENUS:
                        // Selecting menus resets the menu-days update time, not the menu list that
                        // LoadOrgSourcesAsyncTask syncs.
                        PLUtil.clearUpdatedTime(Resource.CAFETERIA_MENU_DAYS);
                        SettingsManager.setIntegerSet(Setting.CafeteriaMenusSelected, sourceIDs);

                        Intent menusChanged = new Intent("BROADCAST_MENUS_CHANGED");
                        menusChanged.setPackage(PLApplication.getContext().getPackageName());
                        PLApplication.getContext().sendBroadcast(menusChanged);

                        break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            callback.onPostExecute(aVoid);
        }
    }
}
