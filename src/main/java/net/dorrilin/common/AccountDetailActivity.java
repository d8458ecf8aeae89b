package net.dorrilin.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of AccountAssignment and AccountClass: the fields of an academic alert's detail (a JSON
 * object in an extra), a row each, a value under its label. The teacher's e-mail row opens a mail
 * to the teacher.
 */
abstract class AccountDetailActivity extends PLRecyclerViewActivity
{
	/**
	 * The subclass's rows are filled first and the teacher's row last; the adapter is built once
	 * from them.
	 */
	private final List<SimpleListAdapter.Row> rows = new ArrayList<SimpleListAdapter.Row>();

	/** The extra holding the detail JSON. */
	protected abstract String getDetailExtra();

	/** Adds the rows of the detail, with addRow. */
	protected abstract void addRows(JSONObject detail);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		JSONObject detail = null;
		String json = getIntent().getStringExtra(getDetailExtra());
		// A missing extra or unreadable JSON leaves detail null and shows the empty text.
		if (json != null)
		{
			try
			{
				detail = new JSONObject(json);
			}
			catch (JSONException e)
			{
				PLLog.error("Unreadable " + getDetailExtra() + " detail", e);
			}
		}

		if (detail == null)
		{
			setEmptyText(R.string.account_detail_none);
			// No adapter is set, so only the empty text shows.
			return;
		}

		addRows(detail);

		// The teacher's row comes after the subclass's rows.
		String teacher = detail.optString("teacherContactEmail");
		if (PLUtil.validateString(teacher, true))
		{
			// Only this row carries data, an Intent, which onItemSelected starts. The other rows
			// have null data and do nothing when tapped.
			rows.add(SimpleListAdapter.Row.item(teacher, getString(R.string.account_detail_teacher),
					new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + teacher))));
		}

		setAdapter(new SimpleListAdapter(rows));
	}

	/**
	 * Adds a row for the detail's value under the key, when it has one.
	 */
	protected void addRow(int label, JSONObject detail, String key)
	{
		String value = detail.optString(key);
		if (PLUtil.validateString(value))
		{
			rows.add(SimpleListAdapter.Row.item(value, getString(label), null));
		}
	}

	/**
	 * Adds a row for the date under the key, shown as a date when it can be read.
	 */
	protected void addDateRow(int label, JSONObject detail, String key)
	{
		String value = detail.optString(key);
		if (!PLUtil.validateString(value))
		{
			return;
		}
		DateTime date = DateUtil.parseDateTime(value);
		// An unreadable date is shown as the raw text rather than dropped.
		rows.add(SimpleListAdapter.Row.item(date != null ? DateUtil.formatDateTime(date, "EEEE, MMMM d, yyyy") : value,
				getString(label), null));
	}

	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id)
	{
		Object data = ((SimpleListAdapter) getAdapter()).getData(position);
		if (data instanceof Intent)
		{
			try
			{
				startActivity((Intent) data);
			}
			catch (ActivityNotFoundException e)
			{
				PLLog.error("No app to send e-mail", e);
			}
		}
	}
}
