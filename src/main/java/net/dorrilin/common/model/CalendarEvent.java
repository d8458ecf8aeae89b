package net.dorrilin.common.model;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.json.JSONObject;

/**
 * One occurrence of a calendar event (id = its event instance id). start and end are stored as
 * epoch milliseconds, the end being exclusive. All-day events are dated in UTC, timed ones in the
 * login organization's time zone. Notes are the user's own and exist only on this device.
 */
@DatabaseTable(tableName = "CalendarEvent")
public class CalendarEvent implements Comparable<CalendarEvent>
{
	/**
	 * The instance id. With neither eventInstanceID nor id in the JSON it stays null.
	 */
	@DatabaseField(id = true, columnName = "_id")
	protected String id;
	@DatabaseField(columnName = "calendarID", foreign = true, foreignAutoRefresh = true, index = true)
	protected Cal calendar;
	@DatabaseField(columnName = "calendarName")
	protected String calendarName;
	@DatabaseField(columnName = "summary")
	protected String summary;
	@DatabaseField(columnName = "description")
	protected String description;
	@DatabaseField(columnName = "location")
	protected String location;
	@DatabaseField(columnName = "start", index = true)
	protected long start;
	@DatabaseField(columnName = "end", index = true)
	protected long end;
	@DatabaseField(columnName = "allDay")
	protected boolean allDay;
	@DatabaseField(columnName = "notes")
	protected String notes;

	CalendarEvent()
	{
	}

	/**
	 * Reads an event of a stream item or of the calendar API: eventInstanceID, calendarID,
	 * calendarName, summary, description, location, startDateTime, endDateTime and allDay.
	 */
	public static CalendarEvent fromJSON(JSONObject json)
	{
		return fromJSON(json, null);
	}

	/**
	 * As fromJSON(json), with the calendar it belongs to; without one, the event's calendarID
	 * still fills the calendarID column.
	 */
	public static CalendarEvent fromJSON(JSONObject json, Cal calendar)
	{
		CalendarEvent event = new CalendarEvent();
		// Stream items name the instance eventInstanceID. Other sources may send only id, so that
		// is the fallback.
		event.id = json.optString("eventInstanceID", null);
		if (event.id == null)
		{
			event.id = json.optString("id", null);
		}
		event.calendarName = json.optString("calendarName", null);
		event.summary = json.optString("summary", null);
		event.description = json.optString("description", null);
		event.location = json.optString("location", null);
		event.allDay = json.optBoolean("allDay", false);
		// Both are null when the text is missing or matches none of the ServerDates formats.
		DateTime startTime = ServerDates.parse(json.optString("startDateTime", null));
		DateTime endTime = ServerDates.parse(json.optString("endDateTime", null));
		// A missing start becomes 0, the epoch.
		event.start = startTime != null ? startTime.getMillis() : 0;
		// A missing end takes the start, so the event has no length and populateEventMap files it
		// under its start day only.
		event.end = endTime != null ? endTime.getMillis() : event.start;
		// optInt gives 0 when calendarID is missing, so only a positive id makes a Cal holding
		// just that id. A calendar passed in always wins.
		if (calendar == null && json.optInt("calendarID") > 0)
		{
			calendar = new Cal();
			calendar.id = json.optInt("calendarID");
		}
		event.calendar = calendar;
		return event;
	}

	/**
	 * The query of "my events": the stored events the user has written notes on, by start time.
	 * Null when the query cannot be built.
	 */
	public static PreparedQuery<CalendarEvent> getMyEvents()
	{
		return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<PreparedQuery<CalendarEvent>>()
		{
			@Override
			public PreparedQuery<CalendarEvent> databaseTransaction(Data data) throws SQLException
			{
				// Both null and "" are excluded, so setting notes to "" takes an event out of my
				// events.
				return data.getEvents().queryBuilder().orderBy("start", true)
						.where().isNotNull("notes").and().ne("notes", "")
						.prepare();
			}
		});
	}

	/**
	 * All-day events first, then by start, end, summary and id.
	 */
	@Override
	public int compareTo(CalendarEvent another)
	{
		// All-day events sort first whatever their start.
		if (allDay != another.allDay)
		{
			return allDay ? -1 : 1;
		}
		if (start != another.start)
		{
			return start < another.start ? -1 : 1;
		}
		if (end != another.end)
		{
			return end < another.end ? -1 : 1;
		}
		// Summary and then id break ties, so equal times still get a fixed order.
		int bySummary = compareText(summary, another.summary);
		return bySummary != 0 ? bySummary : compareText(id, another.id);
	}

	private static int compareText(String a, String b)
	{
		if (a == null || b == null)
		{
			// Null text sorts after any text, and two nulls are equal.
			return a == null ? (b == null ? 0 : 1) : -1;
		}
		return a.compareToIgnoreCase(b);
	}

	/**
	 * Files the event under every date it covers, replacing an earlier copy of it (same id), so
	 * maps can be filled again without clearing. An end at midnight does not count its day.
	 */
	public void populateEventMap(TreeMap<LocalDate, List<CalendarEvent>> map)
	{
		// All-day events are dated in UTC, so their days do not shift with the organization's
		// zone.
		DateTimeZone zone = getZone(allDay);
		LocalDate day = new LocalDate(start, zone);
		// end is exclusive, so one minute is taken off before finding the last day. A 9:00 event
		// ending at the next midnight covers one day. An all-day event from Mar 4 00:00 to Mar 6
		// 00:00 covers Mar 4 and Mar 5. The max keeps events shorter than a minute on their start
		// day.
		LocalDate last = new LocalDate(Math.max(start, end - DateTimeConstants.MILLIS_PER_MINUTE), zone);
		while (!day.isAfter(last))
		{
			List<CalendarEvent> events = map.get(day);
			if (events == null)
			{
				events = new ArrayList<CalendarEvent>();
				map.put(day, events);
			}
			Iterator<CalendarEvent> iter = events.iterator();
			while (iter.hasNext())
			{
				CalendarEvent other = iter.next();
				// Matching by id as well as identity lets a reloaded copy replace the old one. An
				// event with a null id is only replaced by itself.
				if (other == this || (id != null && id.equals(other.id)))
				{
					iter.remove();
				}
			}
			events.add(this);
			day = day.plusDays(1);
		}
	}

	/**
	 * An insert intent for the device's calendar app, filled with this event.
	 */
	public Intent getAddToDeviceIntent()
	{
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setData(CalendarContract.Events.CONTENT_URI);
		intent.putExtra(CalendarContract.Events.TITLE, summary);
		intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
		intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
		intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay);
		return intent;
	}

	/**
	 * The date line of a stream card: "Monday, March 4" for a one-day event, "Mar 4 - Mar 6"
	 * otherwise. end is the last moment of the event.
	 */
	public static String getStreamDateString(Context context, DateTime start, DateTime end, boolean allDay)
	{
		DateTimeZone zone = getZone(allDay);
		if (isSameDay(start, end, zone))
		{
			return DateUtil.formatDateTime(start, "EEEE, MMMM d", zone);
		}
		return DateUtil.formatDateTime(start, "MMM d", zone) + " - " + DateUtil.formatDateTime(end, "MMM d", zone);
	}

	/**
	 * The time line of a stream card: the all-day label, or "9:00 AM - 10:30 AM" (with the dates
	 * for an event over several days).
	 */
	public static String getStreamTimeString(Context context, DateTime start, DateTime end, boolean allDay)
	{
		if (allDay)
		{
			return context.getString(R.string.all_day);
		}
		DateTimeZone zone = getZone(false);
		String pattern = isSameDay(start, end, zone) ? "h:mm a" : "MMM d, h:mm a";
		return DateUtil.formatDateTime(start, pattern, zone) + " - " + DateUtil.formatDateTime(end, pattern, zone);
	}

	/**
	 * The day of the month the event starts on, as the stream's date badge shows it.
	 */
	public static String getStreamStartDateNumberString(DateTime start, DateTime end, boolean allDay)
	{
		return DateUtil.formatDateTime(start, "d", getZone(allDay));
	}

	/**
	 * UTC for all-day events, else the login organization's zone. When that zone is null, the
	 * device's default zone is used.
	 */
	private static DateTimeZone getZone(boolean allDay)
	{
		DateTimeZone zone = allDay ? DateTimeZone.UTC : DateUtil.getLoginOrgTimezone();
		return zone != null ? zone : DateTimeZone.getDefault();
	}

	private static boolean isSameDay(DateTime a, DateTime b, DateTimeZone zone)
	{
		return new LocalDate(a, zone).equals(new LocalDate(b, zone));
	}

	/**
	 * The colour of the event's calendar; null when the calendar is not known.
	 */
	public Integer getCalendarColor()
	{
		// A calendar without an id also gives null.
		return calendar != null && calendar.getId() != null ? calendar.getColor() : null;
	}

	public DateTime getEnd()
	{
		return new DateTime(end, getZone(allDay));
	}

	public String getId()
	{
		return id;
	}

	public String getLocation()
	{
		return location;
	}

	public String getNotes()
	{
		return notes;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	public DateTime getStart()
	{
		return new DateTime(start, getZone(allDay));
	}

	public String getSummary()
	{
		return summary;
	}

	public boolean isAllDay()
	{
		return allDay;
	}
}
