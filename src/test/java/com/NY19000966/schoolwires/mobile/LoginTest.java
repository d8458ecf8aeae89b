/*
 * Covers the sign-in screen and sign-out against the test server: password login, an empty and a
 * wrong password, SAML and Google logins through their web view activities, and logout from the
 * bottom bar's settings tab. The web logins are driven by hand. The test takes the intent Login
 * started for a result, builds that activity, and fakes a finished page whose title carries a
 * token or code. It then feeds the result back into Login with receiveResult. Success is judged by
 * the stored token, the value the server's sessions hold for it, the BROADCAST_LOG_IN intent, and
 * which activity starts next.
 */
package com.NY19000966.schoolwires.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.NY19000966.schoolwires.mobile.bottombar.BottomBarActivity;
import com.NY19000966.schoolwires.mobile.bottombar.SettingsFragment;
import com.blackboard.mobile.shared.config.SharedConfig;
import com.blackboard.mobile.shared.consts.SharedConst.MobileConfigField;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.SamlAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import testing.Main;
import testing.AppTest;

/** Issue 4: signing in (password, SAML, Google) and out, from where the app starts each. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void asTheAppStarts() throws Exception {
        districtChosen();
    }

    /**
     * Returns the latest alert dialog once one exists and clears the shadow's record. Two calls in
     * a row therefore each wait for their own dialog, which the wrong-password test relies on
     * after the missing-fields check.
     */
    static AlertDialog dialog() throws Exception {
        Main.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return dialog;
    }

    /**
     * Fills both fields and clicks the button. An empty string is typed as is, which is how the
     * missing-fields case is reached.
     */
    private static void signIn(Login login, String loginID, String password) {
        ((EditText) login.findViewById(R.id.login_id_field)).setText(loginID);
        ((EditText) login.findViewById(R.id.login_password_field)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /**
     * Scans every broadcast the shadow application recorded during the test, so it tells whether a
     * login broadcast was ever sent, not only the last one.
     */
    private boolean loggedInBroadcast() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "BROADCAST_LOG_IN".equals(i.getAction()));
    }

    /** The page the sign-in activity shows, as it calls back when a page has loaded with the title. */
    private static void pageFinished(Activity page, String title) {
        // Takes the first child of the content frame as the WebView, so this cast only works while
        // the sign-in activities set the web view directly as their content.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        // The title string is pushed as a history entry, then onPageFinished is called by hand
        // with the last loaded URL, since the shadow WebView loads nothing itself.
        shadowOf(web).pushEntryToHistory(title);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void aGoodLoginStoresTheTokenBroadcastsAndOpensHome() throws Exception {
        // As ChooseDistrict.goToLogin starts it.
        Login login = Robolectric.buildActivity(Login.class, new Intent(app, Login.class)).setup().get();
        signIn(login, "pat.parent", "demo123");

        assertEquals(BottomBarActivity.class.getName(), started(BottomBarActivity.class).getComponent().getClassName());
        String token = PLUtil.getAuthToken();
        // Expects the value 1 under the stored token in the server's sessions object, so the token
        // kept locally is one the server knows.
        assertEquals(1, server.data().getAsJsonObject("sessions").get(token).getAsInt());
        assertEquals("pat.parent", PLUtil.getLoginID());
        // The same token must also be mirrored into SharedConfig under LOGIN_TOKEN.
        assertEquals(token, SharedConfig.getConfig(MobileConfigField.LOGIN_TOKEN));
        assertTrue(loggedInBroadcast());
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordKeepTheUserOnLoginWithTheError() throws Exception {
        Login login = Robolectric.buildActivity(Login.class, new Intent(app, Login.class)).setup().get();
        // The empty password brings the missing-fields message. The wrong one then brings the
        // refused message, and neither one logs in, broadcasts or starts anything.
        signIn(login, "pat.parent", "");
        assertEquals(login.getString(R.string.login_missing_fields), shadowOf(dialog()).getMessage().toString());

        signIn(login, "pat.parent", "wrong");
        assertEquals(login.getString(R.string.login_refused), shadowOf(dialog()).getMessage().toString());
        assertFalse(login.isFinishing());
        assertFalse(PLUtil.isLoggedIn());
        assertFalse(loggedInBroadcast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void samlTitleWithAuthtokenStoresTheTokenAndFinishesTheLogin() throws Exception {
        PLUtil.setSamlEnabled(true);
        // hideBack is passed as from a forced login. With only SAML enabled, the Google button
        // stays hidden.
        Login login = Robolectric.buildActivity(Login.class, new Intent(app, Login.class).putExtra("hideBack", true)).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.login_google_button).getVisibility());
        login.findViewById(R.id.login_saml_button).performClick();
        // Login starts SAML for a result. The captured intent is used both to build SamlAuth and
        // to route the result back.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();

        SamlAuth saml = Robolectric.buildActivity(SamlAuth.class, request.intent).setup().get();
        // The district's SAML service signs the account in and names the token in its page title.
        server.data().getAsJsonObject("sessions").addProperty("saml-token", 1);
        pageFinished(saml, "Signed in authtoken=saml-token");
        assertEquals("saml-token", PLUtil.getAuthToken());
        // A SAML login stores an empty login ID, since no user name is typed.
        assertEquals("", PLUtil.getLoginID());
        assertTrue(saml.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(saml).getResultCode());

        // The result carries no data. On RESULT_OK, Login opens the bottom bar and sends the login
        // broadcast.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, null);
        started(BottomBarActivity.class);
        assertTrue(loggedInBroadcast());
    }

    @Test
    public void googleSignInFromTheHomeScreensLoginButtonTradesTheCodeAndReturns() throws Exception {
        PLUtil.setGoogleLoginEnabled(true);
        // With fromHomeScreen and fromHome set, Login is expected to return a result rather than
        // start the bottom bar, which the final null check confirms.
        Login login = Robolectric.buildActivity(Login.class, new Intent(app, Login.class)
                .putExtra("fromHomeScreen", true).putExtra("fromHome", true)).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.login_saml_button).getVisibility());
        login.findViewById(R.id.login_google_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();

        GoogleLoginWebView google = Robolectric.buildActivity(GoogleLoginWebView.class, request.intent).setup().get();
        // The page title carries the code, and GoogleLoginWebView must put it in the auth_code
        // extra of its result.
        pageFinished(google, "Success code=demo-google-code");
        Intent result = shadowOf(google).getResultIntent();
        assertEquals("demo-google-code", result.getStringExtra("auth_code"));
        // Clears the activities started so far, so the final assertNull sees only what Login
        // starts after it receives the result.
        shadowOf(app).clearNextStartedActivities();

        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, result);
        // The code exchange completes later, so the test idles until Login finishes before it
        // checks the server session and the result code.
        Main.idleUntil(login::isFinishing);
        assertEquals(1, server.data().getAsJsonObject("sessions").get(PLUtil.getAuthToken()).getAsInt());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(loggedInBroadcast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void logoutFromSettingsClearsTheTokenAndReturnsToLoginWhenLoginIsForced() throws Exception {
        signIn();
        // Forced login makes logout send the user back to Login with hideBack set.
        PLUtil.setLoginForced(true);
        BottomBarActivity home = Robolectric.buildActivity(BottomBarActivity.class, new Intent(app, BottomBarActivity.class)).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.fragment_settings);
        // Idles so navigation to the settings tab completes before the fragment is looked up as
        // the NavHostFragment's primary navigation fragment.
        Main.idle();
        NavHostFragment host = (NavHostFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        Fragment settings = host.getChildFragmentManager().getPrimaryNavigationFragment();

        ((SettingsFragment) settings).logout();
        // Logout asks for confirmation first; clicking the positive button carries it out.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent login = started(Login.class);
        assertTrue(login.getBooleanExtra("hideBack", false));
        assertFalse(PLUtil.isLoggedIn());
        // The shared token becomes an empty string, not null.
        assertEquals("", SharedConfig.getConfig(MobileConfigField.LOGIN_TOKEN));
        assertTrue(home.isFinishing());
    }
}
