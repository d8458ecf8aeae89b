package com.NY19000966.schoolwires.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.NY19000966.schoolwires.mobile.bottombar.BottomBarActivity;
import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.SamlAuth;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.rewrite.util.SdkUtil;

import org.json.JSONObject;

/**
 * Sign-in: a login ID and password that the district's API trades for a token, or the district's
 * SAML or Google sign-in pages where it offers them. On success the token is stored, the app is
 * told with BROADCAST_LOG_IN, and the home screen opens, or the caller gets the user back when it
 * was the home screen's LOGIN button. With hideBack there is no way back into the app.
 */
public class Login extends PLActivity {
    private static final int REQUEST_SAML = 1;
    private static final int REQUEST_GOOGLE = 2;

    private EditText loginIdField;
    private EditText passwordField;
    private boolean hideBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        hideBack = getIntent().getBooleanExtra("hideBack", false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(!hideBack);
        }

        loginIdField = findViewById(R.id.login_id_field);
        passwordField = findViewById(R.id.login_password_field);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });

        View samlButton = findViewById(R.id.login_saml_button);
        samlButton.setVisibility(PLUtil.isSamlEnabled() ? View.VISIBLE : View.GONE);
        samlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Login.this, SamlAuth.class), REQUEST_SAML);
            }
        });

        View googleButton = findViewById(R.id.login_google_button);
        googleButton.setVisibility(PLUtil.isGoogleLoginEnabled() ? View.VISIBLE : View.GONE);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Login.this, GoogleLoginWebView.class), REQUEST_GOOGLE);
            }
        });
    }

    private void logIn() {
        final String loginID = loginIdField.getText().toString().trim();
        String password = passwordField.getText().toString();

        if (loginID.isEmpty() || password.isEmpty()) {
            showError(R.string.login_missing_fields);
            return;
        }

        Api.Login(loginID, password, new TokenListener(loginID));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_SAML) {
            // SamlAuth has stored the token (and a blank login ID) itself.
            finishLogIn();
        } else if (requestCode == REQUEST_GOOGLE) {
            Api.LoginWithGoogle(data.getStringExtra("auth_code"), new TokenListener(""));
        }
    }

    /**
     * Stores the token and login ID the API answers for the sign-in (the login ID typed, when the
     * answer has none); a refusal or failure shows the error.
     */
    private class TokenListener extends VolleyListener<JSONObject> {
        private final String loginID;

        TokenListener(String loginID) {
            this.loginID = loginID;
        }

        @Override
        public void onResponse(JSONObject response) {
            PLUtil.setAuthToken(response.optString("authToken"));
            PLUtil.setLoginID(response.optString("loginID", loginID));
            finishLogIn();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            showError(error instanceof AuthFailureError ? R.string.login_refused : R.string.error_occurred);
        }
    }

    /**
     * The token is stored: the SDK and the app's screens are told, then home opens or the caller
     * gets the user back.
     */
    private void finishLogIn() {
        SdkUtil.INSTANCE.setLoginToken(PLUtil.getAuthToken());

        Intent loggedIn = new Intent("BROADCAST_LOG_IN");
        loggedIn.setPackage(getPackageName());
        sendBroadcast(loggedIn);

        if (getIntent().getBooleanExtra("fromHomeScreen", false) || getIntent().getBooleanExtra("fromHome", false)) {
            setResult(RESULT_OK);
        } else {
            SdkUtil.INSTANCE.setHostName(PLUtil.getVirtualHost());
            Intent home = new Intent(this, BottomBarActivity.class);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(home);
        }

        finish();
    }

    private void showError(int messageId) {
        PLUtil.getAlertDialogBuilder(this)
                .setTitle(R.string.error)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (hideBack) {
            // Nothing behind this screen may be shown while logged out: back leaves the app.
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Login";
    }
}
