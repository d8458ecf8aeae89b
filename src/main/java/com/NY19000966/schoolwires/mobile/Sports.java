package com.NY19000966.schoolwires.mobile;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.j256.ormlite.stmt.SelectArg;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Link;

/**
 * The sports screen (SPORTS button): the sports mash, plus the district's sports score and sports
 * web site links that the home sync stores (SportScore, SportWebsite and their selected link),
 * each opened in CustomLink.
 */
public class Sports extends MashActivity {

    @Override
    protected int getMashID() {
        return 2;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base menu's items come first. The two link items are added only when the sync
        // enabled them.
        super.onCreateOptionsMenu(menu);

        if (SettingsManager.getBoolean(Setting.SportScore, false)) {
            menu.add(Menu.NONE, R.id.sports_scores, Menu.NONE, R.string.sports_scores)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if (SettingsManager.getBoolean(Setting.SportWebsite, false)) {
            menu.add(Menu.NONE, R.id.sports_website, Menu.NONE, R.string.sports_website)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        // Returns true even when neither link is enabled, so the base menu still shows.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sports_scores) {
            openLink(Setting.SportScoreSelected, "SPORTSCORE");
            return true;
        } else if (item.getItemId() == R.id.sports_website) {
            openLink(Setting.SportWebsiteSelected, "SPORTWEBSITE");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the selected link of the type, or the first stored link of that type when none is
     * selected, in CustomLink.
     */
    private void openLink(Setting selected, final String type) {
        final int linkID = SettingsManager.getInteger(selected, 0);
        // A selected id above 0 wins. An id no longer stored gives null, and nothing opens.
        // Without a selection, the first stored link of the type by name is used.
        Link link = DatabaseUtil.executeBlock(data -> linkID > 0
                ? data.getLinks().queryForId(linkID)
                : data.getLinks().queryBuilder().orderBy("name", true).where().eq("type", new SelectArg(type)).queryForFirst());
        // No link of the type stored: the menu item does nothing.
        if (link != null) {
            Intent intent = new Intent(this, CustomLink.class);
            intent.putExtra("url", link.getUrl());
            intent.putExtra("title", link.getName());
            startActivity(intent);
        }
    }
}
