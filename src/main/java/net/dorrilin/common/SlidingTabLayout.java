/*
 * Shows a horizontally scrolling strip of tab items with a view pager inflated from one layout,
 * and keeps the strip's indicator and scroll position in step with the pager. At construction,
 * each tab child is wired to jump the pager to its index. Page-scroll callbacks slide the
 * indicator by the scroll fraction, and a settled page snaps the indicator to the tab and scrolls
 * the strip to show it. The adapter makes one page per tab child, each a fragment that cycles
 * through three sample layouts.
 */
package net.dorrilin.common;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

@SuppressWarnings("deprecation")
public class SlidingTabLayout extends LinearLayout
{
	protected final View layout_view;
	
	/**
	 * Subclasses may return another layout, but it must still hold the strip, strip contents,
	 * indicator and pager IDs that the constructor looks up; it is called from the constructor,
	 * before a subclass's own fields are set.
	 */
	protected int getResource(){return R.layout.sliding_tab_layout;}

	protected HorizontalScrollView tabStrip;
	protected LinearLayout tabStripContents;
	protected ViewPager mViewPager;
	protected SlidingTabIndicator tabIndicator;

	protected Rect visibleWindowRect = new Rect();
	protected int viewWidth = -1;
	protected int viewHeight = -1;

	public SlidingTabLayout(Context context)
	{
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		layout_view = LayoutInflater.from(context).inflate(getResource(), this);

		tabStrip = layout_view.findViewById(R.id.tab_strip);
		tabStripContents = layout_view.findViewById(R.id.tab_strip_contents);
		
		tabIndicator = findViewById(R.id.tab_indicator_view);
		
		mViewPager = findViewById(R.id.viewpager);

		// The layout editor has no FragmentActivity, so adapter and listener setup is skipped
		// there; at run time the context must be a FragmentActivity or the cast throws.
		if (!isInEditMode())
		{
			FragmentActivity fa = (FragmentActivity) context;
			FragmentManager fm = fa.getSupportFragmentManager();

			mViewPager.setAdapter(getPagerAdapter(fm, context));
			// get visible window dimensions
			ViewTreeObserver observer = layout_view.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					// Removed on its first call, so the size and visible rect are recorded once,
					// after the first layout pass.
					layout_view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					viewWidth = layout_view.getMeasuredWidth();
					viewHeight = layout_view.getMeasuredHeight();
					layout_view.getLocalVisibleRect(visibleWindowRect);
				}
			});
		}

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				Rect outRect = new Rect();
				Rect tabWindowRect = new Rect();
				Rect hitStripRect = new Rect();
				Rect hitContentsRect = new Rect();

				tabStrip.getDrawingRect(outRect);
				tabStripContents.getDrawingRect(tabWindowRect);

				tabStrip.getHitRect(hitStripRect);
				tabStripContents.getHitRect(hitContentsRect);

				tabStrip.computeScroll();

				// position is the page left of the scroll and positionOffset its fraction from 0
				// toward the next page.
				View tabView = tabStripContents.getChildAt(position);
				indicateTabWithOffset(tabView, positionOffset);
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
			}
		});

		// The tabs are the children already inflated from the layout, and each must be a
		// SlidingTabItem; this same count sets the adapter's page count.
		for (int i = 0; i < tabStripContents.getChildCount(); i ++)
		{
			final int idx = i;
			((SlidingTabItem) tabStripContents.getChildAt(idx)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mViewPager.setCurrentItem(idx, false); //do not animate at this point!
					indicateTab(v);
				}
			});
		}
	}
	
	public void setOffScreenPageLimit(int pageLimit)
	{
		mViewPager.setOffscreenPageLimit(pageLimit);
	}

	protected class SlidingTabPagerAdapter extends FragmentPagerAdapter
	{
		protected Context ctx;
		protected int count;

		public SlidingTabPagerAdapter(FragmentManager fm, Context context, int _count)
		{
			super(fm);
			ctx = context;
			count = _count;
		}

		@Override
		public int getCount()
		{
			return count;
		}

		@Override
		public Fragment getItem(int position)
		{
			int resourceId;

			Bundle args = new Bundle();
			// Pages 0, 3 and 6 get the first sample layout, pages 1 and 4 the second, and the rest
			// the third; the ID goes in the arguments so the fragment can inflate it even when
			// recreated.
			switch (position % 3)
			{
				case 0:
					resourceId = R.layout.sample1;
					break;
				case 1:
					resourceId = R.layout.sample2;
					break;
				default:
					resourceId = R.layout.sample3;
			}
			args.putInt("resourceId", resourceId);

			Fragment f = new SampleFragment();
			f.setArguments(args);

			return f;
		}
	}

	protected SlidingTabPagerAdapter getPagerAdapter(FragmentManager fm, Context context)
	{
		return new SlidingTabPagerAdapter(fm, context, tabStripContents.getChildCount());
	}


	/**
	 * A zero offset means the page has settled, so the full snap-and-scroll runs; otherwise, for a
	 * tab at left 200 and width 120 with offset 0.5, dx is 60 and the indicator moves relative to
	 * 260.
	 */
	protected void indicateTabWithOffset(View tabView, float offset)
	{
		if (offset == 0f)
		{
			indicateTab(tabView);
		}
		else
		{
			int dx = (int) (tabView.getWidth() * offset);
			tabIndicator.moveRelativeTo(tabView.getLeft() + dx);
		}
	}

	/**
	 * Compares the tab's edges with the strip's visible rect. A tab cut off on the left is
	 * scrolled to its left edge, and one cut off on the right is scrolled so its right edge meets
	 * the strip's, e.g. right 500 in a 320-wide strip scrolls to 180; the indicator then takes the
	 * tab's left and width.
	 */
	protected void indicateTab(View tabView)
	{
		Rect hitTabWindowRect = new Rect();
		tabStrip.getHitRect(hitTabWindowRect);

		boolean isVisibleRect = tabStrip.getLocalVisibleRect(hitTabWindowRect);

		//see if the tab is visible
		if (isVisibleRect)
		{
			int tabLeft = tabView.getLeft();

			if (tabLeft < hitTabWindowRect.left)
			{
				//need to scroll left
				tabStrip.scrollTo(tabView.getLeft(), 0);
			}
			else if (tabView.getRight() > hitTabWindowRect.right)
			{
				//need to scroll right, until the tab's right edge is at the strip's right edge
				tabStrip.scrollTo(tabView.getRight() - tabStrip.getWidth(), 0);
			}
		}
		else // not visible, scroll the tab's right edge to the strip's right edge
		{
			tabStrip.scrollTo(tabView.getRight() - tabStrip.getWidth(), 0);
		}

		int position = tabView.getLeft();
		int width = tabView.getWidth();
		
		tabIndicator.moveTo(position, width);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (mViewPager != null)
		{
			// scroll to the tab of the view pager's current item
			scrollToTab(mViewPager.getCurrentItem(), 0, true);
		}
	}

	protected void scrollToTab(int tabIndex, int tabOffset, boolean setCurrent)
	{
		final int tabStripChildCount = tabStripContents.getChildCount();
		
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount)
		{
			return;
		}
		
		View selectedChild = tabStripContents.getChildAt(tabIndex);
		
		if(selectedChild != null)
		{
			// Empty strips and out-of-range indexes return early above. For index 2 at left 300
			// with offset 20, the sum is 320 and the offset is taken off again, giving 300; only
			// index 0 with an offset of zero or less keeps the sum.
			int targetScroll = selectedChild.getLeft() + tabOffset;

			if (tabIndex > 0 || tabOffset > 0)
			{
				// If we're not at the first child and are mid-scroll, make sure we obey the offset
				targetScroll -= tabOffset;
			}

			tabStrip.scrollTo(targetScroll, 0);

			if (setCurrent)
			{
				mViewPager.setCurrentItem(tabIndex);
			}
		}
	}

	public static class SampleFragment extends Fragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			return inflater.inflate(getArguments().getInt("resourceId"), container, false);
		}
	}
}
