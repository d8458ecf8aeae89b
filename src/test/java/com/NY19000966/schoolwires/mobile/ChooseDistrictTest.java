/*
 * Drives the district chooser under Robolectric against the test server: each test builds the
 * screen, waits for its list to fill, then acts on rows, the search field or the network state. It
 * checks which activity starts next, the host settings that are stored, and the error dialog. The
 * open helper is the entry point for the list tests. The dialog helper reads the latest
 * Robolectric alert dialog and then resets the shadow, so a later check cannot pick up a stale
 * dialog. The last test runs the district change path from a plain activity and checks that stored
 * organizations and the device token are gone afterwards.
 */
package com.NY19000966.schoolwires.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.NY19000966.schoolwires.mobile.bottombar.BottomBarActivity;
import com.blackboard.mobile.shared.config.SharedConfig;
import com.blackboard.mobile.shared.consts.SharedConst;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import testing.AppTest;
import testing.Main;

@RunWith(RobolectricTestRunner.class)
public class ChooseDistrictTest extends AppTest {
    /**
     * Builds ChooseDistrict through setup with an explicit intent, then idles until the
     * RecyclerView has an adapter and one laid-out child per adapter item. Without that wait,
     * getChildAt could return null or a row from a partial layout. Exceptions from Main.idleUntil
     * propagate to the test.
     */
    private ChooseDistrict open() throws Exception {
        ChooseDistrict screen = Robolectric.buildActivity(ChooseDistrict.class,
                new Intent(RuntimeEnvironment.getApplication(), ChooseDistrict.class)).setup().get();
        RecyclerView list = screen.findViewById(android.R.id.list);
        Main.idleUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        return screen;
    }

    private static RecyclerView list(ChooseDistrict screen) {
        return screen.findViewById(android.R.id.list);
    }

    /**
     * Reads the name text from the i-th laid-out child, so i counts children on screen, not
     * adapter positions; the two only agree because open waits until the counts match.
     */
    private static String row(ChooseDistrict screen, int i) {
        return ((TextView) list(screen).getChildAt(i).findViewById(R.id.choose_district_name)).getText().toString();
    }

    @Test
    public void pickingADistrictStoresItsHostAndRoutesByItsSettings() throws Exception {
        // The shared host is cleared first, so the HOST_NAME assertion below can only pass if
        // picking the row wrote it.
        SharedConfig.setConfig(SharedConst.MobileConfigField.HOST_NAME, null);
        ChooseDistrict screen = open();
        assertEquals(2, list(screen).getChildCount());
        assertEquals("Riverside Unified School District", row(screen, 0));
        // The first district routes to the bottom bar and stores its virtual host, its interface
        // skin and an https host in SharedConfig, and the chooser finishes itself.
        list(screen).getChildAt(0).performClick();
        assertEquals(BottomBarActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("riverside.schoolwires.example", PLUtil.getVirtualHost());
        assertEquals("#1B4F8A", PLUtil.getInterfaceSkin());
        assertEquals("https://riverside.schoolwires.example", SharedConfig.getConfig(SharedConst.MobileConfigField.HOST_NAME));
        assertTrue(screen.isFinishing());

        // A fresh chooser is opened because the first one is finishing. The second district routes
        // to Login instead of the bottom bar, and its organization label reads Campus.
        screen = open();
        list(screen).getChildAt(1).performClick();
        assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("hillcrest.schoolwires.example", PLUtil.getVirtualHost());
        assertEquals("Campus", PLUtil.getOrgLabel(false));
    }

    @Test
    public void theSearchNarrowsTheList() throws Exception {
        ChooseDistrict screen = open();
        ((EditText) screen.findViewById(R.id.choose_district_search)).setText("HILL");
        // Two waits are needed. First the filter brings the adapter down to one item for the
        // upper-case query HILL, which matches Hillcrest regardless of case; then the RecyclerView
        // relays out to a single child before row 0 is read.
        Main.idleUntil(() -> list(screen).getAdapter().getItemCount() == 1);
        Main.idleUntil(() -> list(screen).getChildCount() == 1);
        assertEquals("Hillcrest School District", row(screen, 0));
    }

    private static String errorShown() throws Exception {
        // Waits for any alert dialog, takes it, then resets the shadow's record, so the next call
        // waits for a new dialog instead of returning this one again.
        Main.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void withoutNetworkOrServerTheErrorDialogShows() throws Exception {
        String error = RuntimeEnvironment.getApplication().getString(R.string.error_occurred);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored for the second half, where the
        // network is up but the server is gone.
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, setting up the chooser must end in the generic error dialog.
        shadowOf(network).setActiveNetworkInfo(null);
        Robolectric.buildActivity(ChooseDistrict.class).setup();
        assertEquals(error, errorShown());

        shadowOf(network).setActiveNetworkInfo(online);
        // Closing the test server makes the list request fail. The same error message is expected
        // as for the offline case.
        server.close();
        Robolectric.buildActivity(ChooseDistrict.class).setup();
        assertEquals(error, errorShown());
    }

    @Test
    public void changingDistrictWipesTheOldOneAndReturnsToTheChoice() throws Exception {
        // Sets a chosen host, a device token and one stored organization, so each can be checked
        // as wiped after changeDistrict.
        PLUtil.setVirtualHost("riverside.schoolwires.example");
        SettingsManager.setString(Setting.GcmToken, "device-1");
        Organization school = new Organization(new JSONObject("{id: 1, name: 'Maple', type: 'ELEMENTARY'}"));
        DatabaseUtil.executeTransactionBlock(data -> data.getOrganizations().create(school));
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();

        // A plain Activity stands as the caller. changeDistrict is expected to finish it and start
        // ChooseDistrict with FLAG_ACTIVITY_CLEAR_TOP.
        PLUtil.changeDistrict(home);
        Intent next = nextStarted();
        assertEquals(ChooseDistrict.class.getName(), next.getComponent().getClassName());
        // Masks the flags, so other flags set on the intent do not affect the check.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(home.isFinishing());
        assertEquals(0, DatabaseUtil.getOrgCount());
        assertNull(SettingsManager.getString(Setting.GcmToken, null));
    }
}
