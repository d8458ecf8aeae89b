/*
 * Finds the selected feed id for the "type" extra in settings, fetches that feed's entries and
 * lists them with a title or an HTML-stripped summary, a formatted date and a thumbnail. Without a
 * type or a selected feed, the screen only shows social_media_no_feed and makes no request. Each
 * row keeps its entry JSON, which onItemSelected reads back to open the entry's link with
 * PLUtil.visitWebsite.
 */
package com.NY19000966.schoolwires.mobile;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.SimpleListAdapter;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.util.VolleyListener;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The social media screen (FACEBOOK, TWITTER and YOUTUBE buttons, by "type"): the posts of the
 * selected feed of that type (facebook_selected, twitter_selected, youtube_selected; the home sync
 * selects the district's default feed) from the server, newest first. A post opens its link.
 */
public class SocialMedia extends PLRecyclerViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String type = getIntent().getStringExtra("type");
        int feedID = 0;
        if (PLUtil.validateString(type)) {
            // The key is built from the type, e.g. "FACEBOOK" gives "facebook_selected".
            // Locale.ROOT keeps the lowercasing the same whatever the device's language.
            feedID = SettingsManager.getInteger(Setting.fromKey(type.toLowerCase(Locale.ROOT) + "_selected"), 0);
        }
        // Returning here leaves the screen with only the no-feed text and no loading indicator.
        if (feedID == 0) {
            setEmptyText(R.string.social_media_no_feed);
            return;
        }

        // The feed may not be stored locally; the title then stays unchanged.
        Feed feed = DatabaseUtil.queryForId(Feed.class, feedID);
        if (!PLUtil.validateString(getIntent().getStringExtra("title")) && feed != null) {
            setTitle(feed.getName());
        }

        showLoading(true);
        Api.FeedEntriesForFeedGet(feedID, new VolleyListener<JSONArray>() {
            @Override
            public void onResponse(JSONArray entries) {
                showLoading(false);
                // Set only after a successful response, so the no-posts text never shows alongside
                // the error.
                setEmptyText(R.string.social_media_no_posts);
                setAdapter(new SimpleListAdapter(rows(entries)));
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showLoading(false);
                showError(getString(R.string.unable_to_retrieve, getString(R.string.social_media_posts)));
            }
        });
    }

    private List<SimpleListAdapter.Row> rows(JSONArray entries) {
        List<SimpleListAdapter.Row> rows = new ArrayList<>();
        // A null array gives no rows; entries that are not objects are skipped.
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            // The title is preferred; a missing or empty title falls back to the summary with its
            // HTML stripped.
            String text = entry.optString("title", "");
            if (!PLUtil.validateString(text)) {
                text = PLUtil.stripHTMLFromString(entry.optString("summary", ""));
            }
            DateTime posted = DateUtil.parseDateTime(entry.optString("dateTime", null));
            // A null parse result leaves the row without a date line. Otherwise the pattern gives
            // an abbreviated month, the day, the year and 12-hour time with AM/PM.
            CharSequence date = posted != null ? DateUtil.formatDateTime(posted, "MMM d, yyyy h:mm a") : null;
            rows.add(SimpleListAdapter.Row.item(text, date, entry.optString("imgThumbnailUrl", null), 0, entry));
        }
        return rows;
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        JSONObject entry = (JSONObject) ((SimpleListAdapter) getAdapter()).getData(position);
        // Rows without a non-empty link do nothing when tapped.
        if (entry != null && PLUtil.validateString(entry.optString("link"))) {
            PLUtil.visitWebsite(entry.optString("link"), this);
        }
    }
}
