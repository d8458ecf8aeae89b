/*
 * Tests settings storage, database transactions, uploads, the sliding tab strip, and how
 * organizations are loaded and compared. The organization tests share the settings, the database
 * and the static load task and callbacks in Organization. They use load() to wait for one
 * delivered list and name() to look up a name by id. Tests that need the server start the stub
 * ApiServer in try-with-resources, which closes it at the end, and point the ApiBaseUrl setting at
 * its base URL first.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyFuture;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ApiServer;
import testing.HostState;
import testing.Main;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    @Test
    public void variantKeysRoundTripApartFromEachOther() {
        // Two variants of one setting are written, and each is read back, to show that neither
        // write overwrote the other.
        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "_CAFETERIA", new LinkedHashSet<>(Arrays.asList(7, 3)));
        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", new LinkedHashSet<>(Arrays.asList(5)));

        Set<Integer> cafeteria = SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, "_CAFETERIA");
        assertEquals(new LinkedHashSet<>(Arrays.asList(7, 3)), cafeteria);
        assertEquals(new LinkedHashSet<>(Arrays.asList(5)), SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, ""));
        // The set that is read back can be modified, and 9 was not already in it.
        assertTrue(cafeteria.add(9));

        SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, "_CAFETERIA", true);
        assertTrue(SettingsManager.existsV(Setting.CalendarDefaultViewNativeV, "_CAFETERIA"));
        // Only the "_CAFETERIA" variant of this boolean was written, so the empty variant must not
        // exist.
        assertEquals(false, SettingsManager.existsV(Setting.CalendarDefaultViewNativeV, ""));
        SettingsManager.deleteV(Setting.CalendarDefaultViewNativeV, "_CAFETERIA");
        // After deleteV the getter falls back to its default, which is null here.
        assertNull(SettingsManager.getBooleanV(Setting.CalendarDefaultViewNativeV, "_CAFETERIA", null));
    }

    @Test
    public void aTransactionThatThrowsLeavesNothingWritten() throws Exception {
        Organization school = new Organization(new JSONObject("{id: 1, name: 'Maple', type: 'ELEMENTARY'}"));
        // The second organization has no name, and the test expects creating it to throw. The
        // first create, which had already run, must then be undone as well.
        Organization nameless = new Organization(new JSONObject("{id: 2, type: 'HIGH'}"));
        Object result = DatabaseUtil.executeTransactionBlock(data -> {
            data.getOrganizations().create(school);
            data.getOrganizations().create(nameless);
            return "done";
        });
        // When the block throws, the transaction gives null rather than the block's "done".
        assertNull(result);
        assertEquals(0, DatabaseUtil.getOrgCount());
    }

    @Test
    public void anUploadThatCannotBeReadFailsTheRequestInsteadOfSendingTheFormAlone() throws Exception {
        try (ApiServer server = ApiServer.start()) {
            // The message travels as a query parameter, and the photo travels in the multipart
            // body.
            Api.TextRequest request = new Api.TextRequest(PLUtil.HttpMethod.POST, null, server.baseUrl() + "/tips?message=Broken%20gate", new VolleyFuture<>());
            // The file does not exist, so the body cannot be read when the request is sent.
            request.setContentBody(new FileBody(new File("no-such-photo.jpg")));
            // The send and its wait run through Main.offMainThread. getOrNull gives null here
            // because the request failed.
            assertNull(Main.offMainThread(() -> Api.send(request).getOrNull()));
            // The server stored no tip, so the form was not posted without its file.
            assertEquals(0, server.data().getAsJsonArray("tips").size());
        }
    }

    @Test
    @Config(qualifiers = "w200dp")
    public void aTabSwipedToPastTheStripsRightEdgeScrollsFullyIntoView() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SlidingTabLayout tabs = new SlidingTabLayout(activity);
        activity.setContentView(tabs);
        // Idling the main looper for 100 ms lets the layout and any posted work run before the
        // tabs are measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        HorizontalScrollView strip = tabs.findViewById(R.id.tab_strip);
        View second = ((ViewGroup) tabs.findViewById(R.id.tab_strip_contents)).getChildAt(1);
        // This is the precondition: the second tab starts at least partly out of view.
        assertTrue(second.getRight() > strip.getWidth());

        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        // The tab must lie wholly within the visible window, from scrollX to scrollX plus the
        // strip's width.
        assertTrue(second.getLeft() >= strip.getScrollX() && second.getRight() <= strip.getScrollX() + strip.getWidth());
    }

    /**
     * Starts a load tagged "CoreTest", collects each list the callback delivers, and idles the
     * main looper until one arrives. It returns that first list.
     */
    private static List<Organization> load() throws Exception {
        List<List<Organization>> loaded = new ArrayList<>();
        Organization.loadOrganizationsWithCompletion("CoreTest", loaded::add);
        Main.idleUntil(() -> !loaded.isEmpty());
        return loaded.get(0);
    }

    /**
     * Does a linear search by id and gives null when no organization has that id.
     */
    private static String name(List<Organization> orgs, int id) {
        for (Organization org : orgs) {
            if (org.getId() == id) {
                return org.getName();
            }
        }
        return null;
    }

    @Test
    public void organizationsFillTheDatabaseFromTheServerAndAreServedFromItWhileFresh() throws Exception {
        // A load or callbacks left by an earlier test would serve or join this one.
        Field task = Organization.class.getDeclaredField("loadOrgsTask");
        // Clearing the static load task and callbacks through reflection keeps this test from
        // joining a load left over from an earlier test.
        task.setAccessible(true);
        task.set(null, null);
        Field callbacks = Organization.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        ((java.util.Map<?, ?>) callbacks.get(null)).clear();
        Thread.sleep(1100);
        try (ApiServer server = ApiServer.start()) {
            SettingsManager.setString(Setting.ApiBaseUrl, server.baseUrl());
            // The expected count comes from the server's own data, so the test does not depend on
            // the exact list.
            int count = server.data().getAsJsonArray("organizations").size();

            List<Organization> orgs = load();
            assertEquals(count, orgs.size());
            // The load also stored every organization it received in the database.
            assertEquals(count, DatabaseUtil.getOrgCount());
            assertEquals("Riverside High School", name(orgs, 101));

            // Renames the second organization in the server's data in place. The asserts below
            // expect it to be id 101.
            JsonObject school = server.data().getAsJsonArray("organizations").get(1).getAsJsonObject();
            school.addProperty("name", "Riverside Senior High");
            Thread.sleep(1100);
            // The old name still comes back, so a load while the data is fresh is served from the
            // database without asking the server.
            assertEquals("Riverside High School", name(load(), 101));

            // Clearing the SCHOOLS updated time makes the data stale, so the next load fetches
            // from the server again.
            PLUtil.clearUpdatedTime(PLUtil.Resource.SCHOOLS);
            Thread.sleep(1100);
            assertEquals("Riverside Senior High", name(load(), 101));
            // The fetched name was also written to the database, and Organization.get reads it
            // from there.
            assertEquals("Riverside Senior High", Organization.get(101).getName());
        }
    }

    @Test
    public void staleOrganizationsComeFromTheDatabaseWhenTheServerCannotBeReached() throws Exception {
        HostState.fresh();
        try (ApiServer server = ApiServer.start()) {
            SettingsManager.setString(Setting.ApiBaseUrl, server.baseUrl());
            // This first load fills the database. The server closes at the end of the try, so
            // later loads cannot reach it.
            load();
        }
        long count = DatabaseUtil.getOrgCount();
        HostState.fresh();
        // With the updated time cleared, the next load tries the closed server. The test expects
        // it to fall back to the database rows counted above.
        PLUtil.clearUpdatedTime(PLUtil.Resource.SCHOOLS);

        List<Organization> orgs = load();
        assertEquals(count, orgs.size());
        assertEquals("Riverside High School", name(orgs, 101));
    }

    @Test
    public void aCallbackThatLoadsTheOrganizationsAgainIsAnsweredByTheLoadItStarts() throws Exception {
        HostState.fresh();
        try (ApiServer server = ApiServer.start()) {
            SettingsManager.setString(Setting.ApiBaseUrl, server.baseUrl());
            List<List<Organization>> again = new ArrayList<>();
            Organization.loadOrganizationsWithCompletion("CoreTest",
                    orgs -> Organization.loadOrganizationsWithCompletion("CoreTest.again", again::add));
            Main.idleUntil(() -> !again.isEmpty());
            // The second load answers with every organization in the database.
            assertEquals(DatabaseUtil.getOrgCount(), again.get(0).size());
        }
    }

    @Test
    public void anOrganizationRenamedByAnUpdateIsFoundInASetOfTheOldOne() throws Exception {
        Organization before = new Organization(new JSONObject("{id: 1, name: 'Maple', type: 'ELEMENTARY'}"));
        Organization after = new Organization(new JSONObject("{id: 1, name: 'Maple Elementary', type: 'ELEMENTARY'}"));
        // This passes only if equals and hashCode treat the two as equal, even though they differ
        // only in their name.
        assertTrue(new HashSet<>(Arrays.asList(before)).contains(after));
    }
}
