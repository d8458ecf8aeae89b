package net.dorrilin.common;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * Joda date helpers: parsing and formatting in a given time zone.
 */
public class DateUtil
{
	public static DateTime parseDateTime(String dateTime, String pattern, DateTimeZone zone)
	{
		return DateTimeFormat.forPattern(pattern).withZone(zone).parseDateTime(dateTime);
	}

	public static String formatDateTime(DateTime dateTime, String pattern, DateTimeZone zone)
	{
		return DateTimeFormat.forPattern(pattern).withZone(zone).print(dateTime);
	}
}
