package com.NY19000966.schoolwires.mobile;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.stmt.SelectArg;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.SimpleListAdapter;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Organization;

/**
 * Chooses the web calendar (or web cafeteria menu) CalendarWeb shows: the stored calendars of
 * "type" WEB in the "category" ("" for calendars, "_CAFETERIA" for menus), by name with their
 * organization. The chosen calendar's id is returned as the result code.
 */
public class WebViewSelector extends PLRecyclerViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        final String type = getIntent().getStringExtra("type");
        String category = getIntent().getStringExtra("category");
        final String calendarCategory = "_CAFETERIA".equals(category) ? "CAFETERIA" : "DEFAULT";

        List<Cal> calendars = DatabaseUtil.executeBlock(data -> data.getCalendars().queryBuilder()
                .orderBy("name", true)
                .where().eq("type", new SelectArg(type == null ? "WEB" : type)).and().eq("category", new SelectArg(calendarCategory))
                .query());

        List<SimpleListAdapter.Row> rows = new ArrayList<>();
        for (Cal calendar : calendars != null ? calendars : new ArrayList<Cal>()) {
            Organization organization = calendar.getOrganization() != null ? Organization.get(calendar.getOrganization().getId()) : null;
            rows.add(SimpleListAdapter.Row.item(calendar.getName(), organization != null ? organization.getName() : null, calendar));
        }
        setEmptyText(R.string.no_calendars);
        setAdapter(new SimpleListAdapter(rows));
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        Object calendar = ((SimpleListAdapter) getAdapter()).getData(position);
        if (calendar instanceof Cal) {
            setResult(((Cal) calendar).getId());
            finish();
        }
    }
}
