/*
 * Shows one organization, taken from the "org" extra, as a list of label-and-value rows, and opens
 * something when a row is tapped. rows builds the list once in onCreate and gives each row its tap
 * target as data: a ready Intent for the address, phone, e-mail and web links, a JSONObject for a
 * directory entry, or null for plain text. onItemSelected reads that data back by position. It
 * either starts the Intent or hands the entry to openEntry, which decides at tap time what to
 * launch.
 */
package net.dorrilin.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.model.Organization;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One organization's information (a Directory row, a SchoolFinder row, a stream ORG_STATUS tap):
 * its picture and name, status, address (opens the map), phone (opens the dialer), fax, e-mail,
 * web site, Facebook page, description, and its directory entries. The organization is the "org"
 * extra; with a "directoryID", only the directory entries of that directory (and those of no
 * directory) are shown.
 */
public class OrganizationInfo extends PLRecyclerViewActivity
{
	private Organization organization;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		organization = (Organization) getIntent().getSerializableExtra("org");
		// Without an organization no adapter is set, and only the empty text is shown.
		if (organization == null)
		{
			setEmptyText(R.string.org_info_none);
			return;
		}

		// PLActivity.onCreate has already applied a non-empty "title" extra, so the organization's
		// name is only the fallback.
		if (!PLUtil.validateString(getIntent().getStringExtra("title")))
		{
			setTitle(organization.getName());
		}

		// A missing "directoryID" extra reads as 0, which keeps every directory entry.
		setAdapter(new SimpleListAdapter(rows(getIntent().getIntExtra("directoryID", 0))));
	}

	private List<SimpleListAdapter.Row> rows(int directoryID)
	{
		List<SimpleListAdapter.Row> rows = new ArrayList<SimpleListAdapter.Row>();
		final Organization org = organization;

		// The first row is always the organization itself: its name, its type in title case when
		// there is one, and its thumbnail.
		rows.add(SimpleListAdapter.Row.item(org.getName(), org.getType() != null ? PLUtil.toTitleCase(org.getType()) : null,
				org.getThumbnail(), 0, null));

		if (PLUtil.validateString(org.getStatusName()))
		{
			rows.add(SimpleListAdapter.Row.item(org.getStatusText(), getString(R.string.org_info_status), null));
		}

		String address = org.getAddress(false);
		if (PLUtil.validateString(address))
		{
			rows.add(SimpleListAdapter.Row.item(address, getString(R.string.org_info_address), mapIntent(org)));
		}

		if (PLUtil.validateString(org.getPhone()))
		{
			rows.add(SimpleListAdapter.Row.item(org.getPhone(), getString(R.string.org_info_phone),
					new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(org.getPhone())))));
		}

		if (PLUtil.validateString(org.getFax()))
		{
			rows.add(SimpleListAdapter.Row.item(org.getFax(), getString(R.string.org_info_fax), null));
		}

		if (PLUtil.validateString(org.getEmail()))
		{
			rows.add(SimpleListAdapter.Row.item(org.getEmail(), getString(R.string.org_info_email),
					new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + org.getEmail()))));
		}

		if (PLUtil.validateString(org.getUrl()))
		{
			rows.add(SimpleListAdapter.Row.item(org.getUrl(), getString(R.string.org_info_website), viewIntent(org.getUrl())));
		}

		if (PLUtil.validateString(org.getFacebookUrl()))
		{
			rows.add(SimpleListAdapter.Row.item(org.getFacebookUrl(), getString(R.string.org_info_facebook), viewIntent(org.getFacebookUrl())));
		}

		if (PLUtil.validateString(org.getDescription()))
		{
			rows.add(SimpleListAdapter.Row.item(PLUtil.stripHTMLFromString(org.getDescription()), getString(R.string.org_info_about), null));
		}

		JSONArray entries = org.getDirectoryInfo();
		// A null array simply yields no entry rows.
		for (int i = 0; entries != null && i < entries.length(); i++)
		{
			JSONObject entry = entries.optJSONObject(i);
			// Entries that are not objects, or that have an empty value, are skipped.
			if (entry == null || !PLUtil.validateString(entry.optString("value")))
			{
				continue;
			}
			// An entry with no "id" is kept under any directory. With directoryID 5, an entry of
			// id 5 stays and one of id 7 is dropped.
			if (directoryID != 0 && entry.has("id") && entry.optInt("id") != directoryID)
			{
				continue;
			}
			// The entry object itself is the row's data, so openEntry can read its externalApp and
			// value on tap.
			rows.add(SimpleListAdapter.Row.item(entry.optString("value"), entry.optString("label", null), entry));
		}

		return rows;
	}

	/**
	 * The map at the organization's position, marked with its address.
	 */
	private static Intent mapIntent(Organization org)
	{
		String address = org.getAddress(true);
		// Without both coordinates the position falls back to "0,0", and the query text places the
		// marker.
		String position = PLUtil.validateString(org.getLatitude()) && PLUtil.validateString(org.getLongitude())
				? org.getLatitude() + "," + org.getLongitude()
				: "0,0";
		return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + position + "?q=" + Uri.encode(address)));
	}

	private static Intent viewIntent(String url)
	{
		String address = url.contains("://") ? url : "http://" + url;
		return new Intent(Intent.ACTION_VIEW, Uri.parse(address));
	}

	/**
	 * What a directory entry opens: its app, else the dialer, mail or browser by what its value is.
	 */
	private void openEntry(JSONObject entry)
	{
		JSONObject app = entry.optJSONObject("externalApp");
		if (app != null)
		{
			ExternalApp.launch(app, this);
			return;
		}

		String value = entry.optString("value").trim();
		// E-mail is tried before web and phone, so a value that fits more than one pattern opens
		// mail. A value that fits none does nothing.
		if (Patterns.EMAIL_ADDRESS.matcher(value).matches())
		{
			PLUtil.sendEmail(value, this);
		}
		else if (Patterns.WEB_URL.matcher(value).matches())
		{
			start(viewIntent(value));
		}
		else if (Patterns.PHONE.matcher(value).matches())
		{
			start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(value))));
		}
	}

	private void start(Intent intent)
	{
		try
		{
			// Catching the missing-app case keeps a tap on a device without a dialer, mail app or
			// browser from crashing the screen; the failure is only logged.
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			PLLog.error("No app for " + intent, e);
		}
	}

	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id)
	{
		// Rows built with null data, such as fax or description, fall through both checks and do
		// nothing.
		Object data = ((SimpleListAdapter) getAdapter()).getData(position);
		if (data instanceof Intent)
		{
			start((Intent) data);
		}
		else if (data instanceof JSONObject)
		{
			openEntry((JSONObject) data);
		}
	}
}
