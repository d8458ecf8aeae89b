/*
 * Runs a Google OAuth 2.0 authorization-code sign-in inside a WebView and returns the code to the
 * calling activity. On each resume, the activity clears the cache and loads the auth URL built
 * from QUERY_STRING with the out-of-band redirect. The WebViewClient shows a spinner on the
 * refresh menu item while a page loads. Once a finished page's title contains "code=", it returns
 * the text after the last "=" as the "auth_code" extra with RESULT_OK and finishes.
 */
package com.NY19000966.schoolwires.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.dorrilin.common.PLActivity;

public class GoogleLoginWebView extends PLActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        browser = new WebView(this);
        browser.getSettings().setJavaScriptEnabled(true);

        browser.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // refresh is null until onCreateOptionsMenu has run, so page loads before the menu
                // exists skip the spinner.
                if(refresh != null) {
                    refresh.setActionView(R.layout.abs_refresh);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if(refresh != null) {
                    refresh.setActionView(null);
                }

                // The out-of-band flow shows the authorization code in the page title
                String title = browser.getTitle();
                if(title.contains("code=")) {
                    Intent result = new Intent();
                    // Takes the text after the last "=", so a title such as "Success code=abc"
                    // yields "abc".
                    result.putExtra("auth_code", PLUtil.substringAfterLast(browser.getTitle(), "="));
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
            }

        });

        setContentView(browser);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept in a field so the page callbacks can swap its action view between the spinner
        // layout and the icon.
        refresh = menu.add(0, R.id.ab_refresh, 0, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
        refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        PLUtil.changeMenuTextColor(this, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (browser != null) {
            browser.onPause();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The positional specifiers fill in the client ID, the out-of-band redirect URI and two
        // space-separated scopes, in that order.
        String strURL = "https://accounts.google.com/o/oauth2/" + String.format(QUERY_STRING, Constants.GOOGLE_CLIENT_ID, "urn:ietf:wg:oauth:2.0:oob", "https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email");

        // Runs on every resume, so returning to this activity restarts sign-in from a freshly
        // loaded auth page.
        browser.clearCache(true);
        browser.loadUrl(strURL);
    }

    @Override
    protected String getAnalyticsViewTitle()
    {
        return "Login - Google";
    }

    private WebView browser;
    private MenuItem refresh;
    private final String QUERY_STRING = "auth?response_type=code&client_id=%1$s&redirect_uri=%2$s&scope=%3$s";
}
