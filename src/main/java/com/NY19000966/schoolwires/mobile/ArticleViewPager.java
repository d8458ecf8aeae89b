package com.NY19000966.schoolwires.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

public class ArticleViewPager extends PLActivity implements ViewPager.OnPageChangeListener {

    private ViewPager mPager;
    private MashPagerAdapter adapter;
    private List<Integer> mArticles;
    private MenuItem mCountDisplay;
    private ShareActionProvider sharingProvider;
    private int mashID;
    private String regardingInitials, regardingPictureUrl, orgThumbnailUrl;

    /**
     * The title depends only on the mash ID passed in the intent.
     * @return the title of the view for Analytics
     */
    @Override
    protected String getAnalyticsViewTitle() {
        switch (mashID) {
            case 1:
                return "Mash - News - Detail";
            case 2:
                return "Mash - Sports - Detail";
            case 3:
                return "Mash - Superintendent - Detail";
            default:
                return "Top Stories";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // default result is cancelled
        setResult(Activity.RESULT_CANCELED);

        Intent intent = getIntent();
        int articleID;

        mashID = intent.getIntExtra("mashID", -1);
        articleID = intent.getIntExtra("entryID", -1);

        if (intent.hasExtra("title"))
            setTitle(intent.getStringExtra("title"));

        // The layout and adapter are only set up when an entry ID is given; the other members stay
        // null, so the screen finishes before the menu callbacks could run against this state.
        if (articleID == -1) {
            // No article given: leave the result as cancelled and stop setting up
            finish();
            return;
        }

        regardingInitials = intent.getStringExtra("regardingInitials");
        regardingPictureUrl = intent.getStringExtra("regardingPictureUrl");
        orgThumbnailUrl = intent.getStringExtra("orgThumbnailUrl");

        setContentView(R.layout.article_pager);

        mPager = findViewById(R.id.article_pager);
        adapter = new MashPagerAdapter(getSupportFragmentManager());
        if (intent.hasExtra("topStories")) {
            mArticles = intent.getIntegerArrayListExtra("topStories");
        } else {
            String saveName = PLUtil.MashName(mashID);
            mArticles = SettingsManager.getIntegerList(
                    Setting.fromKey(saveName + "_entries"));
        }

        mPager.setAdapter(adapter);
        // If articleID is not in mArticles, indexOf returns -1; the pager clamps that to the first
        // page, but onPageSelected below receives -1 as the position.
        mPager.setCurrentItem(mArticles.indexOf(articleID));
        // The following is needed in case the item is the same as currently showing - otherwise title won't show
        onPageSelected(mArticles.indexOf(articleID));
        // The listener is registered after the manual onPageSelected call, so the first page is
        // handled exactly once.
        mPager.setOnPageChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // The "current of count" item is only added when there is more than one article; with one
        // article mCountDisplay stays null and onPageSelected skips it.
        if (mArticles.size() > 1) {
            SpannableString s = new SpannableString(
                    getString(R.string.current_of_count, mPager.getCurrentItem() + 1, mArticles.size()));
            s.setSpan(new ForegroundColorSpan(
                    ContextCompat.getColor(this, R.color.org_splash_text_color)), 0, s.length(), 0);
            mCountDisplay = menu.add(s);
            mCountDisplay.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            mCountDisplay.expandActionView();
            mCountDisplay.setTitle(s);
        }

        // set intent from current fragment
        Intent sharingIntent = adapter.getItem(mPager.getCurrentItem()).getSharingIntent();
        if (sharingIntent != null) {
            sharingProvider = new ShareActionProvider(this);
            sharingProvider.setShareIntent(sharingIntent);

            // The menu of an AppCompat activity takes the support action provider only.
            MenuItemCompat.setActionProvider(menu.add(0, R.id.menu_share, 0, "Share this article")
                    .setIcon(R.drawable.ic_menu_share), sharingProvider)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_share) {
            Intent sharingIntent = adapter.getItem(mPager.getCurrentItem()).getSharingIntent();
            if (sharingIntent != null)
                startActivity(Intent.createChooser(sharingIntent, "Share using..."));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // not used
    }

    @Override
    public void onPageSelected(int position) {
        if (sharingProvider != null) {
            // The share intent can be null for some articles while the provider was created from
            // an earlier page's intent.
            sharingProvider.setShareIntent(adapter.getItem(position).getSharingIntent());
            sharingProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    PLUtil.analyticsTrackEvent(ArticleViewPager.this, "Share Link");
                    // Returning false leaves the default handling, which still starts the chosen
                    // share target; this only records the event.
                    return false;
                }
            });
        }
        if (mCountDisplay != null) {
            if (mArticles.size() > 1) {
                SpannableString s = new SpannableString(
                        getString(R.string.current_of_count, position + 1, mArticles.size()));
                s.setSpan(new ForegroundColorSpan(
                        ContextCompat.getColor(this, R.color.org_splash_text_color)), 0, s.length(), 0);
                mCountDisplay.setTitle(s);
            } else {
                mCountDisplay.setTitle(""); // clear it
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // not used
    }

    /**
     * Position N maps to article ID mArticles[N], and fragments are cached by that ID, so repeated
     * getItem calls for one position return the same instance.
     */
    private class MashPagerAdapter extends FragmentStatePagerAdapter {

        // Cache of created article fragments
        // Keyed by article ID
        SparseArray<ArticleFragment> articles;

        public MashPagerAdapter(FragmentManager fm) {
            super(fm);
            articles = new SparseArray<>();
        }

        @Override
        public ArticleFragment getItem(int position) {
            // position in this case is the number order in mArticles
            // Need to first retrieve the articleID at this position, then
            //  look up the fragment
            int articleID = mArticles.get(position);

            ArticleFragment f = articles.get(articleID);

            // If not cached, create one
            if (f == null) {
                Bundle args = new Bundle();
                args.putInt("articleID", articleID);
                args.putString("regardingInitials", regardingInitials);
                args.putString("regardingPictureUrl", regardingPictureUrl);
                args.putString("orgThumbnailUrl", orgThumbnailUrl);
                f = (ArticleFragment) ArticleFragment.instantiate(
                        ArticleViewPager.this, ArticleFragment.class.getName(), args);

                // The cache is never cleared, so every article opened stays in memory for the life
                // of the adapter.
                articles.put(articleID, f);
            }
            return f;
        }

        @Override
        public int getCount() {
            return mArticles.size();
        }
    }
}
