/*
 * Cycles a ViewFlipper of top-story items, plus an optional advertisement item, every flipInterval
 * milliseconds. Stories sit at flipper indices 0 to n-1 in step with itemViews, and one ad view,
 * made on first use, sits after them. A Handler message loop drives each flip while the view is
 * visible, started and the user present. On each flip, tick decides from counters kept in
 * SettingsManager whether the next ad or the next story is shown. Screen-off and user-present
 * broadcasts pause and resume the loop, and each item's image is loaded through Picasso once the
 * item has a size.
 */
package net.dorrilin.common.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.CropTransformation;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Advertisement;

public class Marquee extends RelativeLayout {

    /**
     * The only message the handler acts on; removeMessages(FLIP_MSG) cancels the pending flip.
     */
    private static final int FLIP_MSG = 1;

    public interface Delegate {
        public void marqueeClicked(Marquee marquee);
    }

    private ViewFlipper viewFlipper;

    private Delegate delegate;

    /**
     * One view reused for every ad, created by the first showAd and kept as the last flipper
     * child.
     */
    private View adView;
    /**
     * Zero turns ads off in tick; otherwise it is the number of ticks in one ad page for tick's
     * counters.
     */
    private int adFrequency = 0;
    /**
     * Index of the next ad to show, cycled modulo ads.size().
     */
    private int adIndex = 0;
    /**
     * Non-null only while an ad is on screen; showNextStory clears it.
     */
    private Advertisement currentAd = null;
    private List<Advertisement> ads = null;

    /**
     * Milliseconds between flips, and also the wait before the first flip after starting.
     */
    private int flipInterval = 5000;
    private List<View> itemViews = new ArrayList<View>();
    private boolean mRunning = false;
    private boolean mStarted = false;
    private boolean mVisible;
    private MarqueeHandler mHandler;
    /**
     * Cleared by the screen-off broadcast and set again only by user-present, not by screen-on.
     */
    private boolean mUserPresent = true;

    public void addItem(View view) {
        itemViews.add(view);
        // Inserting at size - 1 instead of appending keeps the ad view last. Example: with two
        // stories and the ad view, a third story goes in at index 2 and the ad moves to 3.
        getViewFlipper().addView(view, itemViews.size() - 1);
    }

    public View createMarqueeItem() {
        // Also stored as mRootView, the last created item (getRootView still gives the view
        // hierarchy root).
        mRootView = LayoutInflater
                .from(getContext())
                .inflate(R.layout.rewrite_new_slider_view_item, getViewFlipper(), false);

        // The view is returned without being attached; callers add it through addItem or showAd.
        if (mRootView != null) {
            fillViewHolder(mRootView);
        }

        return mRootView;
    }

    private View mRootView;

    @Override
    public View getRootView() {
        return super.getRootView();
    }

    /**
     * Every view later passed to populateMarqueeItem or updateMarqueeImage must have gone through
     * here, as both read this tag and cast it; the layout must hold all six ids looked up below.
     */
    public MarqueeItemViewHolder fillViewHolder(View view) {
        MarqueeItemViewHolder holder = new MarqueeItemViewHolder();

        holder.toggle = view.findViewById(R.id.toggle);
        holder.background = view.findViewById(R.id.image);
        holder.title = view.findViewById(R.id.article_title);
        holder.description = view.findViewById(R.id.article_desc);

        holder.sliderOverlay = view.findViewById(R.id.slider_overlay);
        holder.topStoriesGradient = view.findViewById(R.id.top_stories_gradient);
        holder.topStoriesGradient.setBackgroundColor(ContextCompat
                .getColor(getContext(), R.color.district_primary_color));
        setGradientColor(holder.sliderOverlay);

        view.setTag(holder);

        return holder;
    }

    public void setGradientColor(View view) {
        int[] colors = {ContextCompat.getColor(getContext(), R.color.district_primary_color), Color.parseColor("#00000000")};

        // BOTTOM_TOP puts the first colour, the district primary colour, at the bottom and fades
        // to fully transparent at the top.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        gd.setCornerRadius(0f);
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        view.setBackground(gd);
    }

    public Marquee(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A click anywhere on the view goes to the delegate, if one is set.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null) {
                    delegate.marqueeClicked(Marquee.this);
                }
            }
        });
    }

    public ViewFlipper getViewFlipper() {
        // Looked up lazily and cached, because children inflated from XML are added after this
        // view's constructor runs.
        if (viewFlipper == null) {
            viewFlipper = findViewById(R.id.flipper);
        }

        return viewFlipper;
    }

    public Advertisement getDisplayedAd() { return currentAd; }
    public int getDisplayedTopStoryIndex() { return topStoryIndex; }
    public View getItem(int index) { if (index < itemViews.size()) return itemViews.get(index); return null; }
    public int getItemCount() { return itemViews.size(); }
    public boolean isShowingAd() { return currentAd != null; }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        // Pause flipping while the screen is off and resume once the user is back
        if (mHandler == null) {
            // Created once and kept across detach and reattach.
            mHandler = new MarqueeHandler(this);
        }
        // Passing mHandler makes onReceive run through that handler on the same thread as the flip
        // messages, so the flags they share need no locking.
        ContextCompat.registerReceiver(getContext(), mReceiver, filter, null, mHandler, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing mVisible before updateRunning cancels any pending flip; the receiver registered
        // on attach is released here, so each attach is paired with one detach.
        mVisible = false;
        getContext().unregisterReceiver(mReceiver);
        updateRunning();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        mVisible = visibility == View.VISIBLE;
        updateRunning();
    }

    /**
     * Does not call super; focus changes have no effect, and running depends only on visibility,
     * start/stop and the screen broadcasts.
     */
    @Override
    public void onWindowFocusChanged(boolean isVisible) {
    }

    public void populateMarqueeItem(View rootView, Advertisement ad) {
        MarqueeItemViewHolder holder = (MarqueeItemViewHolder)rootView.getTag();

        // Only the title and image URL come from the ad; the description view keeps whatever it
        // held. A URL that fails PLUtil.validateString leaves imageUrl null, so no image is
        // loaded.
        holder.title.setText(ad.getTitle());
        holder.imageUrl = null;
        if (PLUtil.validateString(ad.getImageUrl())) {
            holder.imageUrl = ad.getImageUrl();
        }

        updateMarqueeImage(rootView);
    }

    private void updateMarqueeImage(final View v) {
        if (v == null) {
            return;
        }

        final MarqueeItemViewHolder holder = (MarqueeItemViewHolder)v.getTag();
        // The toggle shows its first child while the image loads and its second once the load
        // ends, whether it succeeded or failed.
        holder.toggle.setDisplayedChild(0);
        holder.background.setBackgroundColor(holder.backgroundColor);

        if (holder.imageUrl != null && v.getWidth() > 0 ) {
            // Example: a 900 by 300 item asks for an image resized to 297 wide, height scaled to
            // keep its aspect ratio (the 0), then cropped to 297 by 99 from the top centre.
            int imgWidth = (int) (v.getWidth() * 0.33f);
            int imgHeight = (int) (v.getHeight() * 0.33f);

            Picasso.get()
                    .load(holder.imageUrl)
                    .resize(imgWidth, 0)
                    .transform(new CropTransformation(imgWidth, imgHeight, CropTransformation.GravityHorizontal.CENTER, CropTransformation.GravityVertical.TOP))
                    .into(holder.background, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.background.setScaleType(ImageView.ScaleType.FIT_XY);
                            holder.toggle.setDisplayedChild(1);
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e("Picasso exception", String.valueOf(e.getMessage()));
                            holder.toggle.setDisplayedChild(1);
                        }
                    });
        } else if (holder.imageUrl != null && v.getWidth() == 0) {
            // Not laid out yet, retry once the view has a size (a post would come round again at
            // once, over and over, while the view is hidden)
            v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removed before retrying, so each listener runs at most one retry; if the
                    // width is still 0, the retry adds a fresh listener.
                    v.removeOnLayoutChangeListener(this);
                    updateMarqueeImage(v);
                }
            });
        } else {
            // With no URL there is nothing to load, so the second child is shown at once.
            holder.toggle.setDisplayedChild(1);
        }
    }

    public void removeItems(int start, int count) {
        // Removing at start count times works because each removal shifts later items down; start
        // plus count must not pass the item count, or the list throws before the flipper is
        // touched.
        for (int remaining = count; remaining > 0; remaining--) {
            itemViews.remove(start);
        }
        getViewFlipper().removeViews(start, count);
    }

    public void setAds(List<Advertisement> ads, int adFrequency) {
        this.ads = ads;
        // Takes effect on the next tick; an adFrequency of 0 disables ads.
        this.adFrequency = adFrequency;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    //
    // Will assign currentAd, create the adView if needs be, update it and flip to it
    //
    private void showAd() {
        // Reached only after tick returned true, which needs a nonzero adFrequency and ads that
        // pass PLUtil.validateCollection; an impression is reported every time an ad is shown.
        currentAd = ads.get(adIndex);
        Api.AdvertisementTrackEvent(Advertisement.Event.IMPRESSION, currentAd.getId());

        if (adView == null) {
            adView = createMarqueeItem();
            viewFlipper.addView(adView);
        }

        populateMarqueeItem(adView, currentAd);

        getViewFlipper().setDisplayedChild(itemViews.size()); // it's always the very last item
        // Round robin: with three ads the order is 0, 1, 2, 0.
        adIndex = (adIndex + 1) % ads.size();
    }

    /**
     * Index of the story last shown; it starts at 0, so the first story flip shows index 1.
     */
    private int topStoryIndex = 0;

    private void showNextStory() {
        // Cleared first, so isShowingAd is false even when there are no stories to show.
        currentAd = null;

        if (!itemViews.isEmpty()) {
            // Advances from the last story index. Showing an ad does not move topStoryIndex.
            topStoryIndex = (topStoryIndex + 1) % itemViews.size();
            // Example: with three stories, index 2 wraps to 0; the image is refreshed each time an
            // item comes on screen.
            getViewFlipper().setDisplayedChild(topStoryIndex);
            updateMarqueeImage(getViewFlipper().getCurrentView());
        }
    }

    public void startFlipping() {
        mStarted = true;
        updateRunning();
        // Also refreshes the image of the item already on screen, which the timer would not touch
        // until it flips away and back.
        updateMarqueeImage(getViewFlipper().getCurrentView());
    }

    public void stopFlipping() {
        mStarted = false;
        updateRunning();
    }

    // Returns true when an ad should be shown on this tick
    private boolean tick() {
        if (adFrequency == 0 || !PLUtil.validateCollection(ads)) {
            return false;
        }

        // The counters live in SettingsManager rather than in fields, so every Marquee reads and
        // writes the same pair.
        int ticksLeftOnPage = SettingsManager.getInteger(Setting.AdvertisementTicksLeftOnPage, -1);
        int ticksUntilNextAd = SettingsManager.getInteger(Setting.AdvertisementTicksUntilNextAd, -1);

        // Lazy first time init
        if (ticksUntilNextAd == -1) {
            ticksLeftOnPage = adFrequency;
            ticksUntilNextAd = PLUtil.generateAdvertisementIndex(0, adFrequency, Advertisement.Location.TOP_STORIES);
        } else {
            // Both counters drop by one on each later tick.
            ticksLeftOnPage -= 1;
            ticksUntilNextAd -= 1;
        }

        SettingsManager.setInteger(Setting.AdvertisementTicksLeftOnPage, ticksLeftOnPage);
        SettingsManager.setInteger(Setting.AdvertisementTicksUntilNextAd, ticksUntilNextAd);

        // Check to see if we changed pages
        if (ticksLeftOnPage == 0) {
            // ticksLeftOnPage counts down each page of adFrequency ticks and restarts at
            // adFrequency.
            ticksLeftOnPage = adFrequency;
            SettingsManager.setInteger(Setting.AdvertisementTicksLeftOnPage, ticksLeftOnPage);
        }

        // Should we show an ad?
        if (ticksUntilNextAd == 0) {
            // The next ad comes after the rest of this page plus a freshly generated index.
            // Example: with adFrequency 4 and a first index of 2, tick one stores 4 and 2, tick
            // two 3 and 1, and tick three 2 and 0, which shows an ad and sets ticksUntilNextAd to
            // the next generated index plus 2.
            ticksUntilNextAd = PLUtil.generateAdvertisementIndex(0, adFrequency, Advertisement.Location.TOP_STORIES) + ticksLeftOnPage;
            SettingsManager.setInteger(Setting.AdvertisementTicksUntilNextAd, ticksUntilNextAd);
            return true;
        } else { // display the next top story
            return false;
        }
    }

    private void updateRunning() {
        boolean running = mVisible && mStarted && mUserPresent;
        // Acts only when the combined state changes: starting schedules the first flip a full
        // flipInterval later, and stopping drops the pending one. A repeated call with the same
        // state does nothing, so no second message loop starts.
        if (running != mRunning) {
            if (running) {
                PLLog.debug( "Starting marquee");
                Message msg = mHandler.obtainMessage(FLIP_MSG);
                mHandler.sendMessageDelayed(msg, flipInterval);
            } else {
                PLLog.debug( "Stopping marquee");
                mHandler.removeMessages(FLIP_MSG);
            }
            mRunning = running;
        }
    }

    private static class MarqueeHandler extends Handler {
        /**
         * Held weakly so a queued message does not keep a discarded view alive; once the marquee
         * is collected, the loop ends.
         */
        private WeakReference<Marquee> marquee;

        public MarqueeHandler(Marquee marquee) {
            this.marquee = new WeakReference<Marquee>(marquee);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case FLIP_MSG:
                    Marquee marquee = this.marquee.get();
                    if (marquee != null && marquee.mRunning) {
                        // Advance the marquee
                        boolean showAd = marquee.tick();
                        if (showAd) {
                            marquee.showAd();
                        } else {
                            marquee.showNextStory();
                        }
                        // Each flip schedules exactly one next message, and the loop continues
                        // only while mRunning stays set.
                        Message newmsg = obtainMessage(FLIP_MSG);
                        sendMessageDelayed(newmsg, marquee.flipInterval);
                    }
            }
        }
    }



    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen off pauses flipping; only ACTION_USER_PRESENT resumes it, so turning the
            // screen on while locked keeps the marquee paused.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mUserPresent = false;
                updateRunning();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                mUserPresent = true;
                updateRunning();
            }
        }
    };

}
