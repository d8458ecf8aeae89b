/*
 * Runs the setup wizard against the test server, signed in to an organization with a device token
 * stored. Each test opens the wizard with an empty intent and waits for its pager before taking a
 * path off the welcome page. The paths are picking from the full or searched school list,
 * surviving a recreation, and finding schools near a simulated location. Results are checked as
 * the rows the lists bind, the followed ids in settings, and the device record the server holds.
 */
package com.NY19000966.schoolwires.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testing.AppTest;
import testing.Main;

/** Issue 8: the setup wizard, started as the home screens and the settings tab start it (no extras). */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest extends AppTest {
    /**
     * Runs before each test, so the wizard always starts as it would for a signed-in device: a
     * district chosen, login organization 100 and a device token stored.
     */
    @Before
    public void signedIn() throws Exception {
        districtChosen();
        SettingsManager.setInteger(Setting.LoginOrganization, 100);
        SettingsManager.setString(Setting.GcmToken, "device-1");
    }

    /** The wizard once its organizations are in, with the welcome page's button tapped. */
    private SetupWizard open(int button) throws Exception {
        SetupWizard wizard = start(SetupWizard.class, new Intent());
        Main.idleUntil(() -> wizard.findViewById(R.id.pager).isShown());
        wizard.findViewById(button).performClick();
        return wizard;
    }

    /**
     * Waits for the list to show, then measures it and lays it out at 480 by 2000 pixels so the
     * RecyclerView binds view holders for its rows; without a layout pass it has no children and
     * the texts come back empty.
     */
    private static List<String> rows(RecyclerView list) throws Exception {
        Main.idleUntil(list::isShown);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return texts(list);
    }

    @Test
    public void schoolsPickedFromTheSearchedListAreFollowedAfterNext() throws Exception {
        SetupWizard wizard = open(R.id.choose_from_list);
        RecyclerView list = wizard.findViewById(R.id.setup_list);
        assertEquals(Arrays.asList("Lincoln Middle School", "Maple Elementary School", "Riverside High School"), rows(list));

        // Typing LINC matches regardless of case: of the three schools only Lincoln Middle School
        // contains it, so the results list holds one row.
        wizard.findViewById(R.id.search_button).performClick();
        ((EditText) wizard.findViewById(R.id.pl__searchbar_textview)).setText("LINC");
        RecyclerView results = wizard.findViewById(R.id.results_list);
        assertEquals(Collections.singletonList("Lincoln Middle School"), rows(results));
        // Picking the single result and pressing next moves the wizard to its finish page, which
        // stores the choice.
        click(results, 0);
        wizard.findViewById(R.id.next).performClick();

        Main.idleUntil(() -> wizard.getCurrentPage() == SetupWizard.FINISH_FRAGMENT_PAGE_INDEX);
        // The pick adds ids to both the inbox-following and news-selected sets, and the server's
        // devices array must come to mention 102, which can arrive later than the settings.
        assertTrue(SettingsManager.getIntegerSet(Setting.InboxFollowing).contains(102));
        assertTrue(SettingsManager.getIntegerSet(Setting.NewsSelected).contains(13));
        Main.idleUntil(() -> {
            // The server reads and writes this shared JSON from its own thread, so the test reads
            // it under the same lock.
            synchronized (server.data()) {
                return server.data().getAsJsonArray("devices").toString().contains("102");
            }
        });
    }

    @Test
    public void recreatedAsOnARotationTheWizardsSearchOpensOnTheSchoolListShown() throws Exception {
        // Built through an ActivityController instead of start so the test can recreate the
        // activity as a configuration change would, then read the new instance from the same
        // controller.
        ActivityController<SetupWizard> screen = Robolectric.buildActivity(SetupWizard.class, new Intent()).setup();
        Main.idleUntil(() -> screen.get().findViewById(R.id.pager).isShown());
        screen.recreate();
        SetupWizard wizard = screen.get();
        Main.idleUntil(() -> wizard.findViewById(R.id.pager).isShown());
        wizard.findViewById(R.id.choose_from_list).performClick();
        // The recreated wizard must still show the full school list, and its search button must
        // open the search bar over it.
        assertEquals(Arrays.asList("Lincoln Middle School", "Maple Elementary School", "Riverside High School"), rows(wizard.findViewById(R.id.setup_list)));

        wizard.findViewById(R.id.search_button).performClick();
        assertTrue(wizard.findViewById(R.id.dialog_search_bar).isShown());
        // Tears the controller's activity down so it does not outlive the test.
        screen.pause().stop().destroy();
    }

    @Test
    public void aGivenLocationOffersTheTwoNearestSchoolsOfEachType() throws Exception {
        // Adds two elementary schools before the wizard loads its organizations, one near the
        // simulated fix and one far from it.
        synchronized (server.data()) {
            server.data().getAsJsonArray("organizations").add(org(104, "Oak Elementary School", "41.8330", "-87.8290"));
            server.data().getAsJsonArray("organizations").add(org(105, "Prairie Elementary School", "42.9000", "-88.9000"));
        }
        // Permissions and an enabled GPS provider are in place before the wizard opens, so tapping
        // find-by-location can ask for updates at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        SetupWizard wizard = open(R.id.find_by_my_location);
        // The fix lies 0.0004 degrees of latitude and 0.0011 of longitude from Oak, but more than
        // a degree from Prairie in both. With two schools kept per type, Oak is listed and Prairie
        // is dropped.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.8326);
        here.setLongitude(-87.8301);
        shadowOf(locations).simulateLocation(here);

        RecyclerView closest = wizard.findViewById(R.id.closest_schools_list);
        // The nearest list fills only after the fix arrives, so the test waits for the adapter to
        // hold rows.
        Main.idleUntil(() -> closest.getAdapter().getItemCount() > 0);
        assertEquals(Arrays.asList("Lincoln Middle School", "Maple Elementary School", "Oak Elementary School", "Riverside High School"), rows(closest));
    }

    /**
     * Builds one organization in the server's JSON shape, typed ELEMENTARY, with its coordinates
     * given as strings.
     */
    private static JsonObject org(int id, String name, String latitude, String longitude) {
        JsonObject org = new JsonObject();
        org.addProperty("id", id);
        org.addProperty("name", name);
        org.addProperty("type", "ELEMENTARY");
        org.addProperty("latitude", latitude);
        org.addProperty("longitude", longitude);
        return org;
    }
}
