/*
 * Lists the server's business types, and on a tap swaps the same list over to that type's
 * businesses, sorted, whose rows open OrganizationInfo. Two fields carry the state between
 * loading, tapping and Back. The cached types adapter lets Back restore the type list without a
 * new request. The showingBusinesses flag lets a late businesses response tell whether it is still
 * wanted. Back can only return to the types once loadTypes has answered.
 */
package com.NY19000966.schoolwires.mobile;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.SimpleListAdapter;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The businesses screen (BUSINESSES button): the business types from the server; a type shows its
 * businesses, and a business opens in OrganizationInfo. When the district has a single business
 * type (SingleBusinessTypeID), its businesses show at once. Back from a type's businesses returns
 * to the types.
 */
public class BusinessTypes extends PLRecyclerViewActivity {

    /**
     * Kept after the first types response so Back can put the type list back. It stays null in
     * single-type mode and until the types arrive, and Back then leaves the screen.
     */
    private SimpleListAdapter typesAdapter;
    /**
     * Set by loadBusinesses and cleared only by Back. Both businesses callbacks check it to drop a
     * response that arrives after the user has gone back.
     */
    private boolean showingBusinesses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A value of 0, which is also the default when the setting is unset, means there is no
        // single type, so the type list is loaded instead.
        int singleTypeID = SettingsManager.getInteger(Setting.SingleBusinessTypeID, 0);
        if (singleTypeID != 0) {
            loadBusinesses(singleTypeID);
        } else {
            loadTypes();
        }
    }

    private void loadTypes() {
        showLoading(true);
        Api.BusinessTypesGet(new VolleyListener<JSONArray>() {
            @Override
            public void onResponse(JSONArray types) {
                showLoading(false);
                List<SimpleListAdapter.Row> rows = new ArrayList<>();
                for (int i = 0; types != null && i < types.length(); i++) {
                    JSONObject type = types.optJSONObject(i);
                    if (type != null) {
                        // The row data is the raw JSON of the type, and onItemSelected tells a
                        // type row from a business row by that class.
                        rows.add(SimpleListAdapter.Row.item(type.optString("name"), null, type));
                    }
                }
                typesAdapter = new SimpleListAdapter(rows);
                setEmptyText(R.string.businesses_none);
                setAdapter(typesAdapter);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showLoading(false);
                showError(getString(R.string.unable_to_retrieve, getString(R.string.businesses)));
            }
        });
    }

    private void loadBusinesses(int typeID) {
        // The flag is set before the request, and the type list is taken down so it cannot be
        // tapped while the businesses load.
        showingBusinesses = true;
        setAdapter(null);
        showLoading(true);
        Api.BusinessesGet(typeID, new VolleyListener<JSONArray>() {
            @Override
            public void onResponse(JSONArray json) {
                showLoading(false);
                // After Back the flag is false, so these results are discarded rather than
                // replacing the restored type list.
                if (!showingBusinesses) {
                    return;
                }
                List<Organization> businesses = new ArrayList<>();
                for (int i = 0; json != null && i < json.length(); i++) {
                    JSONObject business = json.optJSONObject(i);
                    if (business != null) {
                        businesses.add(new Organization(business));
                    }
                }
                // Sorted by Organization's own natural ordering, since no comparator is given.
                Collections.sort(businesses);

                List<SimpleListAdapter.Row> rows = new ArrayList<>();
                for (Organization business : businesses) {
                    rows.add(SimpleListAdapter.Row.item(business.getName(), business.getAddress(true),
                            business.getThumbnail(), 0, business));
                }
                setEmptyText(R.string.businesses_none);
                setAdapter(new SimpleListAdapter(rows));
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showLoading(false);
                if (showingBusinesses) {
                    showError(getString(R.string.unable_to_retrieve, getString(R.string.businesses)));
                }
            }
        });
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        // The data comes from whichever adapter is current, so the same handler serves both lists.
        Object data = ((SimpleListAdapter) getAdapter()).getData(position);
        if (data instanceof Organization) {
            Intent intent = new Intent(this, OrganizationInfo.class);
            intent.putExtra("org", (Organization) data);
            startActivity(intent);
        } else if (data instanceof JSONObject) {
            // optInt gives 0 when the type has no "id".
            loadBusinesses(((JSONObject) data).optInt("id"));
        }
    }

    @Override
    public void onBackPressed() {
        // In single-type mode typesAdapter is null, so Back falls through to the normal behavior
        // and closes the screen.
        if (showingBusinesses && typesAdapter != null) {
            showingBusinesses = false;
            // The spinner is hidden here because a businesses request may still be pending.
            showLoading(false);
            setEmptyText(R.string.businesses_none);
            setAdapter(typesAdapter);
            return;
        }
        super.onBackPressed();
    }
}
