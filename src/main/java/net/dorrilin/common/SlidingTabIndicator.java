package net.dorrilin.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * The bar under a SlidingTabLayout's tabs that marks the current tab, moved as the pager scrolls.
 */
public class SlidingTabIndicator extends View
{
	private final Paint paint = new Paint();
	private int left;
	private int width;

	public SlidingTabIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setColor(ContextCompat.getColor(context, R.color.district_primary_color));
	}

	/** Moves the bar so that it starts at left, keeping its width. */
	public void moveRelativeTo(int left)
	{
		// Uses the width from the last moveTo; before any moveTo the width is 0 and nothing is
		// drawn.
		moveTo(left, width);
	}

	public void moveTo(int left, int width)
	{
		this.left = left;
		this.width = width;
		// Asks for a redraw so the bar appears at its new place.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The bar spans the full height of this view, from left to left + width.
		canvas.drawRect(left, 0, left + width, getHeight(), paint);
	}
}
