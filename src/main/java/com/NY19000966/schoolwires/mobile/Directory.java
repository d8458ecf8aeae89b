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
 * A directory (DIRECTORY button, or a stream ORG_STATUS tap naming several organizations): the
 * organizations of the directory "extraID" from the server, by name, with their status. A row
 * opens the organization in OrganizationInfo. A directory that the home sync marks as not having
 * several organizations (DirectoryInfo) opens its one organization directly.
 */
public class Directory extends PLRecyclerViewActivity {

    /**
     * 0 when the extra is missing.
     */
    private int directoryID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        directoryID = getIntent().getIntExtra("extraID", 0);

        showLoading(true);
        Api.DirectoryGet(directoryID, new VolleyListener<JSONArray>() {
            @Override
            public void onResponse(JSONArray organizations) {
                showLoading(false);
                showOrganizations(organizations);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showLoading(false);
                showError(getString(R.string.unable_to_retrieve, getString(R.string.directory)));
            }
        });
    }

    private void showOrganizations(JSONArray json) {
        List<Organization> organizations = new ArrayList<>();
        // A null array or non-object entries are skipped; no rows shows directory_none.
        for (int i = 0; json != null && i < json.length(); i++) {
            JSONObject org = json.optJSONObject(i);
            if (org != null) {
                organizations.add(new Organization(org));
            }
        }
        // Organization's own order.
        Collections.sort(organizations);

        // Only exactly one organization, in a directory marked as not having several, skips the
        // list; finishing means back returns past this screen.
        if (organizations.size() == 1 && !hasMultipleOrgs()) {
            open(organizations.get(0));
            finish();
            return;
        }

        List<SimpleListAdapter.Row> rows = new ArrayList<>();
        for (Organization organization : organizations) {
            // The status text is shown only when the organization has a status name.
            CharSequence status = PLUtil.validateString(organization.getStatusName()) ? organization.getStatusText() : null;
            rows.add(SimpleListAdapter.Row.item(organization.getName(), status, organization.getThumbnail(), 0, organization));
        }
        setEmptyText(R.string.directory_none);
        setAdapter(new SimpleListAdapter(rows));
    }

    /**
     * What the home sync stored for this directory: {"hasMultipleOrgs", "type"} under its id; a
     * directory it does not name is taken to have several.
     */
    private boolean hasMultipleOrgs() {
        JSONObject directories = SettingsManager.getJsonObject(Setting.DirectoryInfo);
        JSONObject directory = directories == null ? null : directories.optJSONObject(String.valueOf(directoryID));
        // A missing flag counts as several organizations.
        return directory == null || directory.optBoolean("hasMultipleOrgs", true);
    }

    private void open(Organization organization) {
        Intent intent = new Intent(this, OrganizationInfo.class);
        intent.putExtra("org", organization);
        // 0 means no directory, so the extra is left out.
        if (directoryID != 0) {
            intent.putExtra("directoryID", directoryID);
        }
        startActivity(intent);
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        Object organization = ((SimpleListAdapter) getAdapter()).getData(position);
        if (organization instanceof Organization) {
            open((Organization) organization);
        }
    }
}
