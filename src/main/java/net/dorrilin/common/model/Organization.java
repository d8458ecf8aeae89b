/*
 * Defines the organization record that is stored in the ORMLite table "Organization" and built
 * from server JSON, plus static helpers that load, group and describe organizations. A caller
 * registers a keyed callback with loadOrganizationsWithCompletion, which starts at most one
 * LoadOrganizationsTask at a time. That task reads a short-lived cache, then the database, and
 * fetches from the API when the data is stale or the table is empty. saveOrganizations parses the
 * fetched JSON, records the admin permission id lists in settings and upserts every row in one
 * transaction. The static cache, callbacks map and loadOrgsTask are shared by all callers, and the
 * grouping helpers turn organizations or raw query rows into a flat list of header strings
 * followed by their items.
 */
package net.dorrilin.common.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.TempCache;
import net.dorrilin.common.util.VolleyFuture;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Natural ordering is by name, ignoring case, while equals and hashCode use only id, so two
 * different organizations with the same name compare as 0 without being equal.
 */
@DatabaseTable(tableName = "Organization")
public class Organization implements Comparable<Organization>, Serializable, PLFilter.PLFilterable {
	/**
	 * Only the key "orgs" is used; LoadOrganizationsTask stores the whole loaded list there with a
	 * lifetime of 1000 ms.
	 */
	private static TempCache<String, List<Organization>> cache = new TempCache<String, List<Organization>>();
	/**
	 * Maps a caller-chosen key to its pending callback; registering a key that is already present
	 * replaces the earlier callback, so each key holds one callback at a time.
	 */
	private static Map<String, OrganizationsLoadedCallback> callbacks = new HashMap<String, OrganizationsLoadedCallback>();
	/**
	 * Non-null while a load is in progress; loadOrganizationsWithCompletion starts a task only
	 * when this is null, and onPostExecute clears it.
	 */
	private static LoadOrganizationsTask loadOrgsTask;
	
	/**
	 * The primary key, stored in column "_id" and taken from the server's id rather than generated
	 * locally.
	 */
	@DatabaseField(id=true, columnName="_id")
	protected Integer id;
	@DatabaseField(canBeNull=false)
	protected String name;
	@DatabaseField
	protected String shortName;
	@DatabaseField(canBeNull=false)
	protected String type;
	@DatabaseField(columnName="parent")
	protected Integer parentID;
	@DatabaseField
	protected String url;
	@DatabaseField
	protected String phone;
	@DatabaseField
	protected String fax;
	@DatabaseField
	protected String facebookUrl;
	@DatabaseField
	protected String email;
	// Address Info
	@DatabaseField
	protected String addressLine1;
	@DatabaseField
	protected String addressLine2;
	@DatabaseField
	protected String city;
	@DatabaseField
	protected String state;
	@DatabaseField
	protected String zip;
	@DatabaseField(defaultValue="US")
	protected String country;
	@DatabaseField
	protected String latitude;
	@DatabaseField
	protected String longitude;
	/**
	 * The column default is true, but the JSON constructor stores false when "hasStaff" is absent.
	 */
	@DatabaseField(defaultValue="true")
	protected Boolean hasStaff;
	// images
	@DatabaseField
	protected String thumbnail;
	@DatabaseField
	protected String image;
	
	/**
	 * Holds JSON array text; getPrincipals and getDirectoryRoleGroups parse it again on every
	 * call.
	 */
	@DatabaseField
	protected String principals;
	@DatabaseField
	protected String directoryRoleGroups;
	
	@DatabaseField
	protected String description;
	@DatabaseField
	protected String tags;
	
	// status
	@DatabaseField
    protected String statusName;
	@DatabaseField
    protected String statusDescription;
	/**
	 * Kept as the server string and only parsed when getStatusText formats it in the login
	 * organization's timezone.
	 */
	@DatabaseField
    protected String statusStartTime;

	@DatabaseField
	protected String directoryInfo;
	
	public Organization() { }
	
	/**
	 * Several JSON keys differ from field names: phoneNumber, faxNumber, emailAddress, postCode,
	 * countryID, picThumbnailUrl and picUrl. optInt yields 0 for a missing id or parentID, so this
	 * path never leaves parentID null.
	 */
	public Organization(JSONObject o) {
		id = o.optInt("id");
		name = o.optString("name", null);
		shortName = o.optString("shortName", null);
		type = o.optString("type", null);
		parentID = o.optInt("parentID");
		url = o.optString("url", null);
		phone = o.optString("phoneNumber", null);
		fax = o.optString("faxNumber", null);
		facebookUrl = o.optString("facebookUrl", null);
		email = o.optString("emailAddress", null);
		
		addressLine1 = o.optString("addressLine1", null);
		addressLine2 = o.optString("addressLine2", null);
		city = o.optString("city", null);
		state = o.optString("state", null);
		zip = o.optString("postCode", null);
		country = o.optString("countryID", null);
		latitude = o.optString("latitude", null);
		longitude = o.optString("longitude", null);
		
		hasStaff = o.optBoolean("hasStaff", false);
		
		thumbnail = o.optString("picThumbnailUrl", null);	
		image = o.optString("picUrl", null);
		
		// These four use the one-argument optString, which gives an empty string instead of null
		// when the key is missing.
		principals = o.optString("principals");
		directoryRoleGroups = o.optString("directoryRoleGroups");
		
		description = o.optString("description");
		tags 		= o.optString("tags");
		
		statusName = o.optString("statusName", null);
		statusDescription = o.optString("statusDescription", null);
		statusStartTime = o.optString("statusStartTime", null);
		
		directoryInfo = o.optString("directoryInfo", null);
	}
	
	/**
	 * Collections.sort on the natural order uses this; a case difference such as "alpha" and
	 * "Alpha" compares as 0.
	 */
	public int compareTo(Organization another) {
		return getName().compareToIgnoreCase(another.getName());
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Organization) {
			// Equality uses only id, as does hashCode.
			return id.equals(((Organization)o).getId());
		}
		return false;
	}
	
	@Override
	public String toString() {
		return String.format("<Organization:%s>", id);
	}
	
	// images
	
	public interface OrgImageLoadedCallback {
		public void fetchingOrgImage(Organization org, boolean isThumbnail);
		public void orgImageLoaded(Organization org, File image, boolean isThumbnail);
	}
	
	/**
	 * On a cache hit, orgImageLoaded runs synchronously before this method returns. Otherwise the
	 * caller is told a fetch started, and the result comes later from the task. The flag picks the
	 * thumbnail URL or the full image URL in both the cache lookup and the download.
	 */
	public void fetchImage(boolean isThumbnail, OrgImageLoadedCallback callback) {
		File f = PLUtil.getCachedFile(isThumbnail ? getThumbnail() : getImage());
		if (f.exists()) {
			callback.orgImageLoaded(this, f, isThumbnail);
		} else {
			callback.fetchingOrgImage(this, isThumbnail);
			new FetchOrgImageAsyncTask(this, isThumbnail, callback).execute();
		}
	}
	
	/**
	 * AsyncTask runs doInBackground on a worker thread and onPostExecute on the UI thread, so the
	 * callback is invoked on the UI thread.
	 */
	private class FetchOrgImageAsyncTask extends AsyncTask<Void, Void, File> {
		
		private OrgImageLoadedCallback callback;
		private boolean thumbnail;
		private Organization org;
		
		public FetchOrgImageAsyncTask(Organization org, boolean thumbnail, OrgImageLoadedCallback callback) {
			this.org = org;
			this.thumbnail = thumbnail;
			this.callback = callback;
		}
		
		@Override
		protected File doInBackground(Void... params) {
			// Reads the URL from org when the task runs, not when fetchImage was called.
			return NetworkUtil.download(thumbnail ? org.getThumbnail() : org.getImage());
		}
		
		@Override
		protected void onPostExecute(File result) {
			callback.orgImageLoaded(org, result, thumbnail);
		}
	}
	
	// getters and setters
	public String getAddress(boolean includeName) {
		String ret = "";
		List<String> addressPieces = new ArrayList<String>();
		if (PLUtil.validateString(addressLine1)) {
			addressPieces.add(addressLine1);
			ret += addressLine1 + "\n";
			// addressLine2 is looked at only when addressLine1 is valid, so a lone line2 never
			// appears.
			if (PLUtil.validateString(addressLine2)) {
				addressPieces.add(addressLine2);
				ret += addressLine2 + "\n";
			}
		}
		// The city line appears only when city is valid. It builds both formats at once: spaces
		// for the joined form and "city, state zip" for the multi-line form.
		if (PLUtil.validateString(city)) {
			addressPieces.add(city + " " + state + " " + zip);
			ret += city + ", " + state + " " + zip;
		}
		return includeName ? Joiner.on(", ").skipNulls().join(addressPieces) : ret;
	}
	public String getAddressLine1() { return addressLine1; }
	public void setAddressLine1(String addressLine1) { this.addressLine1 = addressLine1; }
	public String getAddressLine2() { return addressLine2; }
	public void setAddressLine2(String addressLine2) { this.addressLine2 = addressLine2; }
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	/**
	 * Parses the stored text on each call and returns null when validateString rejects it, so
	 * callers must handle null.
	 */
	public JSONArray getDirectoryInfo() { return PLUtil.validateString(directoryInfo) ? PLUtil.parseJsonArray(directoryInfo) : null; }
	public JSONArray getDirectoryRoleGroups() { return PLUtil.validateString(directoryRoleGroups) ? PLUtil.parseJsonArray(directoryRoleGroups) : null; }
	/**
	 * Stores the array as JSON text; getDirectoryRoleGroups parses it back.
	 */
	public void setDirectoryRoleGroups(JSONArray groups) { directoryRoleGroups = groups.toString(); }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getFacebookUrl() { return facebookUrl; }
	public void setFacebookUrl(String facebookUrl) { this.facebookUrl = facebookUrl; }
	public String getFax() { return fax; }
	public void setFax(String fax) { this.fax = fax; }
	/**
	 * PLFilterable matches against the organization's name.
	 */
	public String getFilterString() { return name; }
	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }
	public String getLatitude() { return latitude; }
	public void setLatitude(String latitude) { this.latitude = latitude; }
	/**
	 * A null coordinate becomes 0 and text that does not parse returns null. For example, latitude
	 * "40.5" with longitude null gives a Location at 40.5, 0. The Location has an empty provider
	 * name.
	 */
	public Location getLocation() {
		try {
			double dLong = longitude != null ? Double.parseDouble(longitude) : 0D;
			double dLat  = latitude  != null ? Double.parseDouble(latitude)  : 0D;
			
			// Double.parseDouble accepts "NaN", so this check maps that text to 0 instead of
			// passing NaN on.
			if (Double.isNaN(dLong)) {
				dLong = 0;
			}
			if (Double.isNaN(dLat)) {
				dLat = 0;
			}
			
			Location loc = new Location("");
			loc.setLatitude(dLat);
			loc.setLongitude(dLong);     
			return loc;
		} catch (NullPointerException e) { 
			e.printStackTrace();
			return null;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}
	}
	public String getLongitude() { return longitude; }
	public void setLongitude(String longitude) { this.longitude = longitude; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Integer getParentID() { return parentID; }
	public void setParentID(Integer parentID) { this.parentID = parentID; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public JSONArray getPrincipals() { return PLUtil.validateString(principals) ? PLUtil.parseJsonArray(principals) : null; }
	public void setPrincipals(String principals) { this.principals = principals; }
	public String getShortName() { return shortName; }
	public void setShortName(String shortName) { this.shortName = shortName; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public String getStatusDescription() { return statusDescription; }
	public String getStatusName() { return statusName; }
	public String getStatusStartTime() { return statusStartTime; }
	/**
	 * Uses the stored status fields with forAllOrgs false.
	 */
	public CharSequence getStatusText() { return getStatusText(getStatusName(), getStatusDescription(), getStatusStartTime()); }
	public String getTags() { return tags; }
	public void setTags(String tags) { this.tags = tags; }
	public String getThumbnail() { return thumbnail; }
	public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getZip() { return zip; }
	public void setZip(String zip) { this.zip = zip; }
	public Boolean hasStaff() { return hasStaff; }
	@Override
	public int hashCode() {
		// Only id, as in equals, so an organization before and after an update hashes alike.
		return id.hashCode();
	}
	public void setHasStaff(Boolean hasStaff) { this.hasStaff = hasStaff; }
	
	// static methods
	
	public static void cancelOrgLoadedCallback(String key) {
		removeOrganizationsLoadedCallback(key);
	}
	
	/**
	 * Matching ignores case, so "Open" and "OPEN" both get the open color; any other text gets the
	 * "other" color.
	 */
	public static int colorForStatus(String status) {
		status = status.toLowerCase();
		switch (status) {
		case "open":
			return PLUtil.getColor(R.color.org_status_open);
		case "closed":
			return PLUtil.getColor(R.color.org_status_closed);
		default:
			return PLUtil.getColor(R.color.org_status_other);
		}
	}
	
	/**
	 * Same case-insensitive matching as colorForStatus, but it returns the school palette.
	 */
	public static int colorForSchoolStatus(String status) {
		status = status.toLowerCase();
		switch (status) {
		case "open":
			return PLUtil.getColor(R.color.org_status_school_open);
		case "closed":
			return PLUtil.getColor(R.color.org_status_school_closed);
		default:
			return PLUtil.getColor(R.color.org_status_school_other);
		}
	}
	
	/**
	 * The view's background must be a GradientDrawable or the cast fails. mutate() gives this view
	 * its own drawable state, so changing the stroke and fill does not change other views that
	 * share the same drawable resource.
	 */
	public static void setBackgroundForSchoolStatus(View statusView, String status) {
		GradientDrawable background = (GradientDrawable) statusView.getBackground();
		background.mutate();
		
		status = status.toLowerCase();
		switch (status) {
		case "open":
			background.setStroke(1, PLUtil.getColor(R.color.org_status_school_open));
			background.setColor(PLUtil.getColor(R.color.org_status_school_open_light));
			break;
		case "closed":
			background.setStroke(1, PLUtil.getColor(R.color.org_status_school_closed));
			background.setColor(PLUtil.getColor(R.color.org_status_school_closed_light));
			break;
		default:
			background.setStroke(1, PLUtil.getColor(R.color.org_status_school_other));
			background.setColor(PLUtil.getColor(R.color.org_status_school_other_light));
		}
		
	}
	
	/**
	 * Returns null on failure. Unlike LoadOrganizationsTask, it does not update the resource
	 * timestamp.
	 */
	public static List<Organization> fetchAllFromServer() {
		PLUtil.loadingStarted(PLUtil.Resource.SCHOOLS);
		try {
			JSONArray orgs = Api.OrganizationsGet(false, new VolleyFuture<JSONArray>()).get();
			List<Organization> ret = new ArrayList<Organization>();
			// saveOrganizations has already written the rows to the database before they are
			// copied here.
			ret.addAll(saveOrganizations(orgs));
			PLUtil.loadingStopped(PLUtil.Resource.SCHOOLS);
			return ret;
		} catch (InterruptedException e) {
			PLUtil.loadingStopped(PLUtil.Resource.SCHOOLS);
			return null;
		} catch (ExecutionException e) {
			PLUtil.loadingStopped(PLUtil.Resource.SCHOOLS);
			return null;
		}
	}
	
	/**
	 * Reads only the local table; it makes no network request.
	 */
	public static Organization get(Integer orgID) {
		return DatabaseUtil.queryForId(Organization.class, orgID);
	}
	
	public static List<Organization> getOrganizations(Integer... orgIDs) {
		return getOrganizations(PLUtil.newArrayList(orgIDs));
	}
	
	public static List<Organization> getOrganizations(List<Integer> orgIDs) {
		return DatabaseUtil.queryByIntegerIDs(Organization.class, orgIDs);
	}
	
	/**
	 * A null filter selects every row. A null result from executeBlock becomes an empty list, so
	 * callers never get null.
	 */
	public static List<Object> getSortedOrgList(final PreparedQuery<Organization> filter) {
		List<Object> ret = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<Object>>() {
			@Override
			public List<Object> databaseTransaction(Data data) throws SQLException {
				Dao<Organization, Integer> orgs = data.getOrganizations();
				List<Organization> queryResults = filter == null ? orgs.queryForAll() : orgs.query(filter);
				return getSortedOrgListFromOrgs(queryResults);
			}
		});
		return ret == null ? new ArrayList<Object>() : ret;
	}
	
	/**
	 * Sorts the caller's list in place by name with case-sensitive compareTo, which differs from
	 * compareTo on the class. Each organization goes into exactly one group: "MY" if its id is in
	 * the MyOrgs setting and putAdminInMy is true, otherwise its type.
	 */
	public static List<Object> getSortedOrgListFromOrgs(List<Organization> organizations, boolean putAdminInMy) {
		Map<String, List<Object>> orgMap = new HashMap<String, List<Object>>();
		Set<Integer> mineSet = new HashSet<Integer>();
		if (putAdminInMy) mineSet.addAll(SettingsManager.getIntegerSet(Setting.MyOrgs));
		Collections.sort(organizations, new Comparator<Organization>() {
			public int compare(Organization org1, Organization org2) {
				return org1.getName().compareTo(org2.getName());
			}
		});
		for (Organization org : organizations) {
			String key = mineSet.contains(org.getId()) ? "MY" : org.getType();
			if (!orgMap.containsKey(key)) { orgMap.put(key, new ArrayList<Object>()); }
			orgMap.get(key).add(org);
		}
		return getSortedOrgListRet(orgMap);
	}
	
	public static List<Object> getSortedOrgListFromOrgs(List<Organization> organizations) {
		return getSortedOrgListFromOrgs(organizations, true);
	}
	
	/**
	 * If the SCHOOLS resource is stale, it first refreshes from the server synchronously on this
	 * thread. The rows stay as ContentValues rather than Organization objects, and the query must
	 * return "orgID" and "type" columns for the grouping to work.
	 */
	public static List<Object> getSortedOrgListRawQuery(String query) {
		if (PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS)) { fetchAllFromServer(); }
		Set<Integer> mineSet = SettingsManager.getIntegerSet(Setting.MyOrgs);
		Cursor cursor = DatabaseUtil.executeSelectQuery(query);
		Map<String, List<Object>> orgMap = new HashMap<String, List<Object>>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ContentValues orgCV = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, orgCV);
				String key = mineSet.contains(orgCV.getAsInteger("orgID")) ? "MY" : orgCV.getAsString("type");
				if (!orgMap.containsKey(key)) { orgMap.put(key, new ArrayList<Object>()); }
				orgMap.get(key).add(orgCV);
			}
			// The cursor is closed only after every row has been copied, because the ContentValues
			// no longer depend on it.
			cursor.close();
		}
		return getSortedOrgListRet(orgMap);
	}
	
	/**
	 * Removes known keys from orgMap as it goes. Example: {"HIGH":[a,b], "MY":[c], "CAMP":[d]}
	 * gives [singular My header, c, "High Schools" text, a, b, "CAMP", d]. Unknown types follow
	 * the known ones, with the raw key as their header, in HashMap iteration order.
	 */
	public static List<Object> getSortedOrgListRet(Map<String, List<Object>> orgMap) {
		// The index of each type here must match its entry in both header arrays below. "MY" sits
		// first so the user's own organizations lead the list.
		final String[] orgTypes = {"MY", "NATIONAL", "ASSOCIATION", "ORGANIZATION", "STATE", "COUNTY", "CITY", "DISTRICT", "HIGH", "MIDDLE", "ELEMENTARY", "DEPARTMENT", "COMPANY", "REGIONAL",  "OTHER"};
		String[] orgTypeHeaders = new String[orgTypes.length];
		String[] pluralOrgTypeHeaders = new String[orgTypes.length];
		Context ctx = PLApplication.getContext();
		orgTypeHeaders[0] = ctx.getString(R.string.My_placeholder, PLUtil.getOrgLabel(false));
		orgTypeHeaders[1] = ctx.getString(R.string.National);
		orgTypeHeaders[2] = ctx.getString(R.string.Association);
		orgTypeHeaders[3] = ctx.getString(R.string.Organization);
		orgTypeHeaders[4] = ctx.getString(R.string.State);
		orgTypeHeaders[5] = ctx.getString(R.string.County);
		orgTypeHeaders[6] = ctx.getString(R.string.City);
		orgTypeHeaders[7] = ctx.getString(R.string.District);
		orgTypeHeaders[8] = ctx.getString(R.string.High_School);
		orgTypeHeaders[9] = ctx.getString(R.string.Middle_School);
		orgTypeHeaders[10] = ctx.getString(R.string.Elementary_School);
		orgTypeHeaders[11] = ctx.getString(R.string.Department);
		orgTypeHeaders[12] = ctx.getString(R.string.Company);
		orgTypeHeaders[13] = ctx.getString(R.string.Regional);
		orgTypeHeaders[14] = ctx.getString(R.string.Other);
		
		// Entries 1, 7 and 13 use the same string in both arrays, so those groups read the same
		// whatever their size.
		pluralOrgTypeHeaders[0] = ctx.getString(R.string.My_placeholder, PLUtil.getOrgLabel(true));
		pluralOrgTypeHeaders[1] = ctx.getString(R.string.National);
		pluralOrgTypeHeaders[2] = ctx.getString(R.string.Associations);
		pluralOrgTypeHeaders[3] = ctx.getString(R.string.Organizations);
		pluralOrgTypeHeaders[4] = ctx.getString(R.string.States);
		pluralOrgTypeHeaders[5] = ctx.getString(R.string.Counties);
		pluralOrgTypeHeaders[6] = ctx.getString(R.string.Cities);
		pluralOrgTypeHeaders[7] = ctx.getString(R.string.District);
		pluralOrgTypeHeaders[8] = ctx.getString(R.string.High_Schools);
		pluralOrgTypeHeaders[9] = ctx.getString(R.string.Middle_Schools);
		pluralOrgTypeHeaders[10] = ctx.getString(R.string.Elementary_Schools);
		pluralOrgTypeHeaders[11] = ctx.getString(R.string.Departments);
		pluralOrgTypeHeaders[12] = ctx.getString(R.string.Companies);
		pluralOrgTypeHeaders[13] = ctx.getString(R.string.Regional);
		pluralOrgTypeHeaders[14] = ctx.getString(R.string.Others);
		List<Object> ret = new ArrayList<Object>();
		for (int i = 0; i < orgTypes.length; i++) {
			List<Object> group = orgMap.get(orgTypes[i]);
			if (group != null && !group.isEmpty()) {
				// A group of exactly one item gets the singular header, and a larger group gets
				// the plural one.
				ret.add(group.size() > 1 ? pluralOrgTypeHeaders[i] : orgTypeHeaders[i]);
				ret.addAll(group);
				// Once the known types are removed, the loop below sees only types missing from
				// orgTypes.
				orgMap.remove(orgTypes[i]);
			}
		}
		for (String key : orgMap.keySet()) {
			ret.add(key);
			ret.addAll(orgMap.get(key));
		}
		return ret;
	}
	
	public static CharSequence getStatusText(String statusName) {
		return getStatusText(statusName, null, null);
	}
	
	public static CharSequence getStatusText(String statusName, String description, String startTime) {
		return getStatusText(statusName, description, startTime, false);
	}
	
	/**
	 * The title is either the bare status name or the all-orgs phrasing that includes it. A body
	 * is added only if description or startTime is non-null: the valid description, a newline,
	 * then the start time in the login organization's timezone, for example "Mon, Jan 6, 2020 7:30
	 * AM". A bullet coloured by colorForStatus goes in front.
	 */
	public static CharSequence getStatusText(String statusName, String description, String startTime, boolean forAllOrgs) {
		String title;
		String body = null;
		if (forAllOrgs) {
			title = PLApplication.getContext().getString(R.string.All_orgs_status, PLUtil.getOrgLabel(true), statusName);
		} else {
			title = statusName;
		}
		if (description != null || startTime != null) {
			DateTime startDate = DateUtil.parseDateTime(startTime, DateUtil.getLoginOrgTimezone());
			body = (PLUtil.validateString(description) ? description + "\n" : "") + DateUtil.formatDateTime(startDate, "EEE, MMM d, yyyy h:mm a", DateUtil.getLoginOrgTimezone());
		}
		// Without a body, both the bullet and the title are 16 dip. With a body, the bullet grows
		// to 18 dip and apply2LineStyle styles the two lines.
		SpannableString bullet = new SpannableString("\u25CF ");
		bullet.setSpan(new ForegroundColorSpan(colorForStatus(statusName)), 0, bullet.length(), 0);
		CharSequence text;
		if (body == null) {
			SpannableString titleText = new SpannableString(title);
			titleText.setSpan(new AbsoluteSizeSpan(16, true), 0, titleText.length(), 0);
			text = titleText;
			bullet.setSpan(new AbsoluteSizeSpan(16, true), 0, bullet.length(), 0);
		} else {
			text = PLUtil.apply2LineStyle(title, body);
			bullet.setSpan(new AbsoluteSizeSpan(18, true), 0, bullet.length(), 0);
		}
		return TextUtils.concat(bullet, text);
	}
	
	/**
	 * organizationsLoaded receives the list from LoadOrganizationsTask on the UI thread. That list
	 * is the database rows when a server fetch fails, and an empty list if there are none.
	 */
	public interface OrganizationsLoadedCallback {
		public void organizationsLoaded(List<Organization> orgs);
	}
	
	private static void addOrganizationsLoadedCallback(String key, OrganizationsLoadedCallback callback) {
		callbacks.put(key, callback);
	}
	
	private static void removeOrganizationsLoadedCallback(String key) {
		callbacks.remove(key);
	}
	
	/**
	 * Callers that register while a load is running join it. For example, screens with keys "a"
	 * and "b" asking at once share one task, and both are notified with the same list.
	 */
	public static void loadOrganizationsWithCompletion(String key, OrganizationsLoadedCallback callback) {
		addOrganizationsLoadedCallback(key, callback);
		if (loadOrgsTask == null) {
			loadOrgsTask = new LoadOrganizationsTask();
			PLUtil.executePooledAsyncTask(loadOrgsTask, new Void[0]);
		}
	}
	
	/**
	 * updated becomes true only after a successful server fetch, and it controls the ORGS_UPDATED
	 * broadcast.
	 */
	public static class LoadOrganizationsTask extends AsyncTask<Void, Void, List<Organization>> {
		
		boolean updated = false;
		
		public LoadOrganizationsTask() {
			PLLog.debug("Initializing new LoadOrganizationsTask");
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread; onPostExecute makes the matching loadingStopped call.
			PLUtil.loadingStarted(PLUtil.Resource.SCHOOLS);
		}

		@Override
		protected List<Organization> doInBackground(Void... params) {
			// A cache hit skips both the database and the network. updated stays false, so no
			// broadcast is sent.
			List<Organization> orgs = cache.get("orgs");
			if (orgs != null) return orgs;
			orgs = DatabaseUtil.queryForAll(Organization.class);
			// The server is fetched when the SCHOOLS resource is stale or the local table is
			// empty; otherwise, or when that fetch fails, the database rows are returned as they are.
			if (PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS) || !PLUtil.validateCollection(orgs)) {
				try {
					JSONArray orgArr = Api.OrganizationsGet(false, new VolleyFuture<JSONArray>()).get();
					// The returned list now holds exactly the server's organizations. Rows not in
					// the response are not deleted from the table, but they are left out of this
					// result.
					orgs = Organization.saveOrganizations(orgArr);
					PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOLS);
					updated = true;
				} catch (InterruptedException e) {
					// On failure, the database rows are returned uncached and the update time is
					// not set. The next load therefore tries the server again.
					return orgs != null ? orgs : new ArrayList<Organization>();
				} catch (ExecutionException e) {
					return orgs != null ? orgs : new ArrayList<Organization>();
				}
			}
			// The lifetime of 1000 ms only merges loads that run close together; after that, the
			// database is read again.
			cache.put("orgs", orgs, 1000l); // 1 second
			return orgs;
		}

		@Override
		protected void onPostExecute(List<Organization> result) {
			loadOrgsTask = null;
			PLUtil.loadingStopped(PLUtil.Resource.SCHOOLS);
			if (updated) {
				// setPackage limits delivery to receivers in this app's own package.
				Intent intent = new Intent("ORGS_UPDATED");
				intent.setPackage(PLApplication.getContext().getPackageName());
				PLApplication.getContext().sendBroadcast(intent);
			}
			// Every callback registered while the task ran gets the same result and is removed
			// first, so each key is told at most once per load. The keys are copied, as a callback
			// may register or cancel callbacks; one it cancels is not told, and one it registers
			// waits for the load it starts.
			Iterator<String> iter = new ArrayList<String>(callbacks.keySet()).iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				OrganizationsLoadedCallback callback = callbacks.remove(key);
				if (callback != null) {
					PLLog.debug("Executing LoadOrganizationsTask callback with key " + key);
					callback.organizationsLoaded(result);
				}
			}
		}
		
	}
	
	// create/update db
	
	private static List<Organization> saveOrganizations(JSONArray orgs) {
		final List<Organization> retOrgs = new ArrayList<Organization>();
		JSONObject org;
		boolean isAdminApp = PLUtil.isAdminApp();
		List<Integer> sendPermissions = new ArrayList<Integer>();
		List<Integer> orgStatusPermissions = new ArrayList<Integer>();
		List<Integer> manageSocialMediaPermissions = new ArrayList<Integer>();
		for (int i = 0; i < orgs.length(); i++) {
			org = orgs.optJSONObject(i);
			retOrgs.add(new Organization(org));
			if (isAdminApp) {
				// has() checks only that the key is present, so an id is recorded even when the
				// value is false.
				if (org.has("hasSendPermission")) {
					sendPermissions.add(org.optInt("id"));
				}
				if (org.has("hasChangeOrgStatusPermission")) {
					orgStatusPermissions.add(org.optInt("id"));
				}
				if (org.has("hasManageSocialMediaPermission")) {
					manageSocialMediaPermissions.add(org.optInt("id"));
				}
			}
		}
		// An empty list is not written, so the earlier stored permission list stays as it was.
		if (!sendPermissions.isEmpty()) {
			SettingsManager.setIntegerList(Setting.OrgsWithSendPermission, sendPermissions);
		}
		if (!orgStatusPermissions.isEmpty()) {
			SettingsManager.setIntegerList(Setting.OrgsWithChangeStatusPermission, orgStatusPermissions);
		}
		if (!manageSocialMediaPermissions.isEmpty()) {
			SettingsManager.setIntegerList(Setting.OrgsWithManageSocialMediaPermission, manageSocialMediaPermissions);
		}
		// createOrUpdate matches on id: a new id is inserted, and an existing id has its row
		// overwritten.
		DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
			@Override
			public Object databaseTransaction(Data data) throws SQLException {
				Dao<Organization, Integer> orgs = data.getOrganizations();
				for (Organization org : retOrgs) {
					orgs.createOrUpdate(org);
				}
				return null;
			}
		});
		return retOrgs;
	}
	
	/**
	 * The login organization moves to the front, and the rest follow in case-insensitive name
	 * order. Example: login id 7 with ["Beta", "alpha", id 7 "Zed"] gives [Zed, alpha, Beta]. If
	 * loginID is null, equals never matches, so the order is by name only.
	 */
	public static void sortOrganizationsByNameLoginOrgFirst(List<Organization> orgs) {
		final Integer loginID = PLUtil.getLoginOrgID();
		Collections.sort(orgs, new Comparator<Organization>() {
			@Override
			public int compare(Organization org1, Organization org2) {
				if (org1.getId().equals(loginID)) {
					return -1;
				} else if (org2.getId().equals(loginID)) {
					return 1;
				} else {
					return org1.getName().compareToIgnoreCase(org2.getName());
				}
			}
		});
	}
}
