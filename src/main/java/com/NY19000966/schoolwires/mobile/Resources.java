/*
 * Loads one folder level of resource links from the server and lists them, each row keeping its
 * JSON object as data. onCreate picks the organization id from the extras or the login, stores it
 * in settings, then calls Api.ResourcesGet. rows() turns the response into list rows. Tapping a
 * folder starts another Resources screen with the same organization and the folder's customLinkID
 * as parentID, so deeper levels stack as activities. Any other link opens its url in CustomLink.
 */
package com.NY19000966.schoolwires.mobile;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.SimpleListAdapter;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The resources screen (RESOURCES button, and the "launchActivity" Resources of a notification):
 * one level of an organization's resource links, those under the folder "parentID" (0 for the
 * top). The organization is "org", else "orgID", else the login organization; it is remembered as
 * LastResourcesOrgID. A folder opens its children in a new Resources screen, a link opens in
 * CustomLink.
 */
public class Resources extends PLRecyclerViewActivity {

    /**
     * May stay null when neither the extra nor Organization.get finds one; each later use checks
     * for null first.
     */
    private Organization organization;
    private int orgID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        organization = (Organization) intent.getSerializableExtra("org");
        // An "org" extra with an id wins over "orgID": org id 12 with orgID 5 gives 12. Zero means
        // no id was given.
        orgID = organization != null && organization.getId() != null ? organization.getId() : intent.getIntExtra("orgID", 0);
        // The login organization is used only while the id is still 0.
        if (orgID == 0 && PLUtil.getLoginOrgID() != null) {
            orgID = PLUtil.getLoginOrgID();
        }
        int parentID = intent.getIntExtra("parentID", 0);

        if (organization == null) {
            organization = Organization.get(orgID);
        }
        // When a non-empty "title" extra is present, this screen does not set the title itself.
        if (!PLUtil.validateString(intent.getStringExtra("title"))) {
            setTitle(organization != null ? organization.getName() : getString(R.string.Resources));
        }
        // Stored even when it is still 0.
        SettingsManager.setInteger(Setting.LastResourcesOrgID, orgID);

        showLoading(true);
        Api.ResourcesGet(orgID, parentID, new VolleyListener<JSONArray>() {
            @Override
            public void onResponse(JSONArray links) {
                showLoading(false);
                // Set before the adapter, so an empty response shows resources_none instead of a
                // blank list.
                setEmptyText(R.string.resources_none);
                setAdapter(new SimpleListAdapter(rows(links)));
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showLoading(false);
                showError(getString(R.string.unable_to_retrieve, getString(R.string.Resources)));
            }
        });
    }

    private List<SimpleListAdapter.Row> rows(JSONArray links) {
        List<SimpleListAdapter.Row> rows = new ArrayList<>();
        // A null array gives an empty list; entries that are not objects are skipped.
        for (int i = 0; links != null && i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link == null) {
                continue;
            }
            // Only folders get the folder subtitle. The icon is null when iconURL is missing. The
            // link object goes in as row data for onItemSelected.
            rows.add(SimpleListAdapter.Row.item(link.optString("name"),
                    isFolder(link) ? getString(R.string.resources_folder) : null,
                    link.optString("iconURL", null), 0, link));
        }
        return rows;
    }

    private static boolean isFolder(JSONObject link) {
        // The check ignores case; a missing type gives "" and counts as a link.
        return "FOLDER".equalsIgnoreCase(link.optString("type"));
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        JSONObject link = (JSONObject) ((SimpleListAdapter) getAdapter()).getData(position);
        if (link == null) {
            return;
        }

        Intent intent;
        if (isFolder(link)) {
            intent = new Intent(this, Resources.class);
            if (organization != null) {
                intent.putExtra("org", organization);
            }
            intent.putExtra("orgID", orgID);
            // The folder's customLinkID becomes the child's parentID; a missing id gives 0, which
            // loads the top level again.
            intent.putExtra("parentID", link.optInt("customLinkID"));
        } else {
            intent = new Intent(this, CustomLink.class);
            intent.putExtra("url", link.optString("url"));
        }
        // Both kinds get the link's name as title, so a child Resources screen skips its own title
        // choice.
        intent.putExtra("title", link.optString("name"));
        startActivity(intent);
    }
}
