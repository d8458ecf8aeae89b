package com.NY19000966.schoolwires.mobile;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.SimpleListAdapter;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The flyers screen (FLYERS button): the flyers of the followed organizations (FlyerOrgIDs) from
 * the server, each with its thumbnail, title and organization. A flyer opens in FlyerDetail.
 */
public class Flyers extends PLRecyclerViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Set<Integer> orgIDs = SettingsManager.getIntegerSet(Setting.FlyerOrgIDs);
        if (orgIDs.isEmpty()) {
            setEmptyText(R.string.flyers_none);
            return;
        }

        showLoading(true);
        Api.FlyersGet(orgIDs, new VolleyListener<JSONArray>() {
            @Override
            public void onResponse(JSONArray flyers) {
                showLoading(false);
                setEmptyText(R.string.flyers_none);
                setAdapter(new SimpleListAdapter(rows(flyers)));
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showLoading(false);
                showError(getString(R.string.unable_to_retrieve, getString(R.string.flyers)));
            }
        });
    }

    private List<SimpleListAdapter.Row> rows(JSONArray flyers) {
        List<SimpleListAdapter.Row> rows = new ArrayList<>();
        for (int i = 0; flyers != null && i < flyers.length(); i++) {
            JSONObject flyer = flyers.optJSONObject(i);
            if (flyer == null) {
                continue;
            }
            Organization organization = Organization.get(flyer.optInt("orgID"));
            rows.add(SimpleListAdapter.Row.item(flyer.optString("title"),
                    organization != null ? organization.getName() : null,
                    flyer.optString("thumbnailUrl", null), 0, flyer));
        }
        return rows;
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        JSONObject flyer = (JSONObject) ((SimpleListAdapter) getAdapter()).getData(position);
        if (flyer == null) {
            return;
        }
        PLUtil.analyticsTrackEvent("flyers", "tap", flyer.optString("orgID"));
        Intent intent = new Intent(this, FlyerDetail.class);
        intent.putExtra("title", flyer.optString("title"));
        intent.putExtra("pdfUrl", flyer.optString("pdfUrl"));
        intent.putExtra("registrationUrl", flyer.optString("registration"));
        intent.putExtra("websiteUrl", flyer.optString("link"));
        startActivity(intent);
    }
}
