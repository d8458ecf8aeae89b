/*
 * Drives the splash screen through each of its start-up routes. On first run the privacy policy
 * comes first, and once the policy is accepted the district chooser follows. A required-update
 * dialog appears when the server's minimum build exceeds this one, and an exit-only dialog when
 * Play services are missing. Routes are read from the next started activity and dialogs from the
 * latest alert dialog; the static Play services status is reset after each test.
 */
package com.NY19000966.schoolwires.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.tos.PrivacyPolicyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ShadowGoogleApiAvailability;
import testing.AppTest;
import testing.Main;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest extends AppTest {
    /**
     * The shadow keeps its status statically, so without this reset a missing-services status set
     * by one test would carry into later ones.
     */
    @After
    public void resetPlayServices() {
        ShadowGoogleApiAvailability.reset();
    }

    /**
     * The splash shows its dialogs from start-up work that ends after setup returns, so this waits
     * for one to exist before returning it.
     */
    private AlertDialog dialog() throws Exception {
        Main.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void withoutADistrictItRoutesToChooseDistrict() throws Exception {
        // With the policy already accepted and no district chosen, the first activity started is
        // the district chooser.
        PLUtil.setPrivacyPolicyAcceptStatus(true);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(ChooseDistrict.class.getName(), nextStarted().getComponent().getClassName());
        // The start-up thread finishes the splash screen after starting the next.
        Main.idleUntil(splash::isFinishing);
    }

    @Test
    public void onFirstRunThePrivacyPolicyComesFirstAndAgreeingRoutesOn() throws Exception {
        // Nothing is accepted yet, so the policy screen starts first and the splash stays open,
        // waiting for the agree broadcast.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(PrivacyPolicyActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(splash.isFinishing());

        // The broadcast names the app's package, so it goes only to receivers inside this app, the
        // splash's among them.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("BROADCAST_PRIVACY_POLICY_AGREE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        assertEquals(ChooseDistrict.class.getName(), nextStarted().getComponent().getClassName());
        // The start-up thread finishes the splash screen after starting the next.
        Main.idleUntil(splash::isFinishing);
    }

    @Test
    public void theSplashLeftBeforeAgreeingLeavesNoPolicyReceiverBehind() throws Exception {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        assertEquals(PrivacyPolicyActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Destroying the splash before agreeing must unregister its receiver: no receiver left on
        // the application may still listen for the agree action.
        splash.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(receiver -> receiver.intentFilter.hasAction("BROADCAST_PRIVACY_POLICY_AGREE")));
    }

    @Test
    public void aDeprecatedVersionGetsTheRequiredUpdateDialogAndGoesNowhere() throws Exception {
        PLUtil.setPrivacyPolicyAcceptStatus(true);
        // A virtual host is set and the server's minimumBuild is one above this build's version
        // code, so the version check fails.
        PLUtil.setVirtualHost("riverside.example");
        server.data().addProperty("minimumBuild", BuildConfig.VERSION_CODE + 1);
        Robolectric.buildActivity(SplashScreen.class).setup();

        AlertDialog dialog = dialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ModalDialog_Alert_Prompt_RequiredUpdate),
                shadowOf(dialog).getMessage().toString());
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // The dialog blocks the route: no activity has been started.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withoutPlayServicesOnlyExitIsOffered() throws Exception {
        // Play services are reported missing before the splash is built, so its start-up check
        // sees the status.
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        AlertDialog dialog = dialog();
        assertEquals(splash.getString(R.string.ModalDialog_Alert_Prompt_GooglePlayRequired), shadowOf(dialog).getMessage().toString());
        // Only the negative button is usable, and tapping it finishes the splash once queued work
        // has run.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Main.idle();
        assertTrue(splash.isFinishing());
    }
}
