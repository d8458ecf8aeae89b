package net.dorrilin.common.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import net.dorrilin.common.R;

import org.joda.time.LocalDate;

/**
 * One month as a grid: a row of weekday names, then six weeks of seven days starting on Sunday,
 * with the days of the neighbouring months in grey. Today is ringed, the selected date filled, and
 * a dot marks each date for which the data source has events. A tap on a day tells the delegate,
 * whichever month the day belongs to; a day of the shown month also becomes the selected date.
 */
public class CalendarMonthView extends View
{
	/** Told of the date the user tapped. */
	public interface CalendarMonthViewDelegate
	{
		void dateSelected(LocalDate date);
	}

	/** Says which dates get an event mark; asked each time the month is drawn. */
	public interface CalendarMonthViewDataSource
	{
		boolean dateHasEvents(LocalDate date);
	}

	private static final int WEEKS = 6;
	private static final int DAYS = 7;

	private LocalDate month;
	private LocalDate selectedDate;
	private CalendarMonthViewDataSource dataSource;
	private CalendarMonthViewDelegate delegate;

	private final Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint otherMonthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectedDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint todayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** Redraws the weekday names in the new language. */
	private final BroadcastReceiver localeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			invalidate();
		}
	};
	private boolean localeReceiverRegistered = false;

	public CalendarMonthView(Context context, LocalDate month)
	{
		super(context);
		this.month = month.withDayOfMonth(1);

		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());

		headerPaint.setTextSize(textSize * 0.85f);
		headerPaint.setColor(Color.rgb(102, 102, 102));
		headerPaint.setTextAlign(Paint.Align.CENTER);

		dayPaint.setTextSize(textSize);
		dayPaint.setColor(Color.rgb(51, 51, 51));
		dayPaint.setTextAlign(Paint.Align.CENTER);

		otherMonthPaint.set(dayPaint);
		otherMonthPaint.setColor(Color.rgb(170, 170, 170));

		selectedDayPaint.set(dayPaint);
		selectedDayPaint.setColor(Color.WHITE);

		selectedPaint.setColor(ContextCompat.getColor(context, R.color.district_primary_color));

		todayPaint.setColor(ContextCompat.getColor(context, R.color.district_primary_color));
		todayPaint.setStyle(Paint.Style.STROKE);
		todayPaint.setStrokeWidth(textSize / 10);

		markPaint.setColor(Color.rgb(102, 102, 102));
	}

	public void setDataSource(CalendarMonthViewDataSource dataSource)
	{
		this.dataSource = dataSource;
		invalidate();
	}

	public void setDelegate(CalendarMonthViewDelegate delegate)
	{
		this.delegate = delegate;
	}

	/** Shows the month of the given date. */
	public void setMonth(LocalDate month)
	{
		this.month = month.withDayOfMonth(1);
		invalidate();
	}

	public void setSelectedDate(LocalDate date)
	{
		selectedDate = date;
		invalidate();
	}

	/** Starts listening for changes of the device's language. */
	public void registerLocaleChanged(Context context)
	{
		if (!localeReceiverRegistered)
		{
			ContextCompat.registerReceiver(context, localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
			localeReceiverRegistered = true;
		}
	}

	public void unregisterLocaleChanged(Context context)
	{
		if (localeReceiverRegistered)
		{
			context.unregisterReceiver(localeReceiver);
			localeReceiverRegistered = false;
		}
	}

	/** The date of the first cell: the Sunday on or before the first of the month. */
	private LocalDate firstCellDate()
	{
		return month.minusDays(month.getDayOfWeek() % DAYS);
	}

	private float headerHeight()
	{
		return headerPaint.getTextSize() * 2;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		float cellWidth = getWidth() / (float) DAYS;
		float headerHeight = headerHeight();
		float cellHeight = (getHeight() - headerHeight) / WEEKS;
		float radius = Math.min(cellWidth, cellHeight) * 0.4f;
		LocalDate first = firstCellDate();
		LocalDate today = LocalDate.now();

		for (int column = 0; column < DAYS; column++)
		{
			String name = first.plusDays(column).dayOfWeek().getAsShortText(Locale.getDefault());
			canvas.drawText(name, cellWidth * (column + 0.5f), headerHeight * 0.65f, headerPaint);
		}

		for (int week = 0; week < WEEKS; week++)
		{
			for (int column = 0; column < DAYS; column++)
			{
				LocalDate date = first.plusDays(week * DAYS + column);
				float centerX = cellWidth * (column + 0.5f);
				float centerY = headerHeight + cellHeight * (week + 0.5f);

				Paint textPaint = date.getMonthOfYear() == month.getMonthOfYear() ? dayPaint : otherMonthPaint;
				if (date.equals(selectedDate))
				{
					canvas.drawCircle(centerX, centerY, radius, selectedPaint);
					textPaint = selectedDayPaint;
				}
				else if (date.equals(today))
				{
					canvas.drawCircle(centerX, centerY, radius, todayPaint);
				}

				canvas.drawText(String.valueOf(date.getDayOfMonth()), centerX, centerY - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);

				if (dataSource != null && dataSource.dateHasEvents(date))
				{
					canvas.drawCircle(centerX, centerY + radius * 0.7f, radius * 0.1f, date.equals(selectedDate) ? selectedDayPaint : markPaint);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			performClick();
			selectDateAt(event.getX(), event.getY());
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void selectDateAt(float x, float y)
	{
		float headerHeight = headerHeight();
		if (y < headerHeight || getWidth() == 0)
		{
			return;
		}

		int column = Math.min(DAYS - 1, (int) (x / (getWidth() / (float) DAYS)));
		int week = Math.min(WEEKS - 1, (int) ((y - headerHeight) / ((getHeight() - headerHeight) / WEEKS)));
		LocalDate date = firstCellDate().plusDays(week * DAYS + column);

		if (date.getMonthOfYear() == month.getMonthOfYear())
		{
			setSelectedDate(date);
		}
		if (delegate != null)
		{
			delegate.dateSelected(date);
		}
	}
}
