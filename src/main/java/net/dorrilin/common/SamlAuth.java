/*
 * Runs a SAML sign-in in a full-screen web view against the current virtual host, and finishes
 * with RESULT_OK once the page hands back an auth token. Cookies are cleared first so no earlier
 * web session carries into the login. After each page load, the client looks for an "authtoken="
 * marker in the page title. When it finds one, it stores the text after it as the auth token,
 * blanks the login ID and closes the activity.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SamlAuth extends PLActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// remove cookies
		CookieManager cookieManager = CookieManager.getInstance();
		// A null callback means nothing is notified when removal completes; the flush then writes
		// the cleared state to storage.
		cookieManager.removeAllCookies(null);
		cookieManager.flush();

		WebView webView = new WebView(this);
		WebSettings webSettings = webView.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDefaultTextEncodingName("utf-8");

		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

		webView.setScrollbarFadingEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		SamlWebViewClient webViewClient = new SamlWebViewClient();
		webView.setWebViewClient(webViewClient);
		webView.loadUrl("https://" + PLUtil.getVirtualHost() + "/main/login/saml?mobile=true");

		setContentView(webView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Saml Auth";
	}

	private class SamlWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView webView, String url) {
			super.onPageFinished(webView, url);
			String title = webView.getTitle();
			if(PLUtil.validateString(title) && title.contains("authtoken=")) {
				// Everything after the marker is taken as the token: for a title "x
				// authtoken=abc123" the start is indexOf plus the 10 characters of "authtoken=",
				// which gives "abc123".
				String token = title.substring(title.indexOf("authtoken=") + 10);
				PLLog.error("token received");
				PLUtil.setAuthToken(token);
				// set loginId to blank
				PLUtil.setLoginID("");
				//success
				setResult(android.app.Activity.RESULT_OK);
				//close this activity
				finish();
			}
		}
	}
}
