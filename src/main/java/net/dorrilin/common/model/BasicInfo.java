package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONObject;

/**
 * What every content source of an organization has (Feed, Cal, MediaSource, CafeteriaMenu): its
 * server id, a name and the organization it belongs to (column organizationID).
 */
public abstract class BasicInfo
{
	@DatabaseField(id = true, columnName = "_id")
	protected Integer id;
	@DatabaseField(columnName = "name")
	protected String name;
	/**
	 * Only the organization's id is stored in this column.
	 */
	@DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true, index = true)
	protected Organization organization;

	public Integer getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public Organization getOrganization()
	{
		return organization;
	}

	/**
	 * The given organization, else one holding only the "organizationID" of the JSON (enough for
	 * the foreign column), else null.
	 */
	static Organization organizationOrStub(Organization organization, JSONObject json, String key)
	{
		if (organization != null)
		{
			return organization;
		}
		int orgID = json.optInt(key);
		// A missing or non-positive id gives null, so callers can leave the organization they
		// already have.
		if (orgID <= 0)
		{
			return null;
		}
		// Only the id is set, which is all the foreign column needs.
		Organization stub = new Organization();
		stub.setId(orgID);
		return stub;
	}
}
