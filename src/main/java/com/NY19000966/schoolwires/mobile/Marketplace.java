package com.NY19000966.schoolwires.mobile;

import android.net.Uri;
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
 * The marketplace screen (MARKETPLACE button): the items for sale of the followed organizations
 * (MarketplaceOrgIDs) from the server, with image, title, price and organization. An item opens
 * its page in the browser through ssoUrl. Also gives the stream and SourceSelection the
 * marketplace's logo and default item image.
 */
public class Marketplace extends PLRecyclerViewActivity {

    /** The marketplace's logo, shown by the stream's marketplace items and SourceSelection. */
    public static int logoImage() {
        return R.drawable.marketplace_logo;
    }

    /** The image shown while an item's image loads or when it has none. */
    public static int defaultImage() {
        return R.drawable.marketplace_default;
    }

    /**
     * The address that opens the item's page signed in to the marketplace: for a signed-in user
     * of a district with a marketplace source (MarketplaceSource), the API's marketplace sign-on
     * page with the item's address, the source and the user's authorization; otherwise the
     * item's address itself.
     */
    public static String ssoUrl(String url) {
        String source = SettingsManager.getString(Setting.MarketplaceSource, "");
        if (!PLUtil.validateString(url) || !PLUtil.validateString(source) || !PLUtil.isLoggedIn()) {
            return url;
        }
        return Uri.parse(Api.getBaseUrl() + "/marketplace/sso").buildUpon()
                .appendQueryParameter("source", source)
                .appendQueryParameter("url", url)
                .appendQueryParameter("authorization", PLUtil.getAuthToken())
                .build().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Set<Integer> orgIDs = SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs);
        if (orgIDs.isEmpty()) {
            setEmptyText(R.string.marketplace_none);
            return;
        }

        showLoading(true);
        Api.MarketplaceItemsGet(orgIDs, new VolleyListener<JSONArray>() {
            @Override
            public void onResponse(JSONArray items) {
                showLoading(false);
                setEmptyText(R.string.marketplace_none);
                setAdapter(new SimpleListAdapter(rows(items)));
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showLoading(false);
                showError(getString(R.string.unable_to_retrieve, getString(R.string.marketplace)));
            }
        });
    }

    private List<SimpleListAdapter.Row> rows(JSONArray items) {
        List<SimpleListAdapter.Row> rows = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            StringBuilder subtitle = new StringBuilder();
            String price = item.optString("baseAmountString");
            if (PLUtil.validateString(price)) {
                subtitle.append(price);
            }
            Organization organization = Organization.get(item.optInt("organizationID"));
            if (organization != null) {
                subtitle.append(subtitle.length() > 0 ? " · " : "").append(organization.getName());
            }
            rows.add(SimpleListAdapter.Row.item(item.optString("title"), subtitle,
                    item.optString("imageUrl", null), defaultImage(), item));
        }
        return rows;
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        JSONObject item = (JSONObject) ((SimpleListAdapter) getAdapter()).getData(position);
        if (item != null) {
            PLUtil.visitWebsite(ssoUrl(item.optString("url")), this);
        }
    }
}
