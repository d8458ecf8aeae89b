/*
 * Tests that agreeing in the privacy policy sheet has no effect until the end of the policy is
 * reached. After that, agreeing stores the acceptance, finishes the activity and sends a broadcast
 * limited to this app.
 */
package net.dorrilin.common.tos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import java.util.List;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testing.Main;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {
    @Test
    public void agreeingAtTheEndOfThePolicyIsStoredAndAnnounced() {
        ActivityController<PrivacyPolicyActivity> controller = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup();
        // Idling lets the activity show its bottom sheet, which is then found by its fragment tag.
        Main.idle();
        PrivacyBottomSheetDialog sheet = (PrivacyBottomSheetDialog) controller.get().getSupportFragmentManager()
                .findFragmentByTag("PrivacyBottomSheetDialog");
        Button agree = sheet.requireView().findViewById(R.id.agree_button);

        // Before the end of the policy is reached, agreeing does nothing.
        agree.performClick();
        assertFalse(PLUtil.getPrivacyPolicyAcceptStatus());
        assertFalse(controller.get().isFinishing());

        // Calling onScrollChanged directly stands in for a scroll that reaches the end of the
        // policy, which enables agreeing.
        sheet.onScrollChanged();
        agree.performClick();
        assertTrue(PLUtil.getPrivacyPolicyAcceptStatus());
        assertTrue(controller.get().isFinishing());
        // Only the last broadcast is checked, since earlier code may have sent others.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("BROADCAST_PRIVACY_POLICY_AGREE", broadcasts.get(broadcasts.size() - 1).getAction());
        // The broadcast names this app's package, so only this app receives it.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), broadcasts.get(broadcasts.size() - 1).getPackage());
    }
}
