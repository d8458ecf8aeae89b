package net.dorrilin.common;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The district choice: the districts the directory on the server lists, searchable by name.
 * Picking one stores its host and its settings, then opens the login when the district requires
 * one, else the home screen.
 */
public abstract class ChooseDistrictBase extends PLActivity implements OnRecyclerViewItemSelectedListener
{
	private ListRecyclerView listView;
	private TextView emptyView;
	private View loadingView;
	private EditText searchField;
	private DistrictAdapter adapter;

	/**
	 * One district of the directory: its name, host and settings as the server sent them; the
	 * search matches its name.
	 */
	private static class District implements PLFilter.PLFilterable
	{
		final JSONObject json;

		District(JSONObject json)
		{
			this.json = json;
		}

		String getName()
		{
			return json.optString("name");
		}

		String getHost()
		{
			return json.optString("host");
		}

		@Override
		public String getFilterString()
		{
			return getName();
		}
	}

	private static class DistrictViewHolder extends PLRecyclerViewHolder
	{
		final TextView name;

		DistrictViewHolder(View itemView)
		{
			super(itemView);
			name = itemView.findViewById(R.id.choose_district_name);
		}
	}

	private static class DistrictAdapter extends FilterableRecyclerViewAdapter<District, DistrictViewHolder>
	{
		DistrictAdapter(List<District> districts)
		{
			super(districts);
		}

		@Override
		public boolean isHeaderRow(District district)
		{
			return false;
		}

		@Override
		public DistrictViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new DistrictViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_district_row, parent, false));
		}

		@Override
		public void onBindViewHolder(DistrictViewHolder holder, int position)
		{
			holder.name.setText(getRow(position).getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.choose_district);
		setTitle(R.string.choose_district_title);

		listView = findViewById(android.R.id.list);
		emptyView = findViewById(android.R.id.empty);
		loadingView = findViewById(R.id.pl_recycler_view_loading);
		searchField = findViewById(R.id.choose_district_search);

		listView.setEmptyView(emptyView);
		listView.setOnItemSelectedListener(this);

		searchField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// The adapter is null until the districts arrive; text typed before then is
				// applied once they load.
				if (adapter != null)
				{
					adapter.getFilter().filter(s);
				}
			}
		});

		loadDistricts();
	}

	/**
	 * Whether the chosen district makes the user log in before anything else.
	 */
	protected abstract Boolean organizationRequiresLogin();

	protected abstract void goToLogin();

	/**
	 * Opens the home screen of the district at the given host.
	 */
	protected abstract void goToHomescreen(String host);

	private void loadDistricts()
	{
		// Offline, only the error shows; nothing retries, and the list stays empty until the
		// screen is opened again.
		if (!PLUtil.isNetworkOn())
		{
			showError();
			return;
		}

		loadingView.setVisibility(View.VISIBLE);

		Api.DistrictsGet(new VolleyListener<JSONArray>()
		{
			@Override
			public void onResponse(JSONArray response)
			{
				List<District> districts = new ArrayList<>();
				// Entries that are not JSON objects are skipped, so one bad entry does not lose
				// the rest.
				for (int i = 0; i < response.length(); i++)
				{
					JSONObject json = response.optJSONObject(i);
					if (json != null)
					{
						districts.add(new District(json));
					}
				}

				adapter = new DistrictAdapter(districts);
				listView.setAdapter(adapter);
				// The "none" text is set only now, so it cannot show while the list is still
				// loading.
				emptyView.setText(R.string.choose_district_none);
				loadingView.setVisibility(View.GONE);

				// Text typed while the list was loading narrows it at once.
				if (searchField.length() > 0)
				{
					adapter.getFilter().filter(searchField.getText());
				}
			}

			@Override
			public void onErrorResponse(VolleyError error)
			{
				loadingView.setVisibility(View.GONE);
				showError();
			}
		});
	}

	private void showError()
	{
		PLUtil.getAlertDialogBuilder(this)
				.setTitle(R.string.error)
				.setMessage(R.string.error_occurred)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id)
	{
		District district = adapter.getRow(position);
		// The district is stored before organizationRequiresLogin is asked, so the answer can go
		// by the new district's settings.
		storeDistrict(district);

		// The Boolean is unboxed here, so an override must not return null or this throws
		// NullPointerException.
		if (organizationRequiresLogin())
		{
			// This screen stays open under the login; only the home screen path finishes it.
			goToLogin();
		}
		else
		{
			goToHomescreen(district.getHost());
			finish();
		}
	}

	/**
	 * Makes the district the app's own: its host, name, login rules, labels and skin. A colour the
	 * district does not name is removed, so the app's default shows.
	 */
	private void storeDistrict(District district)
	{
		JSONObject json = district.json;

		PLUtil.setVirtualHost(district.getHost());
		SettingsManager.setString(Setting.OrgName, district.getName());
		// optBoolean gives false for a missing key. Only useDefaults falls back to true when it is
		// missing.
		SettingsManager.setBoolean(Setting.PublicInfoEnabled, json.optBoolean("publicInfoEnabled"));
		PLUtil.setLoginForced(json.optBoolean("loginForced"));
		PLUtil.setSamlEnabled(json.optBoolean("samlEnabled"));
		PLUtil.setGoogleLoginEnabled(json.optBoolean("googleLoginEnabled"));
		// A missing label or colour is passed on as null rather than as an empty string.
		PLUtil.setOrgLabel(json.optString("orgLabel", null), json.optString("orgLabelPlural", null));
		PLUtil.setUseDefaultsEnabled(json.optBoolean("useDefaults", true));
		PLUtil.setInterfaceSkin(json.optString("interfaceSkin", null));
		PLUtil.setToolbarSkin(json.optString("toolBarColor", null));
		PLUtil.setFontColor(json.optString("fontColor", null));
	}
}
