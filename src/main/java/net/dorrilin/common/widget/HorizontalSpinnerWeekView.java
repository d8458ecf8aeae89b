package net.dorrilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

import java.util.Calendar;
import java.util.Locale;

/**
 * One page of HorizontalDateSpinner's week pager: the seven days of a week side by side, starting
 * on the locale's first day of the week. Marks the selected day, today (in the set time zone) and
 * the days the data source says have events, and reports taps on a day.
 */
public class HorizontalSpinnerWeekView extends LinearLayout implements View.OnClickListener
{
	private static final int DAYS_PER_WEEK = 7;

	private final HorizontalDateSpinnerDayView[] days = new HorizontalDateSpinnerDayView[DAYS_PER_WEEK];

	private HorizontalDateSpinnerDayView.OnDateClickedListener onDateClickedListener;
	private HorizontalDateSpinner.DataSource dataSource;
	private DateTimeZone timeZone = DateTimeZone.getDefault();
	private LocalDate firstDay;
	private LocalDate selectedDate;

	public HorizontalSpinnerWeekView(Context context)
	{
		this(context, null);
	}

	public HorizontalSpinnerWeekView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public HorizontalSpinnerWeekView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		setOrientation(HORIZONTAL);

		for (int i = 0; i < DAYS_PER_WEEK; i++)
		{
			HorizontalDateSpinnerDayView day = new HorizontalDateSpinnerDayView(context);
			day.setOnClickListener(this);
			// Width 0 with weight 1 gives the seven days equal widths.
			addView(day, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
			days[i] = day;
		}

		// Starts on the current week; the days get their dates here.
		setStartDate(LocalDate.now(timeZone));
	}

	public void setOnDateClickedListener(HorizontalDateSpinnerDayView.OnDateClickedListener listener)
	{
		onDateClickedListener = listener;
	}

	/**
	 * The zone that decides which day is today.
	 */
	public void setTimeZone(DateTimeZone timeZone)
	{
		// null means the device's default zone.
		this.timeZone = timeZone != null ? timeZone : DateTimeZone.getDefault();
		updateDays();
	}

	public void setDataSource(HorizontalDateSpinner.DataSource dataSource)
	{
		this.dataSource = dataSource;
		updateDays();
	}

	/**
	 * Shows the week that contains the date, from the locale's first day of the week.
	 */
	public void setStartDate(LocalDate date)
	{
		firstDay = firstDayOfWeek(date);
		updateDays();
	}

	public void setSelectedDate(LocalDate date)
	{
		selectedDate = date;
		updateDays();
	}

	@Override
	public void onClick(View view)
	{
		if (onDateClickedListener != null && view instanceof HorizontalDateSpinnerDayView)
		{
			LocalDate date = ((HorizontalDateSpinnerDayView) view).getDate();
			if (date != null)
			{
				onDateClickedListener.onDateClicked(date);
			}
		}
	}

	private void updateDays()
	{
		// Nothing to show until a start week is set.
		if (firstDay == null)
		{
			return;
		}

		// Read on every update, so a new day is picked up at the next update, not by itself.
		LocalDate today = LocalDate.now(timeZone);

		for (int i = 0; i < DAYS_PER_WEEK; i++)
		{
			LocalDate date = firstDay.plusDays(i);
			HorizontalDateSpinnerDayView day = days[i];

			day.setDate(date);
			// A null selectedDate selects no day.
			day.setDaySelected(date.equals(selectedDate));
			day.setToday(date.equals(today));
			day.setHasEvents(dataSource != null && dataSource.dateHasEvents(date));
		}
	}

	/**
	 * The locale's first day of the week on or before the date. java.util.Calendar counts Sunday
	 * as 1 through Saturday as 7; Joda counts Monday as 1 through Sunday as 7.
	 */
	private static LocalDate firstDayOfWeek(LocalDate date)
	{
		int calendarFirst = Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek();
		// Example: Monday first is Calendar 2 and Joda 1; Sunday first is Calendar 1 and Joda 7.
		int jodaFirst = calendarFirst == Calendar.SUNDAY ? DateTimeConstants.SUNDAY : calendarFirst - 1;
		// Adding 7 keeps the operand non-negative, since Java's % keeps the sign. Example:
		// Wednesday (3) with Sunday first (7) gives (3 - 7 + 7) % 7 = 3 days back.
		int daysBack = (date.getDayOfWeek() - jodaFirst + DAYS_PER_WEEK) % DAYS_PER_WEEK;
		return date.minusDays(daysBack);
	}
}
