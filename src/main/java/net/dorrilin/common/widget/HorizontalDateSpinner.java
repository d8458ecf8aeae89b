/*
 * Shows a month strip and a week strip as two seven-page ViewPagers, each page drawing the month
 * or week that lies its distance from the middle page away from currentDate. When a swipe settles
 * on another page, the page offset becomes a new date. That date goes through onDateClicked, which
 * is also used by day taps and a month double tap, to update currentDate, redraw every live page
 * and tell the delegate. The pager then jumps back to the middle page without animation. Live
 * pages are tracked by position in two SparseArrays, so updateViews can redraw them in place.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.innovattic.font.FontTextView;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class HorizontalDateSpinner
        extends RelativeLayout
        implements HorizontalDateSpinnerDayView.OnDateClickedListener {

    /**
     * Receives each date made current by a day tap, a settled swipe or a month double tap, after
     * the pages have been redrawn; dates set through setCurrentDate or setTimeZone are not
     * reported.
     */
    public interface Delegate {
        void onDateClicked(LocalDate date);
    }

    /**
     * Handed to every week view in updateWeekView; setDataSource redraws so a new source is used
     * at once.
     */
    public interface DataSource {
        boolean dateHasEvents(LocalDate date);
    }


    /**
     * Page 3 is the centre of pages 0 to 6, so page p stands for an offset of p minus 3 months or
     * weeks, from -3 to +3.
     */
    private static final int NUM_PAGES = 7;
    private static final int MIDDLE_PAGE = 3;

    private ViewPager monthPager;
    private ViewPager weekPager;

    private DateTimeZone timeZone = DateUtil.getLoginOrgTimezone();

    /**
     * Starts as today's date in the zone from DateUtil.getLoginOrgTimezone(); setTimeZone later
     * changes the zone but leaves this date's calendar value as it is.
     */
    private LocalDate currentDate = LocalDate.now(timeZone = DateUtil.getLoginOrgTimezone());
    public LocalDate getCurrentDate() { return currentDate; }
    /**
     * Redraws all live pages but does not notify the delegate; a null date would fail at the
     * redraw, where currentDate.plusMonths is called.
     */
    public void setCurrentDate(LocalDate date) {
        currentDate = date;
        updateViews();
    }

    /**
     * Live month labels and week views keyed by pager position, filled in instantiateItem and
     * emptied in destroyItem, so updateViews touches only pages that exist.
     */
    private SparseArray<FontTextView> monthLabels = new SparseArray<>();
    private SparseArray<HorizontalSpinnerWeekView> weeks = new SparseArray<>();

    /**
     * Call after the data source's answers change; pages are redrawn, not rebuilt.
     */
    public void notifyDataSetChanged() {
        updateViews();
    }

    private DataSource dataSource;
    private Delegate delegate;

    // onDateClickedListener //

    @Override
    public void onDateClicked(LocalDate date) {
        // The date is applied and the pages redrawn before the delegate hears of it, so
        // getCurrentDate already returns the new date inside the callback.
        setCurrentDate(date);
        if (delegate != null) {
            delegate.onDateClicked(date);
        }
    }

    // setDataSource //

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        updateViews();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }


    // HorizontalDateSpinner //

    public HorizontalDateSpinner(Context context) {
        this(context, null);
    }

    public HorizontalDateSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalDateSpinner(Context context,
                                 AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.horizontal_date_spinner, this, true);

        // Both pagers must be in horizontal_date_spinner, which the inflate call above attaches to
        // this layout.
        monthPager = findViewById(R.id.horizontal_date_spinner_month_pager);
        weekPager = findViewById(R.id.horizontal_date_spinner_week_pager);

        monthPager.setAdapter(new MonthPagerAdapter());
        weekPager.setAdapter(new WeekPagerAdapter());

        // With a limit of seven and only seven pages, every page stays instantiated, so the
        // SparseArrays cover all pages and a redraw reaches each one.
        monthPager.setOffscreenPageLimit(NUM_PAGES);
        weekPager.setOffscreenPageLimit(NUM_PAGES);

        monthPager.setCurrentItem(MIDDLE_PAGE);
        weekPager.setCurrentItem(MIDDLE_PAGE);

        // Listeners are added after the jump to the middle page, so that first move never counts
        // as a swipe; the flag picks months or weeks.
        monthPager.addOnPageChangeListener(new PageChangeListener(true));
        weekPager.addOnPageChangeListener(new PageChangeListener(false));
    }

    public void setTimeZone(DateTimeZone tz) {
        // Week views created later pick up this zone in instantiateItem; live ones are updated in
        // the loop below.
        timeZone = tz;

        for (int i = 0; i < weeks.size(); ++i) {
            HorizontalSpinnerWeekView view = weeks.valueAt(i);
            view.setTimeZone(tz);
        }

        setCurrentDate(currentDate);
    }

    // UI //

    private void updateMonthLabel(TextView view, int position) {
        // Example: position 5 shows currentDate plus two months, position 0 three months back.
        LocalDate date = currentDate.plusMonths(position - MIDDLE_PAGE);

        // The start of that day in timeZone is formatted in the same zone, so the "MMM yyyy" text
        // matches the local month.
        DateTime dateTime = date.toDateTimeAtStartOfDay(timeZone);

        view.setText(DateUtil.formatDateTime(dateTime, "MMM yyyy", timeZone));
    }

    private void updateWeekView(HorizontalSpinnerWeekView weekView, int position) {
        // Each week page gets a start date shifted by whole weeks from currentDate, while the
        // selected date is currentDate on every page.
        LocalDate date = currentDate.plusWeeks(position - MIDDLE_PAGE);

        weekView.setDataSource(dataSource);
        weekView.setStartDate(date);
        weekView.setSelectedDate(currentDate);
    }

    /**
     * Grey level rises with distance from the scroll position. The centred label (distance 0) is
     * black (0). A label 1 page away gets floor(1*2/3*255) = 170. Distances of 1.5 or more reach
     * or pass 255 and are kept at white (255), as Color.rgb does not mask the excess bits.
     */
    private void updateMonthLabelColors(int position, float positionOffset) {
        // Example: dragged a quarter of the way from page 3 towards page 4, pageWithOffset is
        // 3.25; page 4 is 0.75 away and gets floor(0.5 * 255) = 127, while page 3 is 0.25 away and
        // gets 42.
        float pageWithOffset = position + positionOffset;

        for (int i = 0; i < monthLabels.size(); ++i) {
            int page = monthLabels.keyAt(i);
            TextView label = monthLabels.valueAt(i);

            float distance = Math.abs(page - pageWithOffset);

            int value = Math.min(255, (int)Math.floor(distance * 2.0f / 3.0f * 255.0f));

            int color = Color.rgb(value, value, value);

            label.setTextColor(color);
        }
    }

    private void updateViews() {
        for (int i = 0; i < monthLabels.size(); ++i) {
            int pos = monthLabels.keyAt(i);
            FontTextView label = monthLabels.valueAt(i);

            updateMonthLabel(label, pos);
        }

        for (int i = 0; i < weeks.size(); ++i) {
            int pos = weeks.keyAt(i);
            HorizontalSpinnerWeekView weekView = weeks.valueAt(i);

            updateWeekView(weekView, pos);
        }
    }

    // MonthPagerAdapter //

    private class MonthPagerAdapter extends PagerAdapter implements View.OnClickListener {
        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;

            container.removeView(view);

            // Keeps monthLabels in step with the attached views so updateViews never writes to a
            // removed label.
            monthLabels.delete(position);
        }

        @Override
        public float getPageWidth(int position) {
            return 1.f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FontTextView view = (FontTextView)LayoutInflater
                    .from(container.getContext())
                    .inflate(R.layout.horizontal_month_label, container, false);

            view.setOnClickListener(this);
            view.setSoundEffectsEnabled(false);

            // Text is set before the view is added, so a new page shows the right month at once.
            updateMonthLabel(view, position);

            container.addView(view);

            monthLabels.put(position, view);

            return view;
        }

        // clicks

        // a double click on a month label jumps to today
        private long lastClick = 0L;

        @Override
        public void onClick(View view) {
            // Each click within 500 ms of the previous one counts as the second of a double click,
            // so three quick taps jump to today twice; lastClick is shared by all labels of this
            // adapter.
            long now = System.currentTimeMillis();
            if (lastClick != 0 && now - lastClick <= 500) {
                // Double-clicked, go to today
                onDateClicked(LocalDate.now(timeZone));
            }
            lastClick = now;
        }
    }

    // WeekPagerAdapter //

    private class WeekPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;

            container.removeView(view);

            weeks.delete(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            HorizontalSpinnerWeekView view = (HorizontalSpinnerWeekView)
                    LayoutInflater
                            .from(container.getContext())
                            .inflate(R.layout.horizontal_week_view, container, false);

            // Day taps in the week come back to this spinner's onDateClicked.
            view.setOnDateClickedListener(HorizontalDateSpinner.this);

            view.setTimeZone(timeZone);

            updateWeekView(view, position);

            container.addView(view);

            weeks.put(position, view);

            return view;
        }
    }

    // PageChangeListener //

    private class PageChangeListener
            implements ViewPager.OnPageChangeListener {

        private boolean mMonths;
        /**
         * True only while the pager is in SCROLL_STATE_SETTLING; every other state clears it, so a
         * drag that has not been released never changes the date.
         */
        private boolean mSettling = false;

        PageChangeListener(boolean months) {
            mMonths = months;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mMonths) {
                updateMonthLabelColors(position, positionOffset);
            }

            // Acts when a settle reaches a page boundary. Example: a week swipe settling on page 4
            // gives totalOffset 1, so currentDate moves one week forward, all pages redraw around
            // it, and the pager snaps back to page 3, which now shows that week.
            if (mSettling && positionOffsetPixels == 0) {
                ViewPager pager = mMonths ? monthPager : weekPager;
                int totalOffset = pager.getCurrentItem() - MIDDLE_PAGE;
                // The snap back reports page 3 again with totalOffset 0, which this check turns
                // into a no-op.
                if (totalOffset != 0) {
                    LocalDate newDate = mMonths
                            ? currentDate.plusMonths(totalOffset)
                            : currentDate.plusWeeks(totalOffset);

                    onDateClicked(newDate);

                    // Done after the redraw so the middle page already holds the new date when it
                    // returns; false skips an animation that would replay the swipe.
                    pager.setCurrentItem(MIDDLE_PAGE, false);
                }
            }
        }

        @Override
        public void onPageSelected(int position) { }

        @Override
        public void onPageScrollStateChanged(int state) {
            mSettling = (state == ViewPager.SCROLL_STATE_SETTLING);
        }
    }
}
