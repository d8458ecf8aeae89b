package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/**
 * A community media source of an organization (a web site, Dropbox, Instagram, Facebook or
 * Flickr album, by type).
 */
@DatabaseTable(tableName = "MediaSource")
public class MediaSource extends BasicInfo
{
	@DatabaseField(columnName = "type")
	protected String type;
	@DatabaseField(columnName = "externalID")
	protected String externalID;
	@DatabaseField(columnName = "externalName")
	protected String externalName;

	MediaSource()
	{
	}

	/**
	 * Reads id, name, type, externalID, externalName and organizationID (used when no
	 * organization is given). Null for a missing object or one without an id.
	 */
	public static MediaSource fromJSON(JSONObject json, Organization organization)
	{
		// The key is "id". A missing or non-numeric value gives 0 and is rejected.
		if (json == null || json.optInt("id") <= 0)
		{
			return null;
		}
		MediaSource source = new MediaSource();
		source.id = json.optInt("id");
		source.name = json.optString("name", null);
		source.type = json.optString("type", null);
		source.externalID = json.optString("externalID", null);
		source.externalName = json.optString("externalName", null);
		source.organization = organizationOrStub(organization, json, "organizationID");
		return source;
	}

	/**
	 * The source type; "" when unknown, so callers can switch on it.
	 */
	public String getType()
	{
		// A switch on a null String throws NullPointerException.
		return type == null ? "" : type;
	}
}
