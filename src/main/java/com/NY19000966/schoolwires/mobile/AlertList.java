package com.NY19000966.schoolwires.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the alerts of one type (extra alertType, narrowed by the optional studentPersonID,
 * sectionID and organizationID that stream cards send) and marks them viewed on the server. The
 * result holds the type's new unviewed count under the type's name: 0 once viewed, -1 when the
 * type has no alerts, so that the caller removes its row.
 */
public class AlertList extends PLRecyclerViewActivity {

    private String alertType;
    private int studentPersonID;
    private String sectionID;
    private int organizationID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.Alerts);
        setEmptyText(R.string.no_alerts);

        Intent intent = getIntent();
        alertType = intent.getStringExtra("alertType");
        studentPersonID = intent.getIntExtra("studentPersonID", 0);
        // A missing sectionID becomes "", the value that AlertsGet and AlertsSetViewed treat as no
        // narrowing, like the 0 defaults of the two int extras.
        sectionID = intent.getStringExtra("sectionID") != null ? intent.getStringExtra("sectionID") : "";
        organizationID = intent.getIntExtra("organizationID", 0);

        showLoading(true);
        Api.AlertsGet(alertType, studentPersonID, sectionID, organizationID, new VolleyListener<JSONArray>() {
            @Override
            public void onResponse(JSONArray alerts) {
                showAlerts(alerts);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showError(getString(R.string.error_occurred));
                showLoading(false);
            }
        });
    }

    private void showAlerts(JSONArray alerts) {
        List<JSONObject> rows = new ArrayList<>();
        // A null array is treated as no alerts, so the empty text shows and the result is -1.
        for (int i = 0; alerts != null && i < alerts.length(); i++) {
            JSONObject alert = alerts.optJSONObject(i);
            // Entries that are not objects are dropped, so the adapter only ever binds
            // JSONObjects.
            if (alert != null) {
                rows.add(alert);
            }
        }

        setAdapter(new AlertAdapter(rows));
        showLoading(false);

        // Nothing is marked viewed for a type with no alerts.
        if (!rows.isEmpty()) {
            // The result below is set without waiting for this call, so it reports 0 even if
            // marking fails.
            Api.AlertsSetViewed(alertType, true, studentPersonID, sectionID, organizationID, VolleyListener.stringNoop);
        }

        // The result is set only after a successful load. After an error setResult is never called
        // and the caller sees RESULT_CANCELED.
        Intent result = new Intent();
        result.putExtra(alertType, rows.isEmpty() ? -1 : 0);
        setResult(RESULT_OK, result);
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        // The rows only show the alerts; a tap does nothing.
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Alerts";
    }

    private static class AlertViewHolder extends PLRecyclerViewHolder {
        TextView text;
        TextView detail;

        AlertViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
            detail = itemView.findViewById(android.R.id.text2);
        }
    }

    /**
     * One row per alert: the server's text of the alert (alertDescription, else description) and
     * the course it is about.
     */
    private static class AlertAdapter extends PLRecyclerViewAdapter<JSONObject, AlertViewHolder> {
        AlertAdapter(List<JSONObject> rows) {
            super(rows);
        }

        @Override
        public AlertViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_2 provides the text1 and text2 views the holder looks up.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            return new AlertViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AlertViewHolder holder, int position) {
            JSONObject alert = getRow(position);
            // isNull covers both a missing key and a JSON null, which optString would show as the
            // text "null".
            holder.text.setText(alert.isNull("alertDescription") ? alert.optString("description") : alert.optString("alertDescription"));
            holder.detail.setText(alert.optString("courseName"));
        }
    }
}
