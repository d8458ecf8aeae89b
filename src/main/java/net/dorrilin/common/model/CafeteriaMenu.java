package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/**
 * A cafeteria menu of an organization, kept by a menu service named by its menu type (e.g.
 * NUTRISLICE). Its days appear in the stream as CafeteriaMenuDays.
 */
@DatabaseTable(tableName = "CafeteriaMenu")
public class CafeteriaMenu extends BasicInfo
{
	@DatabaseField(columnName = "menuType")
	protected String menuType;
	@DatabaseField(columnName = "url")
	protected String url;

	CafeteriaMenu()
	{
	}

	/**
	 * Reads id, name, menuType, url and organizationID (used when no organization is given).
	 * Null only for a missing object.
	 */
	public static CafeteriaMenu fromJSON(JSONObject json, Organization organization)
	{
		if (json == null)
		{
			return null;
		}
		CafeteriaMenu menu = new CafeteriaMenu();
		// 0 when absent; unlike Cal, a menu without an id is still returned.
		menu.id = json.optInt("id");
		menu.updateFromJson(json, organization);
		return menu;
	}

	/**
	 * Takes the name, menu type, url and organization of the JSON; the id stays.
	 */
	public void updateFromJson(JSONObject json, Organization organization)
	{
		name = json.optString("name", null);
		menuType = json.optString("menuType", null);
		url = json.optString("url", null);
		Organization org = organizationOrStub(organization, json, "organizationID");
		// With no organization given and none in the JSON, the current one stays.
		if (org != null)
		{
			this.organization = org;
		}
	}

	/**
	 * The menu service; "" when unknown, so callers can switch on it.
	 */
	public String getMenuType()
	{
		return menuType == null ? "" : menuType;
	}
}
