package stubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the Play services app, which the Android host does not have: the real client
 * library asks this shadow whether Play services are available. It answers SUCCESS unless a test
 * sets another answer (e.g. ConnectionResult.SERVICE_MISSING or SERVICE_VERSION_UPDATE_REQUIRED).
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    private static int status = ConnectionResult.SUCCESS;

    public static void setStatus(int newStatus) {
        status = newStatus;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // Ignores minApkVersion, which the library checks the installed version against.
        return status;
    }

    @Resetter
    public static void reset() {
        status = ConnectionResult.SUCCESS;
    }
}
