/*
 * Fetches the server's calendars of the intent's type (WEB when absent) in the DEFAULT or
 * CAFETERIA category and stores each one in the local database. It then lists the stored calendars
 * of that type and category by name, with their organization's name below. A failed fetch still
 * lists whatever was stored earlier.
 */
package com.NY19000966.schoolwires.mobile;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.j256.ormlite.stmt.SelectArg;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.SimpleListAdapter;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;

/**
 * Chooses the web calendar (or web cafeteria menu) CalendarWeb shows: the server's calendars of
 * "type" WEB in the "category" ("" for calendars, "_CAFETERIA" for menus), stored as they arrive,
 * by name with their organization. The chosen calendar's id is returned as the result code.
 */
public class WebViewSelector extends PLRecyclerViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving without picking a row returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        final String type = getIntent().getStringExtra("type") == null ? "WEB" : getIntent().getStringExtra("type");
        String category = getIntent().getStringExtra("category");
        // Any category other than "_CAFETERIA", including none, maps to DEFAULT.
        final String calendarCategory = "_CAFETERIA".equals(category) ? "CAFETERIA" : "DEFAULT";

        showLoading(true);
        Api.CalendarsGet(type, calendarCategory, new VolleyListener<JSONArray>() {
            @Override
            public void onResponse(JSONArray calendars) {
                // The rows are written in one database block that finishes before showCalendars
                // queries them.
                DatabaseUtil.executeBlock(data -> {
                    for (int i = 0; i < calendars.length(); i++) {
                        Cal.insertOrUpdate(calendars.optJSONObject(i), data.getCalendars());
                    }
                    return null;
                });
                showCalendars(type, calendarCategory);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Falls back to calendars stored earlier, so the list may be empty.
                showCalendars(type, calendarCategory);
            }
        });
    }

    /** Lists the stored calendars of the type and category, the server's answer stored first. */
    private void showCalendars(String type, String calendarCategory) {
        showLoading(false);
        // A null result from the block is treated below as no calendars.
        List<Cal> calendars = DatabaseUtil.executeBlock(data -> data.getCalendars().queryBuilder()
                .orderBy("name", true)
                .where().eq("type", new SelectArg(type)).and().eq("category", new SelectArg(calendarCategory))
                .query());

        List<SimpleListAdapter.Row> rows = new ArrayList<>();
        for (Cal calendar : calendars != null ? calendars : new ArrayList<Cal>()) {
            // Looks up the organization by the id the calendar refers to. A calendar with no
            // organization, or one whose organization is not found, shows no subtitle.
            Organization organization = calendar.getOrganization() != null ? Organization.get(calendar.getOrganization().getId()) : null;
            rows.add(SimpleListAdapter.Row.item(calendar.getName(), organization != null ? organization.getName() : null, calendar));
        }
        setEmptyText(R.string.no_calendars);
        setAdapter(new SimpleListAdapter(rows));
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        Object calendar = ((SimpleListAdapter) getAdapter()).getData(position);
        // Only rows holding a calendar end the screen.
        if (calendar instanceof Cal) {
            // The caller reads the chosen id from the result code, not from result data.
            setResult(((Cal) calendar).getId());
            finish();
        }
    }
}
