package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.R;

import org.json.JSONObject;

/**
 * A news, sports or superintendent feed of an organization (mashID 1, 2 or 3), of a type such as
 * RSS, TWITTER or FACEBOOK. Its entries are Articles.
 */
@DatabaseTable(tableName = "Feed")
public class Feed extends BasicInfo
{
	@DatabaseField(columnName = "mashID", index = true)
	protected Integer mashID;
	@DatabaseField(columnName = "mashName")
	protected String mashName;
	@DatabaseField(columnName = "type")
	protected String type;
	@DatabaseField(columnName = "url")
	protected String url;

	Feed()
	{
	}

	/**
	 * Reads feedID, name, mashID, mashName, type, url and organizationID (used when no
	 * organization is given). Null for a missing object or one without a feedID.
	 */
	public static Feed fromJSON(JSONObject json, Organization organization)
	{
		// optInt gives 0 for a missing or non-numeric feedID, so those are rejected.
		if (json == null || json.optInt("feedID") <= 0)
		{
			return null;
		}
		Feed feed = new Feed();
		feed.id = json.optInt("feedID");
		feed.name = json.optString("name", null);
		// A missing mashID is stored as 0, not null.
		feed.mashID = json.optInt("mashID");
		feed.mashName = json.optString("mashName", null);
		feed.type = json.optString("type", null);
		feed.url = json.optString("url", null);
		feed.organization = organizationOrStub(organization, json, "organizationID");
		return feed;
	}

	/**
	 * The small icon of a feed or media source type; the app's own icon for any other type.
	 */
	public static int getTypeImageResource(String feedType)
	{
		// Upper-casing makes the match case-insensitive. Null becomes "", since a switch on a null
		// String throws NullPointerException.
		String type = feedType == null ? "" : feedType.toUpperCase();
		switch (type)
		{
		case "TWITTER":
			return R.drawable.ic_twitter_new;
		case "FACEBOOK":
			return R.drawable.ic_facebook_new;
		case "YOUTUBE":
			return R.drawable.ic_youtube_new;
		case "INSTAGRAM":
			return R.drawable.ic_instagram_new;
		case "RSS":
			return R.drawable.ic_rss;
		case "SCHOOLWIRES":
			return R.drawable.ic_website_new;
		case "DROPBOX":
			return R.drawable.ic_dropbox_small;
		case "FLICKR":
			return R.drawable.ic_flickr;
		default:
			return R.drawable.ic_parentlink_small;
		}
	}

	public Integer getMashID()
	{
		return mashID;
	}

	/**
	 * The feed type; "" when unknown, so callers can switch on it.
	 */
	public String getType()
	{
		// A switch on a null String throws NullPointerException.
		return type == null ? "" : type;
	}
}
