/*
 * Robolectric tests that drive the news grid, the article pager and the sports screen against the
 * fake server's data. Each test first calls syncHome, which writes the home screen's feeds to the
 * database and marks the news ones as selected, before any screen is opened. openNews then starts
 * NewsMash for mash 1, and tiles lays the grid out and reads back the visible article titles.
 */
package com.NY19000966.schoolwires.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.Link;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.AppTest;
import testing.Main;

/** News and sports: the article grid, the article pager and the sports links. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AppTest {
    /** Stores the home screen's feeds, each followed, and its sports links, as the home sync does. */
    private JSONObject syncHome() throws Exception {
        JSONObject home = home();
        JSONArray feeds = home.getJSONArray("feeds");
        Set<Integer> news = new HashSet<>();
        for (int i = 0; i < feeds.length(); i++) {
            Feed feed = Feed.fromJSON(feeds.getJSONObject(i), null);
            DatabaseUtil.executeBlock(db -> db.getFeeds().createOrUpdate(feed));
            // Only feeds in mash 1 go into the selected set. Every feed is stored, but the rest
            // stay unselected.
            if (feed.getMashID() == 1) {
                news.add(feed.getId());
            }
        }
        SettingsManager.setIntegerSet(Setting.NewsSelected, news);
        return home;
    }

    /**
     * Returns the first text of each laid-out child, skipping any child that contains the Sponsor
     * string, so ad tiles are left out of the count.
     */
    private static List<String> tiles(RecyclerView grid) {
        // The very tall layout lets the RecyclerView attach a child for every bound position, not
        // only the few a phone-sized screen would hold.
        grid.layout(0, 0, 480, 40000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            List<String> texts = texts(grid.getChildAt(i));
            if (!texts.contains(grid.getContext().getString(R.string.Sponsor))) {
                titles.add(texts.get(0));
            }
        }
        return titles;
    }

    private NewsMash openNews() {
        // The mashID of 1 matches the feeds that syncHome selected.
        return start(NewsMash.class, button("News", "NEWS").putExtra("mashID", 1));
    }

    @Test
    public void newsShowsTheServersEntriesAndScrollingLoadsPagesUpToTheLast() throws Exception {
        // 22 entries: the first page of 20 with its ads holds more tiles than there are entries.
        for (int i = 0; i < 16; i++) {
            // Adds 16 entries to feed 11 with IDs 1150 to 1165, dated 30 to 45 days back. With the
            // server's 6 default entries that makes the 22 the test waits for.
            server.data().getAsJsonArray("feedEntries").add(JsonParser.parseString(String.format("{feedEntryID: %d, feedID: 11, "
                    + "title: 'Older story %d', dateTime: '%s'}", 1150 + i, i, LocalDate.now().minusDays(30 + i) + " 12:00:00")));
        }
        syncHome();
        RecyclerView grid = openNews().findViewById(R.id.mash);
        Main.idleUntil(() -> tiles(grid).size() == 22);
        // More children than entries shows that sponsor tiles are mixed in with the articles.
        assertTrue(grid.getChildCount() > 22);
        // "Older story 15" is dated furthest back, so finding it shows the grid reached the final
        // page.
        assertTrue(tiles(grid).containsAll(Arrays.asList("Board approves next year's calendar", "Older story 15")));
    }

    @Test
    public void anArticleOpensInThePagerAtTheTappedOneAndSwipingAndSharingFollowTheShownOne() throws Exception {
        syncHome();
        NewsMash news = openNews();
        RecyclerView grid = news.findViewById(R.id.mash);
        // The server's 6 default entries, with no extra ones added.
        Main.idleUntil(() -> tiles(grid).size() == 6);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains("RHS robotics team heads to state")) {
                // Clicks by adapter position, which is what the grid's click handling receives.
                click(grid, grid.getChildAdapterPosition(grid.getChildAt(i)));
            }
        }

        // The click only records the pager intent, so the test starts that activity itself from
        // the recorded intent.
        Intent intent = nextStarted();
        assertEquals(1201, intent.getIntExtra("entryID", -1));
        ArticleViewPager articles = start(ArticleViewPager.class, intent);
        ViewPager pager = articles.findViewById(R.id.article_pager);
        Main.idle();
        assertTrue(texts(shown(pager)).contains("RHS robotics team heads to state"));

        // Moves one page forward without animation. The counter then reads "3 of 6", so the tapped
        // article was second in the pager's order.
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        Main.idle();
        assertTrue(texts(shown(pager)).contains("Lincoln science fair winners"));
        assertTrue(texts(articles.getWindow().getDecorView()).contains("3 of 6"));

        shadowOf(articles).clickMenuItem(R.id.menu_share);
        // Sharing goes through a chooser, and the real send intent sits inside its EXTRA_INTENT.
        Intent shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a blank line, then the article's link.
        assertEquals("Lincoln science fair winners\n\nhttps://lincoln.riverside.example/news/1301", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePagerWithoutAnEntryFinishesInsteadOfShowingNothing() {
        // An entryID of -1 stands for no entry, and the activity should finish during create.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleViewPager.class).putExtra("mashID", 1).putExtra("entryID", -1);
        assertTrue(Robolectric.buildActivity(ArticleViewPager.class, intent).create().get().isFinishing());
    }

    @Test
    public void sportsOpensItsScoresLinkInTheBrowser() throws Exception {
        JSONObject score = syncHome().getJSONObject("defaultSportsScoreLink");
        // Stores the home screen's default scores link as a link row, then turns on the SportScore
        // setting so the menu offers it.
        DatabaseUtil.executeBlock(db -> db.getLinks().createOrUpdate(Link.fromJson(score, null)));
        SettingsManager.setBoolean(Setting.SportScore, true);
        Sports sports = start(Sports.class, button("Sports", "SPORTS").putExtra("mashID", 2));
        shadowOf(sports).clickMenuItem(R.id.sports_scores);

        Intent link = nextStarted();
        // The link is opened by CustomLink, which receives the same url as the stored link.
        assertEquals(CustomLink.class.getName(), link.getComponent().getClassName());
        assertEquals(score.getString("url"), link.getStringExtra("url"));
    }
}
