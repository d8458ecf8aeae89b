/*
 * Shows one mash, chosen by the "mash" argument, as a paged grid of articles with advertisements
 * mixed in. Creating the view first requests ads, and either outcome calls loadFeedIDs.
 * loadFeedIDs either fetches a fresh ID list with FetchArticleIDs or keeps the saved one, and both
 * paths end in loadFeedEntries. That method starts FetchArticles, which builds or extends
 * MashAdapter with up to 20 articles read from the local database after it is updated from the
 * server. Binding the adapter's last row requests the next page. The fragment, its adapter and
 * both tasks share the loading and keepLoading flags, articleIDs and the two task fields.
 */
package com.NY19000966.schoolwires.mobile;

import static net.dorrilin.common.PLUtil.Resource.FEED_ENTRIES;
import static net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil.BitmapLoadedCallback;
import net.dorrilin.common.PLUtil.Callback;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.GridRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.widget.MashEntry;

import org.json.JSONArray;
import org.json.JSONObject;

public class MashFragment extends Fragment
{
  /**
   * How often ads are placed among articles; it is set to 0 when the ad request fails, and a value
   * of 0 makes insertAds add nothing.
   */
  private int adFrequency;
  private MashAdapter articleAdapter;
  /**
   * The ordered IDs of every article in this mash, read from the setting mashName + "_entries".
   * Each page is a slice of this list.
   */
  private List<Integer> articleIDs = new ArrayList<> ();
  private List<Advertisement> ads;
  private ViewGroup bottomLoadingBar;
  private FetchArticleIDs loadArticleIDs;
  private FetchArticles loadArticles;
  private GridRecyclerView gridView;
  /**
   * Item size used for bitmap loading, set in onCreate from half the screen width at a 4:3 ratio.
   */
  private int itemHeight;
  private int itemWidth;
  private int mashID;
  private String mashName;
  /**
   * Filled from the server response in FetchArticleIDs and used only in the empty-list message.
   */
  private String maxAge;
  private MenuItem refresh;
  private Set<String> imageLoadingSet = new HashSet<> ();
  private TextView emptyText;
  private ViewSwitcher viewSwitcher;
  /**
   * Cleared once a page comes back empty, after which binding the last row no longer requests more
   * pages.
   */
  private boolean keepLoading = true;
  /**
   * True while a task runs; it blocks new page requests from onBindViewHolder and drives the
   * refresh spinner.
   */
  private boolean loading = false;

  public void loadFeedEntries ()
  {
    // Reloaded from settings on each call, so it reflects whatever FetchArticleIDs saved, or the
    // earlier list if that fetch failed.
    articleIDs = SettingsManager.getIntegerList (Setting.fromKey (mashName + "_entries"));

    if (articleIDs.isEmpty ())
    {
      stopLoading ();
      // Child 0 of the switcher shows the empty text and child 1 the grid.
      viewSwitcher.setDisplayedChild (0);

      if (PLUtil.isNetworkOn ())
      {
        // Mash 3 is the superintendent mash
        if (mashID == 3)
        {
          emptyText.setText (getString (R.string.no_articles_at_this_time) + "\n\n" + getString (R.string.please_try_again_later));
        }
        else
        {
          emptyText.setText (getString (R.string.no_articles_from_selected_sources, maxAge));
        }
      }
      else
      {
        emptyText.setText (getString (R.string.no_network) + "\n\n" + getString (R.string.please_try_again_later));
      }
    }
    else
    {
      viewSwitcher.setDisplayedChild (1);

      if (loadArticles != null)
      {
        // Only one article page task runs at a time, and a new load replaces any unfinished one.
        loadArticles.cancel (true);
      }

      PLUtil.executeSerialAsyncTask (loadArticles = new FetchArticles (), new Void[0]);
    }
  }

  public void loadFeedIDs ()
  {
    // The view is not yet built before onCreateView, so there is nothing to update.
    if (viewSwitcher == null)
    {
      return;
    }

    if (loadArticles != null)
    {
      loadArticles.cancel (true);
    }

    if (loadArticleIDs != null)
    {
      loadArticleIDs.cancel (true);
    }

    // With no selected sources there is nothing to load, except that mash 3 shows the generic
    // message instead of asking for a source.
    Set<Integer> ids = SettingsManager.getIntegerSet (Setting.fromKey (mashName + "_selected"));

    if (ids.isEmpty ())
    {
      viewSwitcher.setDisplayedChild (0);

      if (mashID == 3)
      {
        emptyText.setText (getString (R.string.no_articles_at_this_time) + "\n\n" + getString (R.string.please_try_again_later));
      }
      else
      {
        emptyText.setText (getString (R.string.no_sources) + "\n\n" + getString (R.string.select_at_least_one_source));
      }

      stopLoading ();
      return;
    }

    // The saved ID list is reused when it is still fresh or when the device is offline. No server
    // call is made in that case.
    if (!PLUtil.isResourceStale (FEED_ENTRY_IDS, mashName) || !PLUtil.isNetworkOn ())
    {
      loadFeedEntries ();
      return;
    }

    // Dropping the adapter makes the next FetchArticles start at 0, because its start index is the
    // adapter's article count.
    if (articleAdapter != null)
    {
      gridView.setAdapter (null);
      gridView.postInvalidate ();
      articleAdapter = null;
    }

    viewSwitcher.setDisplayedChild (1);

    PLUtil.executeSerialAsyncTask (loadArticleIDs = new FetchArticleIDs (), new Void[0]);
  }

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);
    // Used only when the "mash" argument is absent, giving a mash from 0 to 2.
    int defaultMash = new Random ().nextInt (3);
    mashID = getArguments ().getInt ("mash", defaultMash);
    mashName = PLUtil.MashName (mashID);
    Point size = PLUtil.getScreenSize ();
    // For example, a 1080-pixel wide screen gives items 540 wide and (int)(540 × 0.75) = 405 high.
    itemWidth = size.x / 2;
    double ratio = 3d / 4d;
    itemHeight = (int)(itemWidth * ratio);
  }

  @Override
  public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
  {
    // The host can pass "refresh" false to hide the button. Without that, it is shown.
    boolean displayRefreshButton = getArguments ().getBoolean ("refresh", true);

    if (displayRefreshButton)
    {
      refresh = menu.add (Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh).setIcon (R.drawable.ic_menu_refresh);
      refresh.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
      updateRefreshMenuItem ();
      PLUtil.changeMenuTextColor (getContext (), menu);
    }
  }

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
  {
    viewSwitcher = (ViewSwitcher)inflater.inflate (R.layout.mash, parent, false);

    if (viewSwitcher != null)
    {
      viewSwitcher.setDisplayedChild (0);
      bottomLoadingBar = viewSwitcher.findViewById (R.id.loading_bar);
      bottomLoadingBar.setVisibility (View.VISIBLE);
      gridView = viewSwitcher.findViewById (R.id.mash);
      gridView.setOnItemSelectedListener (new OnArticleSelectedListener ());
      emptyText = viewSwitcher.findViewById (android.R.id.text1);

      // Ad impressions are cleared before a new set of ads is requested for this view.
      Api.clearAdImpressions ();

      Callback<List<Advertisement>> cb = new Callback<List<Advertisement>> ()
      {
        @Override
        public void onError (Exception error)
        {
          PLLog.error (getActivity (), "Error fetching ads", error);
          ads = null;
          adFrequency = 0;
          loadFeedIDs ();
        }

        @Override
        public void onSuccess (List<Advertisement> data)
        {
          ads = data;
          adFrequency = Advertisement.getFrequency (Advertisement.Location.NEWS);
          // Ads are shuffled once per load, so their order varies between views of the fragment.
          Collections.shuffle (ads);
          loadFeedIDs ();
        }
      };

      // Article loading waits for this request, since both callbacks call loadFeedIDs. The "news"
      // key matches the cancel in onDestroy.
      Advertisement.loadAdvertisementsFromServer (cb, Advertisement.Location.NEWS, "news");
    }

    return viewSwitcher;
  }

  public View getFragmentView ()
  {
    return viewSwitcher;
  }

  @Override
  public void onDestroy ()
  {
    // Cancels the ad callback and both tasks so that none of them touches views after the fragment
    // is destroyed.
    Advertisement.cancelLoadAdvertisementsCallback ("news");

    if (loadArticleIDs != null)
    {
      loadArticleIDs.cancel (true);
    }

    if (loadArticles != null)
    {
      loadArticles.cancel (true);
    }

    try
    {
      super.onDestroy ();
    }
    catch (NullPointerException e)
    {
        // A NullPointerException thrown by the superclass is printed and not rethrown.
        e.printStackTrace();
    }
  }

  @Override
  public boolean onOptionsItemSelected (MenuItem item)
  {
    if (item.getItemId () == R.id.ab_refresh)
    {
      // Clears the update times that loadFeedIDs and FetchArticles check with isResourceStale.
      // This forces a new ID fetch and a refresh of already stored articles on the first page.
      PLUtil.clearUpdatedTime (FEED_ENTRY_IDS, mashName);
      PLUtil.clearUpdatedTime (FEED_ENTRIES, "refreshExisting");
      loadFeedIDs ();

      return true;
    }

    return false;
  }

  @Override
  public void onStart ()
  {
    super.onStart ();
    String title;

    switch (mashID)
    {
      case 1:
        title = "Mash - News";
        break;
      case 2:
        title = "Mash - Sports";
        break;
      case 3:
        title = "Mash - Superintendent";
        break;
      default:
        // Mash IDs other than 1 to 3 are reported with an empty title.
        title = "";
    }

    PLUtil.analyticsSendView (title);
  }

  public void setRefreshMenuItem (MenuItem item)
  {
    // Lets a host that owns the menu supply the item, which then shows the current loading state
    // at once.
    refresh = item;
    updateRefreshMenuItem ();
  }

  private void startLoading ()
  {
    // Repeated calls while already loading change nothing.
    if (loading)
    {
      return;
    }

    loading = true;
    bottomLoadingBar.setVisibility (View.VISIBLE);
    updateRefreshMenuItem ();
  }

  private void stopLoading ()
  {
    loading = false;
    bottomLoadingBar.setVisibility (View.GONE);
    updateRefreshMenuItem ();
  }

  private void updateRefreshMenuItem ()
  {
    if (refresh != null)
    {
      if (loading)
      {
        // While loading, the menu item shows the given layout in place of its icon; setting the
        // action view to null brings the icon back.
        refresh.setActionView (R.layout.abs_refresh);
      }
      else
      {
        refresh.setActionView (null);
      }
    }
  }

  public boolean isArticleLoading ()
  {
    // Reports loading when either task exists and has not finished, so a fragment that never
    // started a task reports false.
    boolean isArticleLoading = true;

    if (loadArticles == null ||
        loadArticles.getStatus () == AsyncTask.Status.FINISHED)
    {
      if (loadArticleIDs == null ||
          loadArticleIDs.getStatus () == AsyncTask.Status.FINISHED)
      {
        isArticleLoading = false;
      }
    }

    return isArticleLoading;
  }

  public void stopNewsLoading ()
  {
    if (loadArticles != null &&
        loadArticles.getStatus () != AsyncTask.Status.FINISHED)
    {
      // cancel(false) lets a running doInBackground finish its work but suppresses its
      // onPostExecute.
      loadArticles.cancel (false);
    }

    if (loadArticleIDs != null &&
        loadArticleIDs.getStatus () != AsyncTask.Status.FINISHED)
    {
      loadArticleIDs.cancel (false);
    }

    // A cancelled task does not reach onPostExecute, which would end the loading state.
    stopLoading ();
  }

  private class OnArticleSelectedListener implements OnRecyclerViewItemSelectedListener
  {
    @Override
    public void onItemSelected (RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id)
    {
      // Each row is either an article or an ad; articles open the pager at their ID, ads open
      // their detail intent.
      Item item = articleAdapter.getItem (position);

      if (item.article != null)
      {
        Intent intent = new Intent (getActivity (), ArticleViewPager.class);
        intent.putExtra ("entryID", item.article.getId ());
        intent.putExtra ("mashID", mashID);
        intent.putExtra ("title", getActivity ().getTitle ().toString ());
        getActivity ().startActivity (intent);
      }
      else if (item.ad != null)
      {
        Intent intent = Advertisement.viewDetailIntent (getActivity (), item.ad);
        getActivity ().startActivity (intent);
      }
    }
  }

  private class MashAdapter extends RecyclerView.Adapter<MashAdapter.Tag>
  {
    /**
     * Each adapter has its own bitmap cache, so replacing the adapter in loadFeedIDs also drops
     * cached bitmaps.
     */
    private LruCache<String, Bitmap> cache = PLBitmapCache.buildCache ();
    private List<Item> items = new ArrayList<> ();

    public MashAdapter (List<Article> articles)
    {
      addAll (articles);
    }

    public void addAll (Collection<Article> articles)
    {
      for (Article e : articles)
      {
        items.add (new Item (e));
      }

      insertAds ();
    }

    /**
     * Counts only article rows; this count is the next page's start index in articleIDs, so ads
     * never shift the slice.
     */
    public int getFeedEntryCount ()
    {
      int count = 0;

      for (Item i : items)
      {
        if (i.article != null)
        {
          count++;
        }
      }

      return count;
    }

    public Item getItem (int position)
    {
      return items.get (position);
    }

    @Override
    public int getItemCount ()
    {
      return items.size ();
    }

    private void insertAds ()
    {
      if (adFrequency == 0 ||
          !PLUtil.validateCollection (ads))
      {
        return;
      }

      // Counting the ads already placed lets each call continue the same ad sequence instead of
      // starting over.
      int adCount = 0;

      for (Item i : items)
      {
        if (i.ad != null)
        {
          adCount++;
        }
      }

      int index = 0;

      // Ads are added at each generated index that falls inside the list, and the loop stops at
      // the first index at or past the end.
      while ((index = PLUtil.generateAdvertisementIndex (adCount, adFrequency, Advertisement.Location.NEWS)) < items.size ())
      {
        // Ads cycle through the list by modulo. For example, with 3 ads and adCount 4, ads.get(1)
        // is inserted and adCount becomes 5.
        items.add (index, new Item (ads.get (adCount++ % ads.size ())));
      }
    }

    @Override
    public void onBindViewHolder (MashAdapter.Tag holder, int position)
    {
      // Reaching the last row starts the next page, but only when nothing is loading, earlier
      // pages were not empty and articles (not ads) remain to be loaded.
      if (position == items.size () - 1 &&
          !loading &&
          keepLoading &&
          (articleAdapter == null || getFeedEntryCount () < articleIDs.size ()))
      {
        // The new page task replaces any unfinished one, which is cancelled first.
        if(loadArticles != null)
        {
          loadArticles.cancel(true);
        }

        loadArticles = new FetchArticles ();
        PLUtil.executeSerialAsyncTask (loadArticles, new Void[0]);
      }

      Item item = items.get (position);
      String title = "";
      String image = null;
      String thumbnail = null;
      String date = "";
      String iconType = "RSS";

      if (item.article != null)
      {
        title = item.article.getTitle ().replaceAll ("\n", " ");
        image = item.article.getImageURL ();
        thumbnail = item.article.getThumbnailURL ();

        try
        {
          // If the feed or organization is missing, the exception drops the source prefix and only
          // the age is shown.
          date = item.article.getFeed ().getOrganization ().getShortName () + " - " + PLUtil.calculateAge (item.article.getPosted ());
        }
        catch (Exception e)
        {
          date = PLUtil.calculateAge (item.article.getPosted ());
        }

        try
        {
          // Articles without a feed fall back to the RSS icon and are logged.
          iconType = item.article.getFeed().getType();
        }
        catch (NullPointerException e)
        {
          PLLog.error("FeedEntry has no feed. feedEntryID: " + item.article.getId() + ". feedentry: " + item.article);
          iconType = "RSS";
        }
      }
      else if (item.ad != null)
      {
        // An impression is recorded on every bind of an ad row, including when the row scrolls
        // back into view.
        Api.AdvertisementTrackEvent (Advertisement.Event.IMPRESSION, item.ad.getId ());
        title = item.ad.getTitle ();
        image = item.ad.getImageUrl ();
        thumbnail = item.ad.getThumbnailImageUrl ();
        date = getString (R.string.Sponsor);
        iconType = "AD";
      }

      holder.title.setText (title);
      holder.age.setText (date);

      int icon;

      switch (iconType)
      {
        case "FACEBOOK":
          icon = R.drawable.ic_facebook_small;
          break;
        case "TWITTER":
          icon = R.drawable.ic_twitter_small;
          break;
        case "SCHOOLWIRES":
          icon = R.drawable.ic_website_small;
          break;
        case "RSS":
          icon = R.drawable.ic_rss_small;
          break;
        case "YOUTUBE":
          icon = R.drawable.ic_youtube_small;
          break;
        case "AD":
        default:
          // Ads and unknown feed types get no icon, and the icon view is hidden.
          icon = 0;
      }

      if (icon != 0)
      {
        holder.type.setImageResource (icon);
        holder.type.setVisibility (View.VISIBLE);
      }
      else
      {
        holder.type.setVisibility (View.GONE);
      }

      // The gradient and colored background are reset on each bind, since holders are reused; they
      // change only once a bitmap arrives.
      holder.gradient.setBackgroundResource (0);

      // Articles get a background color chosen by their ID, while all ads use index 0.
      int colorIndex = item.article != null ? item.article.getId () : 0;
      holder.image.setBackgroundColor (PLUtil.getColor (MashEntry.backgroundColorForIndex (colorIndex)));

      // Decided from the full image URL before the thumbnail swap below, so an item with only a
      // thumbnail is shown without an image.
      boolean imageFound = PLUtil.validateString (image);

      // Prefer the thumbnail when one is available
      if (PLUtil.validateString (thumbnail))
      {
        image = thumbnail;
      }

      if (imageFound)
      {
        // Child 1 is shown until the bitmap callback switches back to child 0.
        holder.switcher.setDisplayedChild (1);

        // Kept on the holder so that a late callback for a recycled holder, since bound to another
        // URL or to no image, does not change the holder's current look.
        holder.url = image;
        PLBitmapLoader.getLoader (image, itemWidth, itemHeight).intoImageView (holder.image).withCache (cache).withActivity((PLActivity) getActivity()).load (new BitmapLoadedCallback ()
        {
          @Override
          public void bitmapLoaded (String imagePath, Bitmap image)
          {
            if (imagePath.equals (holder.url))
            {
              // Once the bitmap for this holder arrives, the title gradient and a white background
              // replace the placeholder color.
              holder.gradient.setBackgroundResource (R.drawable.mash_entry_title_background);
              holder.image.setBackgroundColor(PLUtil.getColor (android.R.color.white));
              holder.switcher.setDisplayedChild(0);
            }
          }
        });
      }
      else
      {
        holder.url = null;
        // A row with no image gets a transparent image and child 0 at once.
        holder.image.setImageResource (android.R.color.transparent);
        holder.switcher.setDisplayedChild (0);
      }
    }

    @Override
    public Tag onCreateViewHolder (ViewGroup parent, int type)
    {
      View view = LayoutInflater.from (parent.getContext ()).inflate (R.layout.mash_entry, parent, false);
      return new Tag (view);
    }

    class Tag extends RecyclerView.ViewHolder
    {
      ImageView image;
      TextView title;
      TextView age;
      ViewSwitcher switcher;
      ImageView type;
      View gradient;
      /**
       * URL of the image last requested for this holder, or null when it has no image.
       */
      String url;

      ProgressBar mProgressBar;

      public Tag (View view)
      {
        super (view);
        switcher = view.findViewById (R.id.me_switcher);
        image = view.findViewById (R.id.background);
        type = view.findViewById (R.id.me_type);
        title = view.findViewById (R.id.me_title);
        age = view.findViewById (R.id.me_age);
        gradient = view.findViewById (R.id.me_gradient);

        mProgressBar = view.findViewById(R.id.loading);
        // Tints the holder's progress indicator with the district primary color.
        mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(requireContext(), R.color.district_primary_color), PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Exactly one of article or ad is set, depending on the constructor used.
   */
  private class Item
  {
    public Article article;
    public Advertisement ad;

    public Item (Article article)
    {
      this.article = article;
    }

    public Item (Advertisement ad)
    {
      this.ad = ad;
    }
  }

  @SuppressLint ("StaticFieldLeak")
  private class FetchArticles extends AsyncTask<Void, Void, List<Article>>
  {
    @Override
    protected List<Article> doInBackground (Void... params)
    {
      // Example: with 45 IDs and 40 articles already shown, start is 40 and 40 + 20 > 45, so range
      // is 5 and the page is IDs 40 to 44.
      int start = articleAdapter == null ? 0 : articleAdapter.getFeedEntryCount ();
      int range = start + 20 > articleIDs.size () ? articleIDs.size () - start : 20;

      // A refresh happens only on the first page, and then every ID is checked against the server,
      // not just the page.
      boolean refresh = start == 0 && PLUtil.isResourceStale (FEED_ENTRIES, "refreshExisting");
      final List<Integer> nextEntries = PLUtil.newArrayList (refresh ? articleIDs : articleIDs.subList (start, start + range));
      SparseArray<Feed> cachedFeeds = new SparseArray<> ();

      return DatabaseUtil.executeTransactionBlock (new DatabaseUtil.DatabaseBlock<List<Article>> ()
      {
        @Override
        public List<Article> databaseTransaction (Data data) throws SQLException
        {
          Dao<Article, Integer> articles = data.getArticles ();
          Map<String, Object> params = new HashMap<> ();

          // Stored articles are loaded in one query and indexed by ID for the loop below.
          List<Article> entryList = articles.queryBuilder ().where ().in ("_id", nextEntries).query ();
          SparseArray<Article> entries = new SparseArray<> (entryList.size ());

          for (Article e : entryList)
          {
            entries.put (e.getId (), e);
          }

          for (int i = 0; i < nextEntries.size (); i++)
          {
            Integer id = nextEntries.get (i);

            Article article = entries.get (id);
            // Missing articles are sent with date "0" and stored ones with their modified time,
            // for the server to compare.
            String date = article == null ? "0" : DateUtil.formatDateTime (article.getModified (), "yyyy-MM-dd HH:mm:ss");

            // && binds tighter than ||, so stored articles are sent only during a refresh and
            // missing ones only within the first range positions.
            if (article != null && refresh || article == null && i < range)
            {
              params.put (String.valueOf (id), date);
            }
          }

          if (!params.isEmpty ())
          {
            try
            {
              // Blocks this background thread until the request completes.
              JSONArray json = Api.FeedEntriesGet (params, new VolleyFuture<JSONArray> ()).get ();

              for (int i = 0; i < json.length (); i++)
              {
                // Checked once per returned article, so a cancel stops the writes part way and the
                // task returns null.
                if (isCancelled())
                {
                  return null;
                }

                JSONObject o = json.optJSONObject (i);
                int feedID = o.optInt ("feedID");

                // Feeds are cached by ID for this task, so a feed shared by many articles is
                // queried once.
                Feed feed = cachedFeeds.get (feedID);

                if (feed == null)
                {
                  feed = data.getFeeds ().queryForId (feedID);
                  cachedFeeds.put (feedID, feed);
                }

                // Inserts new articles and overwrites stored ones with the server's version.
                articles.createOrUpdate (Article.fromJSON (o, feed));
              }
            }
            catch (InterruptedException ignored)
            {
              // The doInBackground method was canceled
            }
            catch (ExecutionException ignored)
            {
              // We failed to get articles from the API, fall back to local data
            }
          }

          if (refresh)
          {
            // The refresh time is recorded even when the API call failed and was caught above.
            PLUtil.setUpdatedTime (FEED_ENTRIES, "refreshExisting");
          }

          // The page is re-read from the database after any server writes, newest first. If the
          // API call failed, locally stored articles are still shown.
          // The page is the start of the copy: on a refresh start is 0 and the copy holds all IDs.
          return articles.queryBuilder ().orderBy ("postedDate", false).where ().in ("_id", nextEntries.subList (0, range)).query ();
        }
      });
    }

    @Override
    protected void onPostExecute (List<Article> articles)
    {
      // The loading state ends before the null check, so a null result still clears the spinner.
      stopLoading ();

      if (articles == null)
      {
        return;
      }

      if (articleAdapter == null)
      {
        articleAdapter = new MashAdapter (articles);
        gridView.setAdapter (articleAdapter);
      }
      else
      {
        articleAdapter.addAll (articles);
        articleAdapter.notifyDataSetChanged ();
      }

      // An empty page ends paging for the rest of the fragment's life.
      if (articles.size () == 0)
      {
        keepLoading = false;
      }
    }

    @Override
    protected void onPreExecute ()
    {
      startLoading ();
    }
  }

  @SuppressLint ("StaticFieldLeak")
  private class FetchArticleIDs extends AsyncTask<Void, Void, Void>
  {
    @Override
    protected Void doInBackground (Void... params)
    {
      try
      {
        // Blocks this background thread until the ID request completes.
        JSONObject jsonObject = Api.FeedEntryIDsGet (mashID, new VolleyFuture<JSONObject> ()).get ();

        JSONArray jsonArray = jsonObject.optJSONArray ("feedEntryIDs");
        maxAge = jsonObject.optString ("maxAge");
        List<Integer> ids = new ArrayList<> ();

        // If the response has no ID array, the saved list, its update time and the database are
        // left unchanged.
        if (jsonArray != null)
        {
          for (int i = 0; i < jsonArray.length (); i++)
          {
            ids.add (jsonArray.optInt (i));
          }

          SettingsManager.setIntegerList (Setting.fromKey (mashName + "_entries"), ids);
          PLUtil.setUpdatedTime (FEED_ENTRY_IDS, mashName);
          // Removes stored articles from this mash's feeds whose IDs are no longer in the server's
          // list. %1$s takes the mash ID and %2$s the joined IDs.
          String q = "DELETE FROM FeedEntry WHERE _id IN " +
              "(SELECT FeedEntry._id FROM FeedEntry JOIN Feed ON FeedEntry.feedID = Feed._id AND Feed.mashID = %1$s WHERE FeedEntry._id NOT IN (%2$s))";
          DatabaseUtil.executeRawQuery (String.format (q, mashID, PLUtil.join (ids)));
        }

        // articleIDs still holds the list loaded earlier, so for mash 1 a changed, non-empty list
        // sends the package-local broadcast.
        if (mashID == 1 && !ids.isEmpty () && !articleIDs.isEmpty () && !ids.equals (articleIDs))
        {
          Intent intent = new Intent ("BROADCAST_NEWS_CHANGED");
          intent.setPackage (PLApplication.getContext ().getPackageName ());
          PLApplication.getContext ().sendBroadcast (intent);
        }
      }
      catch (InterruptedException ignored)
      {
        // The doInBackground method was canceled
      }
      catch (ExecutionException ignored)
      {
        // We failed to get article ids from the API; but we'll default to what we have in the user's settings
      }

      return null;
    }

    @Override
    protected void onPostExecute (Void a)
    {
      // Runs on success or failure, and loadFeedEntries rereads whatever list is saved in
      // settings.
      loadFeedEntries ();
    }

    @Override
    protected void onPreExecute ()
    {
      startLoading ();
    }
  }
}
