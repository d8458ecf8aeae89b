package net.dorrilin.common.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import net.dorrilin.widget.MonthView;

import org.joda.time.LocalDate;

/**
 * The month grid of the integrated calendar: MonthView showing one month, with a mark on each day
 * the data source has events for (asked whenever the month is set) and the tapped date, of this
 * month or a neighbouring one, handed to the delegate.
 */
public class CalendarMonthView extends MonthView
{
	/** Told of the date the user tapped. */
	public interface CalendarMonthViewDelegate
	{
		void dateSelected(LocalDate date);
	}

	/** Says which dates get an event mark. */
	public interface CalendarMonthViewDataSource
	{
		boolean dateHasEvents(LocalDate date);
	}

	private LocalDate month;
	private CalendarMonthViewDataSource dataSource;

	/** Redraws the month in the new language. */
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
		// No data source is set yet, so no day is marked until setDataSource.
		setMonth(month);
	}

	public void setDataSource(CalendarMonthViewDataSource dataSource)
	{
		this.dataSource = dataSource;
		// Marks the current month again with the new source.
		setMonth(month);
	}

	public void setDelegate(final CalendarMonthViewDelegate delegate)
	{
		setListener(new DaySelectionListener()
		{
			@Override
			public void onDaySelected(int year, int month, int day)
			{
				delegate.dateSelected(new LocalDate(year, month, day));
			}
		});
	}

	/** Shows the month of the given date, marking the days that have events. */
	public void setMonth(LocalDate date)
	{
		month = date.withDayOfMonth(1);
		// Joda counts months from 1; the -1 passes January as 0.
		setMonth(month.getYear(), month.getMonthOfYear() - 1);
		// Walks from day 1 to the month's last day; with no data source nothing is marked.
		for (LocalDate day = month; dataSource != null && day.getMonthOfYear() == month.getMonthOfYear(); day = day.plusDays(1))
		{
			if (dataSource.dateHasEvents(day))
			{
				addEventToDay(day.getDayOfMonth());
			}
		}
	}

	/** Selects the date when it lies in the month shown. */
	public void setSelectedDate(LocalDate date)
	{
		// Dates outside the shown month are ignored.
		if (date.withDayOfMonth(1).equals(month))
		{
			setSelectedDay(date.getDayOfMonth());
		}
	}

	/** Starts listening for changes of the device's language. */
	public void registerLocaleChanged(Context context)
	{
		// The flag keeps the receiver from being registered twice.
		if (!localeReceiverRegistered)
		{
			// A receiver that is not exported still gets this system broadcast.
			ContextCompat.registerReceiver(context, localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
			localeReceiverRegistered = true;
		}
	}

	public void unregisterLocaleChanged(Context context)
	{
		// Unregistering a receiver that is not registered throws, hence the flag. Pass the context
		// that was used to register.
		if (localeReceiverRegistered)
		{
			context.unregisterReceiver(localeReceiver);
			localeReceiverRegistered = false;
		}
	}
}
