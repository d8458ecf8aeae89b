package net.dorrilin.common.model;

import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLLog;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One card of the activity stream. The server sends each item as a flat JSON object with its
 * group (feedEntries, media, flyers, marketplace, menuDays, calendarEvents, alerts, messages,
 * status), its key (id) and its time; that object is the item's detail. The id is
 * "group - key", e.g. "messages - 42". Items are cached in the StreamItem table to be shown
 * before the server answers; ads are inserted by the list and never stored. The natural order is
 * newest first.
 */
@DatabaseTable(tableName = "StreamItem")
public class StreamItem implements Comparable<StreamItem>
{
	/** The kinds of card, with the group the server files each under. */
	public enum Type
	{
		/**
		 * The group strings must equal the server's group exactly. forGroup matches
		 * case-sensitively.
		 */
		FEED_ENTRY("feedEntries"),
		MEDIA_ENTRY("media"),
		FLYER("flyers"),
		MARKETPLACE("marketplace"),
		CAFETERIA_MENU_DAY("menuDays"),
		ACADEMIC_ALERT("alerts"),
		CALENDAR_EVENT("calendarEvents"),
		ORG_STATUS("status"),
		INBOX_MESSAGE("messages"),
		ADVERTISEMENT("ads");

		// The names the home tab's older card adapter gives the same kinds of card.
		public static final Type COMMUNICATION = FEED_ENTRY;
		public static final Type SOCIAL_POST = FEED_ENTRY;
		public static final Type BLOG_POST = MEDIA_ENTRY;
		public static final Type PEACHJAR_FLYER = FLYER;
		public static final Type MARKETPLACE_PROMOTION = MARKETPLACE;
		public static final Type NUTRISLICE_MENU = CAFETERIA_MENU_DAY;
		public static final Type ENCOMPASS_TEACHER = ACADEMIC_ALERT;
		public static final Type SPONSORED_ORG = ORG_STATUS;
		public static final Type MESSAGE = INBOX_MESSAGE;
		public static final Type AD = ADVERTISEMENT;

		private final String group;

		Type(String group)
		{
			this.group = group;
		}

		static Type forGroup(String group)
		{
			for (Type type : values())
			{
				// An unknown group gives null, and fromJson drops the item.
				if (type.group.equals(group))
				{
					return type;
				}
			}
			return null;
		}
	}

	/** View types of the home tab's category cards. */
	public static final int FEED_TOP_STORIES = 0;
	public static final int FEED_NEWS = 1;

	/**
	 * Always "group - key", built by idFor. invalidItems ids are built the same way, so the two
	 * must stay in step.
	 */
	@DatabaseField(id = true, columnName = "_id")
	protected String id;
	/**
	 * ORMLite stores the enum by its name, so renaming a constant leaves cached rows unreadable.
	 */
	@DatabaseField(columnName = "type")
	protected Type type;
	@DatabaseField(columnName = "group", index = true)
	protected String group;
	/** The key as JSON text, so that a number, a text or an array reads back as it came. */
	@DatabaseField(columnName = "key")
	protected String key;
	@DatabaseField(columnName = "time", dataType = DataType.DATE_TIME, index = true)
	protected DateTime time;
	/**
	 * LONG_STRING because a whole item's JSON can exceed an ordinary string column.
	 */
	@DatabaseField(columnName = "detail", dataType = DataType.LONG_STRING)
	protected String detailText;
	@DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true, index = true)
	protected Organization organization;
	@DatabaseField(columnName = "feedID", index = true)
	protected Integer feedID;
	@DatabaseField(columnName = "calendarID", index = true)
	protected Integer calendarID;
	@DatabaseField(columnName = "mediaSourceID", index = true)
	protected Integer mediaSourceID;
	@DatabaseField(columnName = "cafeteriaMenuID", index = true)
	protected Integer cafeteriaMenuID;
	@DatabaseField(columnName = "private")
	protected boolean isPrivate;
	@DatabaseField(columnName = "alertType", index = true)
	protected String alertType;

	/**
	 * These are not columns. They are built lazily from detailText and the JSON after a row is
	 * loaded.
	 */
	private JSONObject detail;
	private Advertisement ad;
	private CalendarEvent calendarEvent;
	private Article feedEntry;

	StreamItem()
	{
	}

	/**
	 * The item of a stream JSON object, or null when its group is not one of a known type. Its
	 * organization is the stored one, else the one the response's sources.organizations
	 * describes, else one holding only the id.
	 */
	public static StreamItem fromJson(JSONObject item, JSONObject response)
	{
		String group = item.optString("group", "");
		Type type = Type.forGroup(group);
		// Ads are placed by the list through forAd and never come from the server's stream.
		if (type == null || type == Type.ADVERTISEMENT)
		{
			return null;
		}
		StreamItem streamItem = new StreamItem();
		streamItem.type = type;
		streamItem.group = group;
		streamItem.detail = item;
		streamItem.detailText = item.toString();
		// The key must be found before the id, which is built from it.
		Object key = keyOf(item, type);
		streamItem.key = encodeKey(key);
		streamItem.id = idFor(group, key);
		streamItem.time = ServerDates.parse(item.optString("time", null));
		streamItem.feedID = optInteger(item, "feedID");
		streamItem.calendarID = optInteger(item, "calendarID");
		streamItem.mediaSourceID = optInteger(item, "mediaSourceID");
		// The cafeteriaMenuID column is read from the item's menuID.
		streamItem.cafeteriaMenuID = optInteger(item, "menuID");
		streamItem.isPrivate = item.optBoolean("private", false);
		streamItem.alertType = item.optString("alertType", null);
		streamItem.organization = organizationFor(item, response);
		return streamItem;
	}

	/**
	 * The card of an ad placed in the stream at the given time. An ad can be placed more than
	 * once, so its id also holds the time.
	 */
	public static StreamItem forAd(Advertisement ad, DateTime time)
	{
		StreamItem item = new StreamItem();
		item.type = Type.ADVERTISEMENT;
		item.group = Type.ADVERTISEMENT.group;
		item.key = encodeKey(ad.getId());
		// An ad with id 7 placed at millis 1000 gets "ads - 7 - 1000". A null time gives "ads - 7
		// - 0".
		item.id = idFor(item.group, ad.getId()) + " - " + (time != null ? time.getMillis() : 0);
		item.time = time;
		// An ad card carries no server JSON.
		item.detail = new JSONObject();
		item.ad = ad;
		return item;
	}

	/**
	 * A message is keyed by its messageID, a menu day by "menuID-date", a status without an id by
	 * its orgIDs; anything else by its id, else its time.
	 */
	private static Object keyOf(JSONObject item, Type type)
	{
		// For messages, messageID wins over id.
		if (type == Type.INBOX_MESSAGE && item.has("messageID"))
		{
			return item.opt("messageID");
		}
		// A JSON null id falls through instead of keying the item as "null".
		if (item.has("id") && !item.isNull("id"))
		{
			return item.opt("id");
		}
		if (type == Type.CAFETERIA_MENU_DAY && item.has("menuID"))
		{
			// getKeyAsInteger(0) reads menuID back by splitting this text on '-'.
			return item.optInt("menuID") + "-" + item.optString("date");
		}
		if (type == Type.ORG_STATUS && item.has("orgIDs"))
		{
			return item.opt("orgIDs");
		}
		// A missing time gives "", so the id is "group - ".
		return item.optString("time", "");
	}

	private static String idFor(String group, Object key)
	{
		// The key is written with toString. A status keyed by orgIDs [3,4] gets "status - [3,4]".
		return group + " - " + key;
	}

	private static String encodeKey(Object key)
	{
		if (key == null)
		{
			return null;
		}
		if (key instanceof String)
		{
			// Quoting keeps a text key a text when getKey reads it back. "12" is stored as
			// "\"12\"" and returns the text "12", not the number 12.
			return JSONObject.quote((String) key);
		}
		return String.valueOf(key);
	}

	private static Integer optInteger(JSONObject item, String name)
	{
		// Null when the key is missing or JSON null. A non-numeric value gives 0.
		return item.has(name) && !item.isNull(name) ? Integer.valueOf(item.optInt(name)) : null;
	}

	private static Organization organizationFor(JSONObject item, JSONObject response)
	{
		int orgID = 0;
		// The first of these keys with a positive value wins.
		for (String name : new String[] { "organizationID", "orgID", "orgId", "displayOrgID" })
		{
			orgID = item.optInt(name);
			if (orgID > 0)
			{
				break;
			}
		}
		if (orgID <= 0)
		{
			return null;
		}
		// A stored organization is preferred over the response's copy.
		Organization organization = DatabaseUtil.queryForId(Organization.class, orgID);
		if (organization != null)
		{
			return organization;
		}
		JSONObject sources = response != null ? response.optJSONObject("sources") : null;
		JSONObject orgs = sources != null ? sources.optJSONObject("organizations") : null;
		JSONObject orgJSON = orgs != null ? orgs.optJSONObject(String.valueOf(orgID)) : null;
		if (orgJSON != null)
		{
			organization = new Organization(orgJSON);
			// The id is the key under sources.organizations, so it is set here.
			organization.setId(orgID);
			return organization;
		}
		// Only the id is known, which is still enough for the organizationID column.
		organization = new Organization();
		organization.setId(orgID);
		return organization;
	}

	/**
	 * Newest first; items of the same time by id.
	 */
	@Override
	public int compareTo(StreamItem another)
	{
		// Items without a time sort last. Two items without one are ordered by id.
		if (time == null || another.time == null)
		{
			if (time != another.time)
			{
				return time == null ? 1 : -1;
			}
		}
		else if (!time.isEqual(another.time))
		{
			// Reversed, so newer times come first.
			return another.time.compareTo(time);
		}
		return id.compareTo(another.id);
	}

	/**
	 * The item's JSON object as the server sent it.
	 */
	public JSONObject getDetail()
	{
		if (detail == null)
		{
			try
			{
				// Unreadable stored text gives an empty object rather than failing the card.
				detail = detailText != null ? new JSONObject(detailText) : new JSONObject();
			}
			catch (JSONException e)
			{
				PLLog.error("Unreadable stream item detail " + id, e);
				detail = new JSONObject();
			}
		}
		return detail;
	}

	/**
	 * The key: a number, a text or an array, as the server sent it.
	 */
	public Object getKey()
	{
		if (key == null)
		{
			return null;
		}
		try
		{
			// nextValue turns "42" into a number, "\"a\"" into a text and "[3,4]" into a
			// JSONArray. Text that will not parse is returned as stored.
			return new JSONTokener(key).nextValue();
		}
		catch (JSONException e)
		{
			return key;
		}
	}

	public Integer getKeyAsInteger()
	{
		return getKeyAsInteger(0);
	}

	/**
	 * One number of the key: a number key is its only number, a text key holds numbers joined by
	 * '-', an array key holds them as elements. Null when there is no such number.
	 */
	public Integer getKeyAsInteger(int index)
	{
		Object value = getKey();
		if (value instanceof JSONArray)
		{
			// For an array key the element is taken, then read as its own key at index 0. Key
			// [3,4] at index 1 gives 4.
			value = ((JSONArray) value).opt(index);
			index = 0;
		}
		if (value instanceof Number)
		{
			// A number key has only index 0, and intValue truncates any fraction.
			return index == 0 ? Integer.valueOf(((Number) value).intValue()) : null;
		}
		if (value instanceof String)
		{
			// Text "5-abc" gives 5 at index 0 and null at index 1.
			String[] parts = ((String) value).split("-");
			if (index < parts.length)
			{
				try
				{
					return Integer.valueOf(parts[index].trim());
				}
				catch (NumberFormatException e)
				{
					return null;
				}
			}
		}
		return null;
	}

	public Advertisement getAd()
	{
		return ad;
	}

	/**
	 * The menu day of a CAFETERIA_MENU_DAY item; null for other items.
	 */
	public CafeteriaMenuDay getCafeteriaMenuDay()
	{
		// A new object is made on every call.
		return type == Type.CAFETERIA_MENU_DAY ? new CafeteriaMenuDay(getDetail()) : null;
	}

	/**
	 * The event of a CALENDAR_EVENT item; null for other items.
	 */
	public CalendarEvent getCalendarEvent()
	{
		if (calendarEvent == null && type == Type.CALENDAR_EVENT)
		{
			// Built once and kept for later calls.
			calendarEvent = CalendarEvent.fromJSON(getDetail());
		}
		return calendarEvent;
	}

	/**
	 * The feed entry of a FEED_ENTRY item; null for other items.
	 */
	public Article getFeedEntry()
	{
		if (feedEntry == null && type == Type.FEED_ENTRY)
		{
			feedEntry = Article.fromJSON(getDetail(), null);
		}
		return feedEntry;
	}

	public String getGroup()
	{
		return group;
	}

	public String getId()
	{
		return id;
	}

	public Organization getOrganization()
	{
		return organization;
	}

	public DateTime getTime()
	{
		return time;
	}

	public Type getType()
	{
		return type;
	}

	public boolean isAd()
	{
		return type == Type.ADVERTISEMENT;
	}

	public boolean isAlert()
	{
		return type == Type.ACADEMIC_ALERT;
	}

	public boolean isCalendarEvent()
	{
		return type == Type.CALENDAR_EVENT;
	}

	public boolean isMenuDay()
	{
		return type == Type.CAFETERIA_MENU_DAY;
	}

	public boolean isStatus()
	{
		return type == Type.ORG_STATUS;
	}

	/**
	 * Deletes every cached item.
	 */
	public static void deleteAllItems()
	{
		DatabaseUtil.deleteAll(StreamItem.class);
	}

	/**
	 * Deletes the cached items with those ids.
	 */
	public static void deleteItems(final List<String> ids)
	{
		if (ids == null || ids.isEmpty())
		{
			return;
		}
		DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>()
		{
			@Override
			public Integer databaseTransaction(Data data) throws SQLException
			{
				return data.getStreamItems().deleteIds(ids);
			}
		});
	}

	/**
	 * Deletes the cached alerts of that alert type.
	 */
	public static void deleteItemsForAlertType(final String alertType)
	{
		DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>()
		{
			@Override
			public Integer databaseTransaction(Data data) throws SQLException
			{
				DeleteBuilder<StreamItem, String> delete = data.getStreamItems().deleteBuilder();
				// SelectArg binds alertType as an argument rather than writing it into the SQL.
				delete.where().eq("group", Type.ACADEMIC_ALERT.group).and().eq("alertType", new SelectArg(alertType));
				return delete.delete();
			}
		});
	}

	/**
	 * Stores a page of items in one transaction, after deleting the cached items that the
	 * response's invalidItems names ({group: [key, ...]}). Ads are not stored. The list is copied
	 * when the task is made, so the caller may go on changing it.
	 */
	public static class CreateOrUpdateTask extends AsyncTask<Void, Void, Void>
	{
		private final List<StreamItem> items;
		private final JSONObject response;

		public CreateOrUpdateTask(List<StreamItem> items, JSONObject response)
		{
			// The copy is made here, before doInBackground runs on another thread.
			this.items = new ArrayList<StreamItem>(items);
			this.response = response;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Void>()
			{
				@Override
				public Void databaseTransaction(Data data) throws SQLException
				{
					Dao<StreamItem, String> dao = data.getStreamItems();
					List<String> invalidIDs = invalidItemIDs();
					// Deleting before the writes lets an invalidated item that is also in this
					// page be stored again.
					if (!invalidIDs.isEmpty())
					{
						dao.deleteIds(invalidIDs);
					}
					for (StreamItem item : items)
					{
						// Items after a cancel are not written.
						if (isCancelled())
						{
							break;
						}
						if (!item.isAd())
						{
							// createOrUpdate is keyed by id, so a re-sent item replaces its cached
							// row.
							dao.createOrUpdate(item);
						}
					}
					return null;
				}
			});
			return null;
		}

		private List<String> invalidItemIDs()
		{
			List<String> ids = new ArrayList<String>();
			JSONObject invalid = response != null ? response.optJSONObject("invalidItems") : null;
			if (invalid == null)
			{
				return ids;
			}
			Iterator<String> groups = invalid.keys();
			while (groups.hasNext())
			{
				String group = groups.next();
				JSONArray keys = invalid.optJSONArray(group);
				for (int i = 0; keys != null && i < keys.length(); i++)
				{
					// opt keeps the key's JSON type, so numeric key 42 under "messages" gives
					// "messages - 42", the same id fromJson built.
					ids.add(idFor(group, keys.opt(i)));
				}
			}
			return ids;
		}
	}

	/** The mash of a news card ("1" for top stories), from its detail. */
	public String getCategory()
	{
		// "" when the detail has no mashID.
		return getDetail().optString("mashID");
	}

	public String getMashName()
	{
		return getDetail().optString("mashName");
	}

	public String getMashColor()
	{
		return getDetail().optString("mashColor");
	}

	/** The card's image URL, "0" when it has none. */
	public String getImage()
	{
		return getDetail().optString("imgUrl", "0");
	}
}
