package net.dorrilin.common.model;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Parses the date-time texts of the server's JSON: "yyyy-MM-dd HH:mm:ss Z" (as the stream's
 * nextMaxTime), "yyyy-MM-dd HH:mm:ss" in UTC, ISO 8601, or a bare "yyyy-MM-dd" in UTC.
 */
final class ServerDates
{
	/**
	 * withZoneUTC reads texts without an offset as UTC. A text with an offset keeps its instant
	 * but is returned in UTC.
	 */
	private static final DateTimeFormatter[] FORMATS = {
		DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss Z").withZoneUTC(),
		DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC(),
		ISODateTimeFormat.dateTimeParser().withZoneUTC(),
		DateTimeFormat.forPattern("yyyy-MM-dd").withZoneUTC()
	};

	private ServerDates()
	{
	}

	/**
	 * The parsed time, or null for a missing or unreadable text.
	 */
	static DateTime parse(String text)
	{
		// optString hands a JSON null over as the text "null".
		if (text == null || text.trim().isEmpty() || "null".equals(text))
		{
			return null;
		}
		for (DateTimeFormatter format : FORMATS)
		{
			try
			{
				// parseDateTime throws IllegalArgumentException unless the whole text matches the
				// format.
				return format.parseDateTime(text.trim());
			}
			catch (IllegalArgumentException e)
			{
				// try the next format
			}
		}
		return null;
	}
}
