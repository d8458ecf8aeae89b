package net.dorrilin.common.badge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A count badge: white text on a coloured pill (a circle for one digit). Counts above 99 show as
 * "99+", and a count of 0 or less hides the badge.
 */
public class MaterialBadgeTextView extends AppCompatTextView
{
	private static final int MAX_COUNT = 99;

	/**
	 * Field initialisers run after the superclass constructor returns, so this is still null
	 * during it.
	 */
	private final GradientDrawable badgeBackground = new GradientDrawable();

	public MaterialBadgeTextView(Context context)
	{
		this(context, null);
	}

	public MaterialBadgeTextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public MaterialBadgeTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setSingleLine(true);

		// A radius larger than any badge is clamped to half its height, giving round ends.
		badgeBackground.setShape(GradientDrawable.RECTANGLE);
		badgeBackground.setCornerRadius(Float.MAX_VALUE);
		badgeBackground.setColor(Color.RED);
		setBackground(badgeBackground);
	}

	public void setBadgeCount(int count)
	{
		if (count <= 0)
		{
			setText(null);
			setVisibility(View.GONE);
			return;
		}

		// 99 shows as "99", and 100 or more as "99+".
		setText(count > MAX_COUNT ? MAX_COUNT + "+" : String.valueOf(count));
		setVisibility(View.VISIBLE);
	}

	/**
	 * Colours the badge's pill rather than replacing it with a plain rectangle.
	 */
	@Override
	public void setBackgroundColor(int color)
	{
		if (badgeBackground == null)
		{
			// Called by a superclass constructor, before the pill exists.
			super.setBackgroundColor(color);
			return;
		}

		badgeBackground.setColor(color);
		// Puts the pill back if another background replaced it since.
		if (getBackground() != badgeBackground)
		{
			setBackground(badgeBackground);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Never narrower than tall, so a single digit sits in a circle.
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// A width fixed by the layout is left alone. For example, "7" measured 20 wide and 28 tall
		// becomes 28 by 28.
		if (width < height && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)
		{
			setMeasuredDimension(height, height);
		}
	}
}
