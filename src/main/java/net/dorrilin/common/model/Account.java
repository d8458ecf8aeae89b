package net.dorrilin.common.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Iterator;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in account, or an account related to it (a student of a parent, for example), as
 * the home screen's accountInfo gives it. Each account keeps its organizations, which may name a
 * cafeteria app (cafeteriaExternalApp) or a cafeteria web page (cafeteriaUrl).
 */
@DatabaseTable(tableName = "Account")
public class Account
{
	@DatabaseField(id = true, columnName = "_id")
	protected Integer id;
	@DatabaseField(columnName = "name")
	protected String name;
	@DatabaseField(columnName = "firstName")
	protected String firstName;
	@DatabaseField(columnName = "lastName")
	protected String lastName;
	@DatabaseField(columnName = "profilePicUrl")
	protected String profilePicUrl;
	@DatabaseField(columnName = "organizations")
	protected String organizations;

	Account()
	{
	}

	private Account(JSONObject json)
	{
		id = json.optInt("id");
		// Absent fields stay null rather than "".
		name = json.optString("name", null);
		firstName = json.optString("firstName", null);
		lastName = json.optString("lastName", null);
		profilePicUrl = json.optString("profilePicUrl", null);
		JSONArray orgs = json.optJSONArray("organizations");
		// The organizations are stored as JSON text in one column and parsed again by
		// getOrganization.
		organizations = orgs != null ? orgs.toString() : null;
	}

	/**
	 * Stores the account of the accountInfo object (id, name, firstName, lastName, profilePicUrl,
	 * organizations) and every account object with an id found in its relationships (an array of
	 * accounts, or an object whose values are such arrays). Returns the stored main account, or
	 * null when the object has no id. Its id becomes the signed-in account's (PLUtil.getMyAccountID).
	 */
	public static Account saveAccount(JSONObject accountInfo) throws SQLException
	{
		// A missing object, or an id that is missing, 0 or negative, stores nothing and leaves the
		// signed-in id and permissions as they were.
		if (accountInfo == null || accountInfo.optInt("id") <= 0)
		{
			return null;
		}
		Dao<Account, Integer> dao = Data.getInstance().getOrCreateDao(Account.class);
		Account account = new Account(accountInfo);
		// createOrUpdate writes every column, so a field this JSON lacks becomes null in the
		// stored row.
		dao.createOrUpdate(account);
		// The signed-in account: the Reach badge and pages and the delivery preferences name it.
		PLUtil.setMyAccountID(account.id);
		// Its permissions decide the settings rows it may use (PLUtil.checkPermission).
		JSONArray permissions = accountInfo.optJSONArray("permissions");
		// Without a "permissions" array, the stored list stays as it was.
		if (permissions != null)
		{
			SettingsManager.setStringList(Setting.Permissions, PLUtil.stringListFromJSONArray(permissions));
		}

		Object relationships = accountInfo.opt("relationships");
		// A relationships value that is neither an array nor an object is ignored.
		if (relationships instanceof JSONArray)
		{
			saveRelated((JSONArray) relationships, dao);
		}
		else if (relationships instanceof JSONObject)
		{
			JSONObject groups = (JSONObject) relationships;
			Iterator<String> keys = groups.keys();
			while (keys.hasNext())
			{
				JSONArray related = groups.optJSONArray(keys.next());
				if (related != null)
				{
					saveRelated(related, dao);
				}
			}
		}
		return account;
	}

	private static void saveRelated(JSONArray related, Dao<Account, Integer> dao) throws SQLException
	{
		for (int i = 0; i < related.length(); i++)
		{
			JSONObject json = related.optJSONObject(i);
			// Entries that are not objects or lack a positive id are skipped. Related accounts
			// never change the signed-in id or permissions.
			if (json != null && json.optInt("id") > 0)
			{
				dao.createOrUpdate(new Account(json));
			}
		}
	}

	/**
	 * The account's entry for that organization, or null.
	 */
	private JSONObject getOrganization(int orgID)
	{
		if (!PLUtil.validateString(organizations))
		{
			return null;
		}
		JSONArray orgs;
		try
		{
			// Stored text that does not parse counts as no organizations.
			orgs = new JSONArray(organizations);
		}
		catch (org.json.JSONException e)
		{
			return null;
		}
		for (int i = 0; i < orgs.length(); i++)
		{
			JSONObject org = orgs.optJSONObject(i);
			if (org != null && org.optInt("id") == orgID)
			{
				return org;
			}
		}
		return null;
	}

	public String getName()
	{
		return name;
	}

	public String getProfilePicUrl()
	{
		return profilePicUrl;
	}

	public boolean hasCafeteriaAppOrUrl(int orgID)
	{
		return getCafeteriaAppOrUrl(orgID) != null;
	}

	/**
	 * For that organization, the cafeteria app (a JSONObject for ExternalApp.launch) when there is
	 * one, else the cafeteria web page (a String), else null.
	 */
	public Object getCafeteriaAppOrUrl(int orgID)
	{
		JSONObject org = getOrganization(orgID);
		if (org == null)
		{
			return null;
		}
		// An app wins over a web page when both are given.
		JSONObject app = org.optJSONObject("cafeteriaExternalApp");
		if (app != null)
		{
			return app;
		}
		String url = org.optString("cafeteriaUrl", null);
		// A blank or invalid URL counts as none.
		return PLUtil.validateString(url) ? url : null;
	}
}
