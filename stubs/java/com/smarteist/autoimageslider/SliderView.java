// Stand-in for the outside library com.smarteist.autoimageslider, written for this
// project (not the library's real code). A FrameLayout hosting a ViewPager whose
// pages come from a SliderViewAdapter, with optional auto-cycling.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class SliderView extends FrameLayout {

    private static final long CYCLE_DELAY_MS = 2000;

    private final ViewPager mPager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SliderViewAdapter<?> mSliderAdapter;
    private boolean mAutoCycle;
    private boolean mCycling;

    private final Runnable mNextPage = new Runnable() {
        @Override
        public void run() {
            if (!mCycling || !mAutoCycle) {
                return;
            }
            PagerAdapter adapter = mPager.getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            if (count > 1) {
                mPager.setCurrentItem((mPager.getCurrentItem() + 1) % count, true);
            }
            mHandler.postDelayed(this, CYCLE_DELAY_MS);
        }
    };

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * attrs only reach FrameLayout here; the library's SliderView also reads its own slider
     * attributes, such as auto-cycle and scroll time, from them.
     */
    public SliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPager = new ViewPager(context);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSliderAdapter(SliderViewAdapter<?> sliderAdapter) {
        if (mSliderAdapter != null) {
            mSliderAdapter.mChangeListener = null;
        }
        mSliderAdapter = sliderAdapter;
        if (sliderAdapter == null) {
            mPager.setAdapter(null);
            return;
        }
        final PagerAdapter pagerAdapter = new SliderPagerAdapter(sliderAdapter);
        sliderAdapter.mChangeListener = pagerAdapter::notifyDataSetChanged;
        mPager.setAdapter(pagerAdapter);
    }

    public void setAutoCycle(boolean autoCycle) {
        mAutoCycle = autoCycle;
        if (!autoCycle) {
            stopCycling();
        }
    }

    public void startAutoCycle() {
        stopCycling();
        mCycling = true;
        mHandler.postDelayed(mNextPage, CYCLE_DELAY_MS);
    }

    private void stopCycling() {
        mCycling = false;
        mHandler.removeCallbacks(mNextPage);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopCycling();
        super.onDetachedFromWindow();
    }

    /** Pager adapter that builds each page through the SliderViewAdapter. */
    private static class SliderPagerAdapter extends PagerAdapter {
        private final SliderViewAdapter<?> mAdapter;

        SliderPagerAdapter(SliderViewAdapter<?> adapter) {
            mAdapter = adapter;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            SliderViewAdapter.ViewHolder holder = mAdapter.createAndBind(container, position);
            container.addView(holder.itemView);
            return holder;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(((SliderViewAdapter.ViewHolder) object).itemView);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == ((SliderViewAdapter.ViewHolder) object).itemView;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Rebuild every page after notifyDataSetChanged so new data is bound.
            return POSITION_NONE;
        }
    }
}
