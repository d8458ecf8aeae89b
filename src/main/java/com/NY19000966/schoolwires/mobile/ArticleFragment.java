/*
 * Data flows from the articleID argument read in onCreate to getArticle, which loads the entry
 * from the database once and keeps it in article. onCreateView fills the header, then either shows
 * the stored entry at once or starts LoadArticleTask. That task asks the server for the single
 * entry, stores it and hands it back on the main thread to showArticle. onDestroy cancels a
 * running task, and a finished task refreshes the activity's options menu, since getSharingIntent
 * returns null until the entry is stored.
 */
package com.NY19000966.schoolwires.mobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLNetworkImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One article of ArticleViewPager: who it is about (picture or initials) or the organization's
 * thumbnail, the date, title, image and HTML body of the feed entry "articleID". The entry is read
 * from the database; one not stored yet is fetched from the server first. getSharingIntent shares
 * its title and link.
 */
public class ArticleFragment extends Fragment {

    /**
     * Holds -1 when the argument is missing; lookups and fetches need a value above 0, so -1 or 0
     * loads nothing and leaves the loading view hidden.
     */
    private int articleID;
    private Article article;
    /**
     * Set only while a fetch runs; onPostExecute clears it and onDestroy cancels it if still set.
     */
    private LoadArticleTask loadTask;

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        articleID = requireArguments().getInt("articleID", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.article_fragment, container, false);

        Bundle args = requireArguments();
        String pictureUrl = args.getString("regardingPictureUrl");
        String initials = args.getString("regardingInitials");
        String orgThumbnailUrl = args.getString("orgThumbnailUrl");

        PLNetworkImageView sourceImage = rootView.findViewById(R.id.article_source_image);
        TextView initialsView = rootView.findViewById(R.id.article_initials);
        // The header shows the first non-empty of picture, initials and organization thumbnail;
        // with no picture but initials present, only the initials view is made visible.
        if (PLUtil.validateString(pictureUrl)) {
            sourceImage.setVisibility(View.VISIBLE);
            sourceImage.setImageUrl(pictureUrl);
        } else if (PLUtil.validateString(initials)) {
            initialsView.setVisibility(View.VISIBLE);
            initialsView.setText(initials);
        } else if (PLUtil.validateString(orgThumbnailUrl)) {
            sourceImage.setVisibility(View.VISIBLE);
            sourceImage.setImageUrl(orgThumbnailUrl);
        }

        // A stored entry is shown without any network request; only a missing one with a valid id
        // is fetched.
        if (getArticle() != null) {
            showArticle();
        } else if (articleID > 0) {
            rootView.findViewById(R.id.article_loading).setVisibility(View.VISIBLE);
            loadTask = PLUtil.executeSerialAsyncTask(new LoadArticleTask());
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            // The background work checks isCancelled after the request returns, so a fetch
            // cancelled here is never stored.
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * The intent that shares this article's title and link, or null while the article is not
     * stored.
     */
    public Intent getSharingIntent() {
        Article shown = getArticle();
        if (shown == null) {
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this article:\n");
        // A null link leaves just the title followed by two line breaks.
        intent.putExtra(Intent.EXTRA_TEXT, shown.getTitle() + "\n\n" + (shown.getLink() == null ? "" : shown.getLink()));
        return intent;
    }

    private Article getArticle() {
        // Only a found entry is kept, so a failed lookup is tried again on each call until the
        // entry is stored.
        if (article == null && articleID > 0) {
            article = DatabaseUtil.queryForId(Article.class, articleID);
        }
        return article;
    }

    private void showArticle() {
        // onPostExecute also calls this, so it returns without effect if the view was never
        // created or there is no entry.
        if (rootView == null || article == null) {
            return;
        }
        rootView.findViewById(R.id.article_loading).setVisibility(View.GONE);

        ((TextView) rootView.findViewById(R.id.article_title)).setText(article.getTitle());

        String summary = article.getSummary();
        String author = article.getAuthor();

        StringBuilder byline = new StringBuilder();
        // The separator is added only when a date precedes the author, so an author alone shows
        // without it.
        if (article.getPosted() != null) {
            byline.append(DateUtil.formatDateTime(article.getPosted(), "MMMM d, yyyy h:mm a", DateUtil.getLoginOrgTimezone()));
        }
        if (PLUtil.validateString(author)) {
            byline.append(byline.length() > 0 ? " · " : "").append(author);
        }
        ((TextView) rootView.findViewById(R.id.article_date)).setText(byline);

        // The full image is preferred and the thumbnail is the fallback; with neither, the image
        // view is hidden.
        String image = PLUtil.validateString(article.getImageURL()) ? article.getImageURL() : article.getThumbnailURL();
        PLNetworkImageView imageView = rootView.findViewById(R.id.article_image);
        if (PLUtil.validateString(image)) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageUrl(image);
        } else {
            imageView.setVisibility(View.GONE);
        }

        TextView body = rootView.findViewById(R.id.article_body);
        // The summary is rendered as HTML, and the movement method makes its links tappable.
        body.setText(PLUtil.validateString(summary) ? Html.fromHtml(summary, Html.FROM_HTML_MODE_COMPACT) : "");
        body.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Fetches the entry from the server and stores it, then shows it.
     */
    private class LoadArticleTask extends AsyncTask<Void, Void, Article> {

        @Override
        protected Article doInBackground(Void... params) {
            Map<String, Object> entries = new HashMap<>();
            // The modified time "0" keeps the server from leaving the entry out as unchanged.
            entries.put(String.valueOf(articleID), "0");
            // getOrNull blocks this background thread until the answer arrives and gives null on
            // failure.
            JSONArray json = Api.FeedEntriesGet(entries, new VolleyFuture<JSONArray>()).getOrNull();
            if (json == null || isCancelled()) {
                return null;
            }

            for (int i = 0; i < json.length(); i++) {
                final JSONObject entry = json.optJSONObject(i);
                // Only the entry whose feedEntryID matches is stored; any other entry in the
                // answer is skipped.
                if (entry == null || entry.optInt("feedEntryID") != articleID) {
                    continue;
                }
                // The feed lookup, building and storing run together inside
                // DatabaseUtil.executeBlock, whose return value becomes the task's result.
                return DatabaseUtil.executeBlock(data -> {
                    Feed feed = data.getFeeds().queryForId(entry.optInt("feedID"));
                    Article fetched = Article.fromJSON(entry, feed);
                    data.getArticles().createOrUpdate(fetched);
                    return fetched;
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Article result) {
            // Cleared so onDestroy does not cancel a task that has already finished.
            loadTask = null;
            if (result != null) {
                article = result;
                showArticle();
                if (getActivity() != null) {
                    // The activity rebuilds its menu because getSharingIntent can now return an
                    // intent instead of null.
                    getActivity().invalidateOptionsMenu();
                }
            } else if (rootView != null) {
                ((TextView) rootView.findViewById(R.id.article_loading)).setText(R.string.article_not_available);
            }
        }
    }
}
