/*
 * Draws one day cell by hand. The constructor resolves colours, sizes and four paints once. The
 * setters store the date and its selected, today and events flags, then request a redraw. onDraw
 * lays the cell out from top to bottom using those fields, and nothing is drawn until a date is
 * set.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import net.dorrilin.common.R;

import org.joda.time.LocalDate;

import java.util.Locale;

/**
 * One day of a HorizontalSpinnerWeekView: the short weekday name above the day of the month. The
 * selected day's number sits in a filled circle of the district colour, today's number is drawn
 * bold in that colour, and a dot below the number marks a day with events.
 */
public class HorizontalDateSpinnerDayView extends View
{
	public interface OnDateClickedListener
	{
		void onDateClicked(LocalDate date);
	}

	private final Paint weekdayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Serves both as the fill of the selection circle and as the text colour of today's number.
	 */
	private final int accentColor;
	private final int textColor;
	private final int selectedTextColor;
	/**
	 * The bottom of the cell always reserves twice this radius plus one spacing, whether or not a
	 * dot is drawn, so the number keeps the same place in every cell.
	 */
	private final float dotRadius;
	private final float spacing;

	private LocalDate date;
	private boolean daySelected;
	private boolean today;
	private boolean hasEvents;

	public HorizontalDateSpinnerDayView(Context context)
	{
		this(context, null);
	}

	public HorizontalDateSpinnerDayView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public HorizontalDateSpinnerDayView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		Resources res = context.getResources();
		accentColor = ContextCompat.getColor(context, R.color.district_primary_color);
		textColor = ContextCompat.getColor(context, R.color.date_spinner_day_text);
		selectedTextColor = ContextCompat.getColor(context, R.color.date_spinner_selected_day_text);
		dotRadius = res.getDimension(R.dimen.date_spinner_event_dot_radius);
		spacing = res.getDimension(R.dimen.date_spinner_spacing);

		weekdayPaint.setTextAlign(Paint.Align.CENTER);
		weekdayPaint.setTextSize(res.getDimension(R.dimen.date_spinner_weekday_text_size));
		weekdayPaint.setColor(ContextCompat.getColor(context, R.color.date_spinner_weekday_text));

		dayPaint.setTextAlign(Paint.Align.CENTER);
		dayPaint.setTextSize(res.getDimension(R.dimen.date_spinner_day_text_size));

		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setColor(accentColor);

		dotPaint.setStyle(Paint.Style.FILL);
		dotPaint.setColor(ContextCompat.getColor(context, R.color.date_spinner_event_dot));
	}

	public LocalDate getDate()
	{
		return date;
	}

	public void setDate(LocalDate date)
	{
		this.date = date;
		// Screen readers hear the date's toString form, and the description is cleared when the
		// date is null.
		setContentDescription(date == null ? null : date.toString());
		invalidate();
	}

	public void setDaySelected(boolean daySelected)
	{
		this.daySelected = daySelected;
		invalidate();
	}

	public void setToday(boolean today)
	{
		this.today = today;
		invalidate();
	}

	public void setHasEvents(boolean hasEvents)
	{
		this.hasEvents = hasEvents;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (date == null)
		{
			return;
		}

		float centerX = getWidth() / 2f;

		// Weekday name at the top.
		Paint.FontMetrics weekdayMetrics = weekdayPaint.getFontMetrics();
		// Ascent is negative, so subtracting it lowers the baseline by the text's height above the
		// baseline; for example, padding 4, spacing 6 and ascent -20 give a baseline of 30.
		float weekdayBaseline = getPaddingTop() + spacing - weekdayMetrics.ascent;
		String weekday = date.dayOfWeek().getAsShortText(Locale.getDefault());
		canvas.drawText(weekday, centerX, weekdayBaseline, weekdayPaint);

		// Day of the month in the middle of the space left below, with the selection circle
		// behind it.
		float top = weekdayBaseline + weekdayMetrics.descent + spacing;
		float bottom = getHeight() - getPaddingBottom() - spacing - 2 * dotRadius;
		float centerY = (top + bottom) / 2f;

		if (daySelected)
		{
			// The radius is half the smaller of the cell width and the number's band, clamped at
			// zero when a short view makes the band inverted; for example, width 60 and band 40
			// give 20.
			float radius = Math.max(0f, Math.min(getWidth() / 2f, (bottom - top) / 2f));
			canvas.drawCircle(centerX, centerY, radius, circlePaint);
		}

		// Selection takes precedence over today: a selected today uses selectedTextColor but stays
		// bold.
		dayPaint.setColor(daySelected ? selectedTextColor : (today ? accentColor : textColor));
		dayPaint.setTypeface(today ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		Paint.FontMetrics dayMetrics = dayPaint.getFontMetrics();
		// (ascent + descent) / 2 is the offset from the baseline to the glyphs' middle; for
		// example, ascent -18 and descent 4 put the baseline 7 below centerY.
		float dayBaseline = centerY - (dayMetrics.ascent + dayMetrics.descent) / 2f;
		canvas.drawText(String.valueOf(date.getDayOfMonth()), centerX, dayBaseline, dayPaint);

		if (hasEvents)
		{
			// The dot's centre sits half a spacing plus one radius above the bottom padding,
			// inside the space reserved below the number's band.
			canvas.drawCircle(centerX, getHeight() - getPaddingBottom() - spacing / 2f - dotRadius, dotRadius, dotPaint);
		}
	}
}
