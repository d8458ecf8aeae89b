/*
 * Shows the cafeteria menus the user follows, each as a header followed by its days. The followed
 * menu ids come from settings, and the matching stored CafeteriaMenu records come from the
 * database. These are sorted by name, and the days for all of them are fetched in one request. The
 * menus list filled in onCreate drives both the section order in rows and the title fallback in
 * onItemSelected. A tapped day with a url opens in CustomLink.
 */
package com.NY19000966.schoolwires.mobile;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.SimpleListAdapter;
import net.dorrilin.common.model.CafeteriaMenu;
import net.dorrilin.common.model.CafeteriaMenuDay;
import net.dorrilin.common.util.VolleyListener;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cafeteria menus screen (MENUS button): each followed menu (CafeteriaMenusSelected) under its
 * name, with its days from the server, a day giving its date and its foods. A day opens its full
 * menu in CustomLink.
 */
public class CafeteriaMenus extends PLRecyclerViewActivity {

    /**
     * Filled once in onCreate and then read-only; its order is the order of the sections.
     */
    private final List<CafeteriaMenu> menus = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Set<Integer> selected = SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected);
        // A null result from the query is tolerated and leaves the list empty.
        List<CafeteriaMenu> stored = DatabaseUtil.queryByIntegerIDs(CafeteriaMenu.class, new ArrayList<>(selected));
        if (stored != null) {
            menus.addAll(stored);
        }
        // String.valueOf turns a null name into "null" so the comparator cannot throw. For
        // example, "lunch" and "Breakfast" sort as Breakfast, then lunch, because case is ignored.
        Collections.sort(menus, (a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName())));

        // With nothing followed, no request is made and only the empty text shows.
        if (menus.isEmpty()) {
            setEmptyText(R.string.cafeteria_menus_none);
            return;
        }

        List<Integer> menuIDs = new ArrayList<>();
        for (CafeteriaMenu menu : menus) {
            menuIDs.add(menu.getId());
        }

        showLoading(true);
        // One request covers every followed menu; rows() then splits the days by menuID.
        Api.CafeteriaMenuDaysGet(menuIDs, new VolleyListener<JSONArray>() {
            @Override
            public void onResponse(JSONArray days) {
                showLoading(false);
                setEmptyText(R.string.cafeteria_menus_none);
                setAdapter(new SimpleListAdapter(rows(days)));
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showLoading(false);
                showError(getString(R.string.unable_to_retrieve, getString(R.string.Cafeteria_Menus)));
            }
        });
    }

    /**
     * A header a menu, followed by that menu's days in the server's order.
     */
    private List<SimpleListAdapter.Row> rows(JSONArray days) {
        // Each menu rescans the whole days array, so a day whose menuID matches no followed menu
        // is never shown. A menu with no days still gets its header.
        List<SimpleListAdapter.Row> rows = new ArrayList<>();
        for (CafeteriaMenu menu : menus) {
            rows.add(SimpleListAdapter.Row.header(menu.getName()));
            for (int i = 0; days != null && i < days.length(); i++) {
                JSONObject day = days.optJSONObject(i);
                if (day == null || day.optInt("menuID") != menu.getId()) {
                    continue;
                }
                rows.add(SimpleListAdapter.Row.item(dayTitle(day),
                        CafeteriaMenuDay.getItemsText(day.optJSONObject("items")), day));
            }
        }
        return rows;
    }

    private CharSequence dayTitle(JSONObject day) {
        String date = day.optString("date");
        // The date is parsed in the login organization's timezone. If parsing fails, the raw
        // "date" string is shown as is.
        DateTime dateTime = DateUtil.parseDateTime(date, "yyyy-MM-dd", DateUtil.getLoginOrgTimezone());
        return dateTime != null ? DateUtil.formatDateTime(dateTime, "EEEE, MMMM d") : date;
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        // A row without data yields null here and is ignored by the check below.
        JSONObject day = (JSONObject) ((SimpleListAdapter) getAdapter()).getData(position);
        // A day without a url opens nothing.
        if (day == null || !PLUtil.validateString(day.optString("url"))) {
            return;
        }
        String title = day.optString("name");
        for (CafeteriaMenu menu : menus) {
            // The title falls back to the name of the day's menu only when the day has no "name"
            // of its own. For example, a day with no name under menu 7 "Lunch" opens titled
            // "Lunch".
            if (!PLUtil.validateString(title) && menu.getId() == day.optInt("menuID")) {
                title = menu.getName();
            }
        }
        Intent intent = new Intent(this, CustomLink.class);
        intent.putExtra("url", day.optString("url"));
        intent.putExtra("title", title);
        startActivity(intent);
    }
}
