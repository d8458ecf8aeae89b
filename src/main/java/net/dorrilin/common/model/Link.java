package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/**
 * A custom link of an organization, such as a sports score page (type SPORTSCORE) or a sports
 * web site (type SPORTWEBSITE).
 */
@DatabaseTable(tableName = "Link")
public class Link
{
	@DatabaseField(id = true, columnName = "_id")
	protected int id;
	@DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true, index = true)
	protected Organization organization;
	@DatabaseField(columnName = "name")
	protected String name;
	@DatabaseField(columnName = "type", index = true)
	protected String type;
	@DatabaseField(columnName = "url")
	protected String url;
	@DatabaseField(columnName = "iconID")
	protected String iconID;
	@DatabaseField(columnName = "iconURL")
	protected String iconURL;

	Link()
	{
	}

	/**
	 * Reads customLinkID, name, type, url, iconID, iconURL and orgID (used when no organization is
	 * given). Null for a missing object or one without a customLinkID.
	 */
	public static Link fromJson(JSONObject json, Organization organization)
	{
		// optInt gives 0 for a missing or non-numeric customLinkID, so those are rejected.
		if (json == null || json.optInt("customLinkID") <= 0)
		{
			return null;
		}
		Link link = new Link();
		link.id = json.optInt("customLinkID");
		link.name = json.optString("name", null);
		link.type = json.optString("type", null);
		link.url = json.optString("url", null);
		link.iconID = json.optString("iconID", null);
		link.iconURL = json.optString("iconURL", null);
		// Links name their organization orgID, not organizationID.
		link.organization = BasicInfo.organizationOrStub(organization, json, "orgID");
		return link;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getUrl()
	{
		return url;
	}
}
