package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle of one colour, as large as fits the view and centred in it (a status dot).
 */
public class CircleView extends View
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleView(Context context)
	{
		this(context, null);
	}

	public CircleView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CircleView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		paint.setStyle(Paint.Style.FILL);
		// Transparent until setColor, so nothing shows by default.
		paint.setColor(Color.TRANSPARENT);
	}

	/**
	 * The circle's colour as an ARGB value.
	 */
	public void setColor(int color)
	{
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float radius = Math.min(width, height) / 2f;
		// Padding as large as the view leaves no room, and nothing is drawn.
		if (radius <= 0)
		{
			return;
		}

		// Example: 40 by 20 px with padding 2 gives 36 by 16, radius 8, centre (20, 10).
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		canvas.drawCircle(cx, cy, radius, paint);
	}
}
