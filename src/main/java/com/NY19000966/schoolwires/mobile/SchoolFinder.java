/*
 * Waits for one device location, then lists the stored organizations that have a non-zero
 * position, nearest first, with their distance in miles. onCreate registers a receiver for
 * LocationUtil's broadcast and starts updates. The first location (posted to the main thread) and
 * a failure both lead to stopLocationUpdates, which stops updates, unregisters the receiver and
 * sets it to null. That null field is the shared flag: showOrganizations ignores any location
 * arriving after the first, and onDestroy's call then does nothing.
 */
package com.NY19000966.schoolwires.mobile;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.SimpleListAdapter;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.location.LocationUtil;

/**
 * The school finder (ORGFINDER button, started once location permission is granted): the
 * district's organizations that have a position, nearest first, with their distance from the
 * device's location (LocationUtil); a message when no location can be had. A row opens the organization in OrganizationInfo.
 */
public class SchoolFinder extends PLRecyclerViewActivity {

    /**
     * Meters in one statute mile, used to turn Location.distanceTo's meters into miles.
     */
    private static final float METERS_PER_MILE = 1609.344f;

    /**
     * Non-null only while a location is awaited.
     */
    private BroadcastReceiver locationReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showLoading(true);
        // The location arrives off the UI thread; a failure arrives on it.
        locationReceiver = LocationUtil.createBroadcastReceiver(
                location -> PLUtil.executeOnMainThread(() -> showOrganizations(location)),
                this::showNoLocation);
        // Registered before updates start, so the first broadcast has a receiver.
        ContextCompat.registerReceiver(this, locationReceiver, new IntentFilter(LocationUtil.BROADCAST_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        LocationUtil.startLocationUpdates(this);
    }

    private void showOrganizations(final Location here) {
        // Drops a location that comes after the first was handled, or while the screen is closing.
        if (isFinishing() || locationReceiver == null) {
            return;
        }
        stopLocationUpdates();
        showLoading(false);

        final List<Organization> organizations = new ArrayList<>();
        List<Organization> stored = DatabaseUtil.queryForAll(Organization.class);
        // A null query result is treated as no organizations.
        for (Organization organization : stored != null ? stored : new ArrayList<Organization>()) {
            Location position = organization.getLocation();
            // A 0,0 position counts as no position, so such organizations are left out of the
            // list.
            if (position == null || (position.getLatitude() == 0 && position.getLongitude() == 0)) {
                continue;
            }
            organizations.add(organization);
        }
        // Sorts by straight-line distance in meters from here, the nearest first.
        Collections.sort(organizations, Comparator.comparingDouble(org -> here.distanceTo(org.getLocation())));

        List<SimpleListAdapter.Row> rows = new ArrayList<>();
        for (Organization organization : organizations) {
            // For example 8046.72 m / 1609.344 gives 5.0 miles, formatted by the
            // school_finder_distance string.
            float miles = here.distanceTo(organization.getLocation()) / METERS_PER_MILE;
            // The organization itself is the row's data, read back in onItemSelected.
            rows.add(SimpleListAdapter.Row.item(organization.getName(), getString(R.string.school_finder_distance, miles),
                    organization.getThumbnail(), 0, organization));
        }
        setEmptyText(R.string.school_finder_none);
        setAdapter(new SimpleListAdapter(rows));
    }

    private void showNoLocation() {
        stopLocationUpdates();
        showLoading(false);
        showError(getText(R.string.school_finder_no_location));
    }

    /**
     * Can be called more than once; only the first call with a receiver does anything.
     */
    private void stopLocationUpdates() {
        if (locationReceiver != null) {
            LocationUtil.stopLocationUpdates();
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is ignored.
                unregisterReceiver(locationReceiver);
            } catch (IllegalArgumentException ignored) {
                // Not registered any more.
            }
            locationReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Before super, so updates stop and the receiver is released if the screen closes while
        // still waiting.
        stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        Object organization = ((SimpleListAdapter) getAdapter()).getData(position);
        // The instanceof check also skips a null row.
        if (organization instanceof Organization) {
            Intent intent = new Intent(this, OrganizationInfo.class);
            intent.putExtra("org", (Organization) organization);
            startActivity(intent);
        }
    }
}
