/*
 * Shows the delivery addresses of one account, grouped under a header for each kind, and lets the
 * user switch each one on or off. onCreate fetches the preferences object, keeps it in
 * preferences, and builds rows whose items are the address objects inside it. A tap that flips an
 * address's "enable" flag therefore changes preferences itself. onItemSelected then sends that
 * whole object back with DeliveryPreferencesPut, and if the request fails it flips the flag back
 * and redraws the row. Both adapter and preferences are set only once the first response arrives.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The delivery choices of the account in the "accountID" extra: the addresses the server keeps for
 * it, by kind ("Email addresses", "Phone numbers", "Addresses"), each on or off for deliveries.
 * Tapping an address turns it on or off and saves the choices back to the server at once.
 */
public class UserDeliveryPreferences extends PLRecyclerViewActivity
{
	/**
	 * Taken from the "accountID" extra, or 0 when the extra is absent; both the GET and the PUT
	 * use it.
	 */
	private int accountID;
	/**
	 * The whole server response; after each toggle the PUT sends it back as it stands.
	 */
	private JSONObject preferences;
	private DeliveryAdapter adapter;

	/**
	 * Binds headers to plain TextViews and addresses to CheckedTextViews, which are checked from
	 * "enable" and greyed out when the address can't be changed.
	 */
	private static class DeliveryAdapter extends PLRecyclerViewAdapter<HeaderItemRow<JSONObject>, PLRecyclerViewHolder>
	{
		DeliveryAdapter(List<HeaderItemRow<JSONObject>> rows)
		{
			super(rows);
		}

		@Override
		public PLRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// The view type carries the RowType ordinal, so headers and items get different
			// layouts.
			int layout = HeaderItemRow.rowTypeFromOrdinal(viewType) == HeaderItemRow.RowType.HEADER
					? R.layout.delivery_preferences_header : R.layout.delivery_preferences_item;
			return new PLRecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
		}

		@Override
		public void onBindViewHolder(PLRecyclerViewHolder holder, int position)
		{
			HeaderItemRow<JSONObject> row = getRow(position);
			if (row.isHeader())
			{
				((TextView) holder.itemView).setText(row.getHeader());
			}
			else
			{
				JSONObject address = row.getItem();
				CheckedTextView view = (CheckedTextView) holder.itemView;
				view.setText(addressText(address));
				view.setChecked(address.optBoolean("enable"));
				view.setEnabled(isChangeable(address));
			}
		}

		@Override
		public boolean isRowEnabled(int position)
		{
			HeaderItemRow<JSONObject> row = getRow(position);
			// Headers and addresses the server locks report as not enabled.
			return row != null && row.isItem() && isChangeable(row.getItem());
		}
	}

	/**
	 * The address itself: an email address, a phone number or a postal address.
	 */
	private static String addressText(JSONObject address)
	{
		// The first key in this order that PLUtil.validateString accepts wins, so an object with
		// both phoneNumber and address shows the phone number; if none passes, the result is "".
		for (String key : new String[] { "emailAddress", "phoneNumber", "address" })
		{
			if (PLUtil.validateString(address.optString(key)))
			{
				return address.optString(key);
			}
		}
		return "";
	}

	/**
	 * Whether the server lets the user turn this address on or off.
	 */
	private static boolean isChangeable(JSONObject address)
	{
		// With no permissions object, or one without "enable", the address is changeable; only an
		// explicit false locks it.
		JSONObject permissions = address.optJSONObject("permissions");
		return permissions == null || permissions.optBoolean("enable", true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		accountID = getIntent().getIntExtra("accountID", 0);
		setTitle(R.string.delivery_preferences_title);
		setEmptyText(R.string.delivery_preferences_none);

		showLoading(true);
		Api.DeliveryPreferencesGet(accountID, new VolleyListener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				// Kept so that the rows and later saves share the same address objects.
				preferences = response;
				adapter = new DeliveryAdapter(rows(response));
				setAdapter(adapter);
				showLoading(false);
			}

			@Override
			public void onErrorResponse(VolleyError error)
			{
				showLoading(false);
				showError();
			}
		});
	}

	/**
	 * A header for each kind of address the server lists, followed by its addresses.
	 */
	private static List<HeaderItemRow<JSONObject>> rows(JSONObject preferences)
	{
		List<HeaderItemRow<JSONObject>> rows = new ArrayList<>();
		Iterator<String> kinds = preferences.keys();
		while (kinds.hasNext())
		{
			String kind = kinds.next();
			JSONArray addresses = preferences.optJSONArray(kind);
			// Missing, non-array or empty kinds are skipped, so no header appears without
			// addresses under it.
			if (addresses == null || addresses.length() == 0)
			{
				continue;
			}

			rows.add(HeaderItemRow.<JSONObject>headerRow(kind));
			for (int i = 0; i < addresses.length(); i++)
			{
				rows.add(HeaderItemRow.itemRow(addresses.optJSONObject(i)));
			}
		}
		return rows;
	}

	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, final int position, long id)
	{
		final JSONObject address = adapter.getRow(position).getItem();
		// Captured before the flip so that a failed save can restore it.
		final boolean wasEnabled = address.optBoolean("enable");

		// The row updates at once, before the server answers.
		setEnabled(address, !wasEnabled);
		adapter.notifyItemChanged(position);

		// The whole preferences object goes out, carrying the current flag of every address, not
		// just this one.
		Api.DeliveryPreferencesPut(accountID, preferences, new VolleyListener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
			}

			@Override
			public void onErrorResponse(VolleyError error)
			{
				// Not saved: the address shows its old state again.
				setEnabled(address, wasEnabled);
				adapter.notifyItemChanged(position);
				showError();
			}
		});
	}

	/**
	 * Sets "enable" on the address; a JSONException is only logged.
	 */
	private static void setEnabled(JSONObject address, boolean enabled)
	{
		try
		{
			address.put("enable", enabled);
		}
		catch (JSONException e)
		{
			PLLog.error("Could not change delivery address", e);
		}
	}

	/**
	 * A one-button alert used for both a failed load and a failed save.
	 */
	private void showError()
	{
		PLUtil.getAlertDialogBuilder(this)
				.setTitle(R.string.error)
				.setMessage(R.string.error_occurred)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
