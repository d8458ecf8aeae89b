/*
 * Drives the activity stream screen and the home tab's stream under Robolectric against the test
 * server: tests open home, wait for its sync, reach the stream, then page, refresh, tap cards or
 * close the server, and compare the list with the server's data. A row's kind is the name of the
 * StreamItem.Type that its view type indexes, and entries drops advertisements, which land at
 * random places. shown scrolls to a row and lays out a fixed 480 by 800 window, so the row has a
 * view holder; row and card search by predicate and page on when they reach the end. The private
 * fields doneLoading and loadStreamTask are read by reflection to tell when loading ends.
 */
package com.NY19000966.schoolwires.mobile.bottombar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.NY19000966.schoolwires.mobile.ArticleViewPager;
import com.NY19000966.schoolwires.mobile.CommunityStream;
import com.NY19000966.schoolwires.mobile.PLUtil;
import com.NY19000966.schoolwires.mobile.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.IntPredicate;

import net.dorrilin.audioplayer.WaveformSeekBar;
import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.model.StreamItem;
import net.dorrilin.rewrite.ui.HomeFragment;
import net.dorrilin.rewrite.ui.StreamFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import testing.AppTest;
import testing.Main;

/** Issue 6: the activity stream, opened from the More tab's STREAM entry after the home sync. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest extends AppTest {
    /**
     * Waits for a feed entry, the kind every plain stream test needs first.
     */
    private RecyclerView openStream() throws Exception {
        return openStream("FEED_ENTRY");
    }

    /** Opens home from the district choice, waits for its sync, then opens the stream as the STREAM button does, until it lists the type. */
    private RecyclerView openStream(String type) throws Exception {
        openHome();
        BottomBarActivityTest.synced();
        // The stream list lives in the activity CommunityStream starts next, so the test starts
        // that intent itself.
        start(CommunityStream.class, button("Stream", "STREAM"));
        RecyclerView list = start(StreamActivity.class, nextStarted()).findViewById(android.R.id.list);
        // The adapter may still be missing at first, so it is checked before types reads it.
        Main.idleUntil(() -> list.getAdapter() != null && types(list).contains(type));
        return list;
    }

    private static List<String> types(RecyclerView list) {
        List<String> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A view type is an ordinal of StreamItem.Type, so view type 0 names the first
            // constant; a type past the end throws.
            types.add(StreamItem.Type.values()[list.getAdapter().getItemViewType(i)].name());
        }
        return types;
    }

    /** Scrolls to the last row, which asks for the next page, and waits for more rows; the stream's items (not ads) then. */
    private static List<String> pageOn(RecyclerView list) throws Exception {
        // The count is taken before scrolling, so the wait below needs strictly more rows than
        // before.
        int count = list.getAdapter().getItemCount();
        shown(list, count - 1);
        Main.idleUntil(() -> list.getAdapter().getItemCount() > count);
        return entries(list);
    }

    /** Pages on until the server's empty last page ends the paging; the stream's items (not ads) then. */
    private static List<String> pageToEnd(RecyclerView list) throws Exception {
        // doneLoading is private; getDeclaredField and setAccessible let the loop read it.
        Field done = StreamFragment.class.getDeclaredField("doneLoading");
        done.setAccessible(true);
        Fragment stream = FragmentManager.findFragment(list);
        while (!done.getBoolean(stream)) {
            int count = list.getAdapter().getItemCount();
            shown(list, count - 1);
            // Each pass ends on more rows or on the flag; an empty last page adds nothing but sets
            // the flag, which ends the loop.
            Main.idleUntil(() -> list.getAdapter().getItemCount() > count || done.getBoolean(stream));
        }
        return entries(list);
    }

    /** The stream's items without the ads, which fall at random places. */
    private static List<String> entries(RecyclerView list) {
        List<String> items = types(list);
        // removeAll with a singleton drops every ADVERTISEMENT entry, not just the first.
        items.removeAll(Collections.singleton("ADVERTISEMENT"));
        return items;
    }

    @Test
    public void theStreamListsTheServersFirstPageAndPagesOnAtTheEnd() throws Exception {
        RecyclerView list = openStream();
        List<String> first = types(list);
        assertTrue(first.contains("FEED_ENTRY") && first.contains("CALENDAR_EVENT") && first.contains("ORG_STATUS"));
        pageOn(list);
    }

    @Test
    public void pullToRefreshReloadsFromTheStartAndPagingGoesOnAfterIt() throws Exception {
        RecyclerView list = openStream();
        // The first page is kept before paging, so after the refresh the list must show exactly
        // that page again.
        List<String> first = entries(list);
        List<String> all = pageToEnd(list);
        SwipeRefreshLayout swipe = pullToRefresh(list.getRootView().findViewById(R.id.swipeRefresh));
        Main.idleUntil(() -> !swipe.isRefreshing());
        assertEquals(first, entries(list));
        // Paging to the end after the refresh must reproduce the whole list seen before it.
        assertEquals(all, pageToEnd(list));
    }

    @Test
    public void aSyncAfterSomePagesReloadsTheFirstPage() throws Exception {
        RecyclerView list = openStream();
        List<String> first = entries(list);
        pageOn(list);
        Field task = StreamFragment.class.getDeclaredField("loadStreamTask");
        task.setAccessible(true);
        Fragment stream = FragmentManager.findFragment(list);
        // The task that did the paging is kept, so the wait below can tell a new load from it by
        // identity.
        Object paged = task.get(stream);
        // As the home sync sends it, without "pullToRefresh".
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("BROADCAST_ACTIVITY_STREAM_SYNC").setPackage(app.getPackageName()));
        // Waits for a different task object that has finished; the old, finished task would pass a
        // status check alone.
        Main.idleUntil(() -> task.get(stream) != paged && ((AsyncTask<?, ?, ?>) task.get(stream)).getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(first, entries(list));
    }

    @Test
    public void aPullToRefreshThatCannotReachTheServerKeepsTheStoredStream() throws Exception {
        RecyclerView list = openStream();
        // The server is closed before the pull, so the refresh fails, and the stored feed entries
        // must stay.
        server.close();
        SwipeRefreshLayout swipe = pullToRefresh(list.getRootView().findViewById(R.id.swipeRefresh));
        Main.idleUntil(() -> !swipe.isRefreshing());
        assertTrue(types(list).contains("FEED_ENTRY"));
    }

    @Test
    public void aCardTapOpensItsArticleAndItsShareButtonShares() throws Exception {
        RecyclerView list = openStream();
        int entry = types(list).indexOf("FEED_ENTRY");
        View card = shown(list, entry);
        String title = ((TextView) card.findViewById(R.id.stream_post_title)).getText().toString();
        card.findViewById(R.id.stream_post_title).performClick();
        Intent article = nextStarted();
        assertEquals(ArticleViewPager.class.getName(), article.getComponent().getClassName());
        // A default of -1 matches no entry, so a missing entryID fails the lookup below.
        int entryID = article.getIntExtra("entryID", -1);
        assertEquals(title, server.data().getAsJsonArray("feedEntries").asList().stream()
                .filter(e -> e.getAsJsonObject().get("feedEntryID").getAsInt() == entryID)
                .findFirst().get().getAsJsonObject().get("title").getAsString());

        card.findViewById(R.id.social_share_button).performClick();
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
    }

    @Test
    public void aFeedCardWithoutASummaryShowsTheSummaryOfTheEntryItIsBoundToNext() throws Exception {
        // Empties the first feed entry's summary before the stream loads it.
        server.data().getAsJsonArray("feedEntries").get(0).getAsJsonObject().addProperty("summary", "");
        assertBoundAgainShowsTheSummary(openStream());
    }

    /** The card of the entry whose summary the test emptied, bound to an entry with a summary and a title, shows that summary. */
    @SuppressWarnings("unchecked")
    private static void assertBoundAgainShowsTheSummary(RecyclerView list) throws Exception {
        // full is the position of the card showing the kindergarten text; card is the holder
        // showing the board text, the entry whose summary was emptied.
        int full = list.getChildAdapterPosition(row(list, i -> texts(shown(list, i)).contains("Kindergarten registration is open")));
        RecyclerView.ViewHolder card = list.getChildViewHolder(row(list, i -> texts(shown(list, i)).contains("Board approves next year's calendar")));
        // The card scrolled out of view and reused for the other entry, as the list recycles it.
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(card, full);
        TextView body = card.itemView.findViewById(R.id.stream_post_text);
        assertEquals(View.VISIBLE, body.getVisibility());
        assertEquals("Register online or at any elementary office.", body.getText().toString());
    }

    @Test
    public void anAdComesInEachRunOfAdFrequencyItemsAndItsVisitButtonCountsTheTap() throws Exception {
        RecyclerView list = openStream();
        List<String> types = types(list);
        // With a frequency of 5, the runs are items 0 to 5, 6 to 11 and so on, each of six items
        // holding one ad; a short run at the end is not checked.
        int frequency = server.data().getAsJsonObject("advertisementFrequencies").get("stream").getAsInt();
        for (int run = 0; run + frequency + 1 <= types.size(); run += frequency + 1) {
            assertEquals(1, Collections.frequency(types.subList(run, run + frequency + 1), "ADVERTISEMENT"));
        }

        int ad = types.indexOf("ADVERTISEMENT");
        // The visit button opens CustomLink with the ad's link as its url extra.
        shown(list, ad).findViewById(R.id.stream_ad_visit_button).performClick();
        Intent visit = nextStarted();
        assertEquals(CustomLink.class.getName(), visit.getComponent().getClassName());
        // The server must count one tap on the ad whose link equals that url.
        Main.idleUntil(() -> server.data().getAsJsonArray("advertisements").asList().stream()
                .anyMatch(a -> a.getAsJsonObject().get("taps").getAsInt() == 1
                        && a.getAsJsonObject().get("link").getAsString().equals(visit.getStringExtra("url"))));
    }

    /** The row at the position, scrolled into view; measured too, as a layout of the same size is not done again. */
    private static View shown(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // A row that is still not laid out has no holder, and this line throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first message card whose view of that id shows, scrolled into view. */
    private static View card(RecyclerView list, int id) throws Exception {
        // The type is checked first, so shown scrolls only to message rows; a message row without
        // the view throws.
        return row(list, i -> types(list).get(i).equals("INBOX_MESSAGE") && shown(list, i).findViewById(id).getVisibility() == View.VISIBLE);
    }

    /** The first row at whose position the test holds, scrolled into view; pages on, and looks again from the top, as needed. */
    private static View row(RecyclerView list, IntPredicate wanted) throws Exception {
        // The loop has no bound: on reaching the last row it pages on and starts again from
        // position 0 until a row passes.
        for (int i = 0; ; i++) {
            if (i == list.getAdapter().getItemCount()) {
                pageOn(list);
                i = 0;
            }
            if (wanted.test(i)) {
                return shown(list, i);
            }
        }
    }

    /** Taps the first audio card's play button in the stream and waits for its player (left in player[0]) to play; returns the card. */
    private static View playAudio(RecyclerView list, MediaPlayer[] player) throws Exception {
        // The create listener catches the player the app makes, which the test cannot reach
        // otherwise.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        // The host decodes nothing: a player's length is that of the WAV downloaded (8000 one-byte samples a second after its 44-byte header).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) (new File(PLUtil.getAudioFilePath()).length() - 44) / 8, 0));
        View card = card(list, R.id.stream_message_audio_row);
        card.findViewById(R.id.message_audio_play).performClick();
        // Waits until the shadow reports real playing, not just a created player.
        Main.idleUntil(() -> player[0] != null && shadowOf(player[0]).isReallyPlaying());
        return card;
    }

    @Test
    public void anAudioCardsPlayButtonPlaysTheMessagesAudioFromTheServer() throws Exception {
        districtChosen();
        signIn();
        MediaPlayer[] player = new MediaPlayer[1];
        View card = playAudio(openStream("INBOX_MESSAGE"), player);

        String subject = ((TextView) card.findViewById(R.id.stream_message_subject)).getText().toString();
        double seconds = server.data().getAsJsonArray("inboxMessages").asList().stream()
                .filter(m -> m.getAsJsonObject().get("subject").getAsString().equals(subject))
                .findFirst().get().getAsJsonObject().get("audioLength").getAsDouble();
        Field max = WaveformSeekBar.class.getDeclaredField("maxProgress");
        max.setAccessible(true);
        // The seek bar's maximum is the server's audioLength in milliseconds; 2.5 seconds gives
        // 2500, with no tolerance.
        assertEquals(seconds * 1000, max.getFloat(card.findViewById(R.id.waveformSeekBar)), 0);
        // Played to its end, which ends the seek bar's updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000) + 100));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
    }

    @Test
    public void leavingTheStreamWhileAudioPlaysEndsTheSeekBarUpdates() throws Exception {
        districtChosen();
        signIn();
        RecyclerView list = openStream("INBOX_MESSAGE");
        playAudio(list, new MediaPlayer[1]);
        leave(FragmentManager.findFragment(list).requireActivity());
        // The seek bar's update thread wakes every 50 ms while the audio plays.
        Thread.sleep(500);
        // startsWith also covers StreamFragment's inner and anonymous classes; no live thread may
        // still run in any of them.
        assertTrue(Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(StreamFragment.class.getName()))));
    }

    @Test
    public void anAttachmentTapDownloadsTheFileAndOpensIt() throws Exception {
        districtChosen();
        signIn();
        // On a device the Download folder is in the external storage, where FileProvider looks; the host puts them apart.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        RecyclerView attachments = card(openStream("INBOX_MESSAGE"), R.id.stream_message_attachments).findViewById(R.id.stream_message_attachments);
        // Position 1 is the second attachment row, whose file the end reads back.
        click(attachments, 1);
        Context app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // The download is queued in the background, so the test waits for exactly one request.
        Main.idleUntil(() -> downloads.getRequestCount() == 1);

        // The host's download manager keeps the request; the test fetches it as the platform's would.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        File file = new File(request.getDestination().getPath());
        // The destination's folders may not exist on the host, so they are made before the copy.
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath());
        }
        // Announces the completion the platform would send once the file is in place, which makes
        // the app start the view intent checked below.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The file is read through the content resolver from the intent's URI, as a viewer app
        // would read it.
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertEquals("Room 114, east wing", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void theHomeTabListsTheSyncedSourcesStreamAndPagesOnAtTheEnd() throws Exception {
        // On a first start the home tab's stream waits for the sync to choose its sources.
        RecyclerView list = openHome().findViewById(android.R.id.list);
        // The home tab has no STREAM step; its own list fills once the sync has chosen the
        // sources.
        Main.idleUntil(() -> types(list).contains("FEED_ENTRY"));
        pageOn(list);
    }

    @Test
    public void theHomeTabsFeedCardWithoutASummaryShowsTheSummaryOfTheEntryItIsBoundToNext() throws Exception {
        // Empties the first feed entry's summary before home loads, as the stream test does.
        server.data().getAsJsonArray("feedEntries").get(0).getAsJsonObject().addProperty("summary", "");
        RecyclerView list = openHome().findViewById(android.R.id.list);
        Main.idleUntil(() -> types(list).contains("FEED_ENTRY"));
        assertBoundAgainShowsTheSummary(list);
    }

    @Test
    public void theHomeTabKeepsItsStreamWhenAReloadCannotReachTheServer() throws Exception {
        RecyclerView list = openHome().findViewById(android.R.id.list);
        Main.idleUntil(() -> types(list).contains("FEED_ENTRY"));
        Field task = HomeFragment.class.getDeclaredField("loadStreamTask");
        task.setAccessible(true);
        Fragment home = FragmentManager.findFragment(list);
        // The finished load is kept, so the wait below can tell the reload from it by identity.
        Object loaded = task.get(home);
        // Closing the server makes the broadcast's reload fail; the feed entries must stay shown.
        server.close();
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("BROADCAST_ACTIVITY_STREAM_SYNC").setPackage(app.getPackageName()));
        Main.idleUntil(() -> task.get(home) != loaded && ((AsyncTask<?, ?, ?>) task.get(home)).getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(types(list).contains("FEED_ENTRY"));
    }

    @Test
    public void theHomeTabsTopStoryTapOpensThatStory() throws Exception {
        BottomBarActivity home = openHome();
        // The slider's ViewPager sits inside the imageSlider view, found by its class.
        ViewPager slider = find(home.findViewById(R.id.imageSlider), ViewPager.class);
        Main.idleUntil(() -> slider.getAdapter().getCount() > 0 && shown(slider) != null);
        int story = slider.getCurrentItem();
        shown(slider).findViewById(R.id.image_slider_view).performClick();

        Intent article = nextStarted();
        assertEquals(ArticleViewPager.class.getName(), article.getComponent().getClassName());
        JSONArray stories = home().getJSONArray("latestNewsFeedEntries");
        // The article opens at the tapped story's feedEntryID and gets the whole list of top
        // stories.
        assertEquals(stories.getJSONObject(story).getInt("feedEntryID"), article.getIntExtra("entryID", -1));
        assertEquals(stories.length(), article.getIntegerArrayListExtra("topStories").size());
        // The tap came while the home sync ran; it ends here, not in a later test.
        BottomBarActivityTest.synced();
    }

    @Test
    public void theStatusesStayShownAfterTheSecondPage() throws Exception {
        RecyclerView list = openStream("ORG_STATUS");
        // Paging must neither repeat nor drop statuses, so their count stays the same.
        long statuses = Collections.frequency(types(list), "ORG_STATUS");
        pageOn(list);
        assertEquals(statuses, Collections.frequency(types(list), "ORG_STATUS"));
    }

    @Test
    public void theHomeTabsMarketplaceCardWithoutAnImageHidesIt() throws Exception {
        // Removes the first marketplace item's imageUrl before home loads.
        server.data().getAsJsonArray("marketplaceItems").get(0).getAsJsonObject().remove("imageUrl");
        RecyclerView list = openHome().findViewById(android.R.id.list);
        Main.idleUntil(() -> types(list).contains("FEED_ENTRY"));
        // Marketplace cards may come on a later page, so the test pages on until one appears.
        while (!types(list).contains("MARKETPLACE")) {
            pageOn(list);
        }
        View card = shown(list, types(list).indexOf("MARKETPLACE"));
        assertTrue(texts(card).contains("Summer camp at the Y"));
        assertEquals(View.GONE, card.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void anAssignmentAlertOpensTheAssignmentUnderItsName() throws Exception {
        districtChosen();
        signIn();
        RecyclerView list = openStream("ACADEMIC_ALERT");
        // toString joins the row's texts, so contains matches a part of them, such as the
        // assignment name inside a longer text.
        row(list, i -> texts(shown(list, i)).toString().contains("Lab report: photosynthesis"))
                .findViewById(R.id.stream_alert_title).performClick();
        AccountAssignment assignment = start(AccountAssignment.class, nextStarted());
        // The assignment screen takes the assignment's name as its title.
        assertEquals("Lab report: photosynthesis", assignment.getTitle());
    }
}
