package net.dorrilin.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager the user cannot page by swiping or with the keyboard; only setCurrentItem moves it.
 * Touches still reach the pages' own views.
 */
public class NonSwipeViewPager extends ViewPager
{
	public NonSwipeViewPager(Context context)
	{
		super(context);
	}

	public NonSwipeViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Never taking touches from the pages leaves them to the pages' views.
		return false;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Ignoring its own touches means no drag can change the page.
		return false;
	}

	@Override
	public boolean executeKeyEvent(KeyEvent event)
	{
		// Arrow and tab keys do not change the page either.
		return false;
	}
}
