package net.dorrilin.common.model;

import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONObject;

/**
 * A calendar of an organization (table Calendar): NATIVE (its events are shown in the app) or WEB
 * (a page at url), in the DEFAULT or the CAFETERIA category. Each calendar gets a colour of its own
 * when first stored.
 */
@DatabaseTable(tableName = "Calendar")
public class Cal extends BasicInfo
{
	/** The colours given to calendars in turn, as they are first stored. */
	private static final int[] COLORS = {
		0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA,
		0xFF00ACC1, 0xFFD81B60, 0xFF6D4C41, 0xFF3949AB, 0xFF7CB342
	};

	/**
	 * Keyed by caller; filled by loadCalendarsWithCompletion and emptied when the load finishes.
	 * Touched from the main thread only.
	 */
	private static Map<String, CalendarsLoadedCallback> callbacks = new HashMap<String, CalendarsLoadedCallback>();
	/** Non-null only while a load is running. */
	private static LoadCalendarsTask loadTask;

	@DatabaseField(columnName = "type", index = true)
	protected String type;
	@DatabaseField(columnName = "category", index = true)
	protected String category;
	@DatabaseField(columnName = "url")
	protected String url;
	@DatabaseField(columnName = "calendarSource")
	protected String calendarSource;
	/**
	 * Null until insertOrUpdate picks one; getColor then falls back on the id.
	 */
	@DatabaseField(columnName = "color")
	protected Integer color;

	Cal()
	{
	}

	public interface CalendarsLoadedCallback
	{
		public void calendarsLoaded(List<Cal> calendars);
	}

	/**
	 * Reads calendarID, name, calendarType (stored upper case as type), category (DEFAULT when
	 * absent), url, calendarSource and organizationID (used when no organization is given). Null
	 * for a missing object or one without a calendarID.
	 */
	public static Cal fromJSON(JSONObject json, Organization organization)
	{
		if (json == null || json.optInt("calendarID") <= 0)
		{
			return null;
		}
		Cal cal = new Cal();
		cal.id = json.optInt("calendarID");
		cal.organization = organizationOrStub(organization, json, "organizationID");
		cal.updateFromJSON(json);
		return cal;
	}

	/**
	 * Stores the calendar of the JSON: a stored one is updated from it (keeping its colour and
	 * whatever the JSON leaves out), a new one is inserted. Null for a missing object or one
	 * without a calendarID.
	 */
	public static Cal insertOrUpdate(JSONObject json, Dao<Cal, Integer> dao) throws SQLException
	{
		if (json == null || json.optInt("calendarID") <= 0)
		{
			return null;
		}
		// An existing row is updated in place, so its colour and organization survive.
		Cal stored = dao.queryForId(json.optInt("calendarID"));
		if (stored == null)
		{
			Cal cal = fromJSON(json, null);
			cal.insertOrUpdate(dao);
			return cal;
		}
		stored.updateFromJSON(json);
		// A stored calendar without an organization takes the one named in the JSON, if any.
		if (stored.organization == null)
		{
			stored.organization = organizationOrStub(null, json, "organizationID");
		}
		dao.update(stored);
		return stored;
	}

	/**
	 * Takes the name, type, category, url and calendar source of the JSON; the id, organization
	 * and colour stay.
	 */
	public void updateFromJSON(JSONObject json)
	{
		name = json.optString("name", null);
		String calendarType = json.optString("calendarType", null);
		// Upper-cased so that the stored type matches NATIVE or WEB whatever case the server uses.
		type = calendarType == null ? null : calendarType.toUpperCase();
		// An absent category is stored as DEFAULT.
		category = json.optString("category", "DEFAULT").toUpperCase();
		url = json.optString("url", null);
		calendarSource = json.optString("calendarSource", null);
	}

	/**
	 * Inserts this calendar with the next colour, or updates its stored row keeping the stored
	 * colour.
	 */
	public void insertOrUpdate(Dao<Cal, Integer> dao) throws SQLException
	{
		Cal stored = dao.queryForId(id);
		if (stored == null)
		{
			if (color == null)
			{
				// The colour comes from the count of stored rows. With 3 rows stored, the new one
				// gets COLORS[3]; the eleventh calendar gets COLORS[0] again.
				color = COLORS[(int) (dao.countOf() % COLORS.length)];
			}
			dao.create(this);
		}
		else
		{
			if (color == null)
			{
				// This object carries no colour of its own, so the stored one is kept rather than
				// written over with null.
				color = stored.color;
			}
			dao.update(this);
		}
	}

	/**
	 * The calendar's colour; one picked from its id when none was stored.
	 */
	public int getColor()
	{
		if (color != null)
		{
			return color;
		}
		// For example, id 13 gives COLORS[3]; a null id gives COLORS[0].
		return COLORS[(id == null ? 0 : Math.abs(id)) % COLORS.length];
	}

	public boolean isCafeteria()
	{
		return "CAFETERIA".equalsIgnoreCase(category);
	}

	/**
	 * Hands the stored calendars to the callback on the main thread once they are read. Callbacks
	 * are keyed, so a second one with the same key replaces the first; one load serves every
	 * callback registered while it runs.
	 */
	public static void loadCalendarsWithCompletion(String key, CalendarsLoadedCallback callback)
	{
		callbacks.put(key, callback);
		// Only one load runs at a time; callbacks added while it runs are served by it.
		if (loadTask == null)
		{
			loadTask = new LoadCalendarsTask();
			PLUtil.executePooledAsyncTask(loadTask, new Void[0]);
		}
	}

	public static void cancelCalendarsLoadedCallback(String key)
	{
		callbacks.remove(key);
	}

	/**
	 * Cancels a running load; the callbacks still registered are kept for the next load.
	 */
	public static void stopCalendarLoading()
	{
		if (loadTask != null)
		{
			// A cancelled AsyncTask never reaches onPostExecute, so the registered callbacks wait
			// for the next load.
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	private static class LoadCalendarsTask extends AsyncTask<Void, Void, List<Cal>>
	{
		@Override
		protected List<Cal> doInBackground(Void... params)
		{
			List<Cal> calendars = DatabaseUtil.queryForAll(Cal.class);
			// Callbacks always get a list, empty when the query returns null.
			return calendars != null ? calendars : new ArrayList<Cal>();
		}

		@Override
		protected void onPostExecute(List<Cal> result)
		{
			// A load that was stopped, or superseded by a newer one, hands nothing to the
			// callbacks.
			if (loadTask != this)
			{
				return;
			}
			loadTask = null;
			// The callbacks are taken out first, so one that starts a new load registers for it.
			List<Map.Entry<String, CalendarsLoadedCallback>> waiting = new ArrayList<Map.Entry<String, CalendarsLoadedCallback>>(callbacks.entrySet());
			callbacks.clear();
			for (Map.Entry<String, CalendarsLoadedCallback> entry : waiting)
			{
				PLLog.debug("Calendars loaded for " + entry.getKey());
				// Every callback gets the same list.
				entry.getValue().calendarsLoaded(result);
			}
		}
	}
}
