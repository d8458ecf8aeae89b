package net.dorrilin.common;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Joda date helpers: parsing the server's date texts and other patterns, and formatting, in a
 * given time zone or the login organization's.
 */
public class DateUtil
{
	/** The server's date-time texts, tried in turn; a text without an offset is in the zone given. */
	private static final DateTimeFormatter[] SERVER_FORMATS = {
		DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss Z"),
		DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"),
		ISODateTimeFormat.dateTimeParser(),
		DateTimeFormat.forPattern("yyyy-MM-dd")
	};

	/**
	 * The zone of the organization the user signed in under, whose name the home sync stores in
	 * Setting.Timezone; the device's zone when there is none or it is unknown.
	 */
	public static DateTimeZone getLoginOrgTimezone()
	{
		String name = SettingsManager.getString(Setting.Timezone, null);
		if (PLUtil.validateString(name))
		{
			try
			{
				// forID throws IllegalArgumentException for a name it does not know; that is
				// logged and the device's zone is used.
				return DateTimeZone.forID(name);
			}
			catch (IllegalArgumentException e)
			{
				PLLog.error("Unknown time zone " + name, e);
			}
		}
		return DateTimeZone.getDefault();
	}

	/** A server date-time text in the login organization's zone; null when it cannot be read. */
	public static DateTime parseDateTime(String dateTime)
	{
		return parseDateTime(dateTime, getLoginOrgTimezone());
	}

	/** A server date-time text in the zone; null when it cannot be read. */
	public static DateTime parseDateTime(String dateTime, DateTimeZone zone)
	{
		if (!PLUtil.validateString(dateTime))
		{
			return null;
		}
		// Each format must match the whole trimmed text. The first that does is used.
		for (DateTimeFormatter format : SERVER_FORMATS)
		{
			try
			{
				// A text with its own offset keeps its instant, but the result is expressed in
				// zone.
				return format.withZone(zone).parseDateTime(dateTime.trim());
			}
			catch (IllegalArgumentException e)
			{
				// try the next format
			}
		}
		return null;
	}

	/** The text read with the pattern in the zone; null when it does not match. */
	public static DateTime parseDateTime(String dateTime, String pattern, DateTimeZone zone)
	{
		// Blank text is not refused here; it fails the pattern and gives null. An invalid pattern
		// also throws IllegalArgumentException inside the try, so it gives null too.
		if (dateTime == null)
		{
			return null;
		}
		try
		{
			return DateTimeFormat.forPattern(pattern).withZone(zone).parseDateTime(dateTime);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	public static String formatDateTime(DateTime dateTime, String pattern, DateTimeZone zone)
	{
		return DateTimeFormat.forPattern(pattern).withZone(zone).print(dateTime);
	}

	/** Formatted in the login organization's zone. */
	public static String formatDateTime(DateTime dateTime, String pattern)
	{
		return formatDateTime(dateTime, pattern, getLoginOrgTimezone());
	}

	public static String formatDateTime(DateTime dateTime, DateTimeFormatter formatter)
	{
		return formatter.print(dateTime);
	}

	/** Whether the two times fall on the same day in the zone. */
	public static boolean isSameDate(DateTime a, DateTime b, DateTimeZone zone)
	{
		// Both are moved into zone first. For example, 23:30 and 00:30 UTC of the next day are
		// 18:30 and 19:30 of one day in a zone five hours behind UTC, so they count as the same
		// date.
		return a.withZone(zone).toLocalDate().equals(b.withZone(zone).toLocalDate());
	}

	/** Whether the device is set to show times in 24-hour form. */
	public static boolean shouldUse24HourFormat()
	{
		return android.text.format.DateFormat.is24HourFormat(PLApplication.getContext());
	}
}
