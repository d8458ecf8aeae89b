/*
 * Hosts a WebView in a fragment that shows either a web address or an HTML string taken from its
 * arguments, keeps a refresh menu spinner in step with page loading, and hands special links to
 * other apps. PLWebViewClient intercepts each navigation: tel, mailto and intent links leave the
 * WebView, and other URLs go to CheckPdfTask, whose HEAD request can switch the page to the Google
 * Docs embedded viewer. mAddress, mOriginalAddress and mContent are shared state: loadWebsite and
 * loadData write them, while reload, Open In and the PDF fallbacks read them. setupBrowser, run
 * from onCreateView, must create mBrowser before any loadWebsite call, because loadWebsite uses it
 * without a null check.
 */
package net.dorrilin.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebViewFragment extends Fragment {

    /**
     * Request code for the file chooser that onShowFileChooser launches; onActivityResult acts
     * only on results carrying this code.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_RESULTCODE = 1;

    /**
     * Created in setupBrowser and null until then; loadWebsite, onBackPressed, refresh and
     * onOptionsItemSelected use it without a check.
     */
    protected PLWebView mBrowser;
    /**
     * True from onPageStarted or startLoadingSpinner until onPageFinished or stopLoadingSpinner;
     * the menu code reads it to decide whether the refresh item shows the spinner layout.
     */
    protected boolean mLoading = false;
    /**
     * Set only by PLWebView's delayed task and never cleared here, so once it is true,
     * reloadIfNotDone stops reloading.
     */
    protected boolean mDoneLoading = false;
    /**
     * Limits the external PDF viewer fallback in onConsoleMessage to one attempt per fragment
     * instance.
     */
    protected boolean mNoGooglePDFLoaded = false;
    protected String mAddress;
    protected String mContent;
    /**
     * For a PDF shown through the docs viewer, this is the PDF's own URL while mAddress is the
     * viewer URL; the PDF fallbacks and FileLauncher open this one.
     */
    protected String mOriginalAddress;
    /**
     * Replaced by a new WebView on each onCreateWindow, so only the latest popup is tracked.
     */
    protected WebView webViewPop;
    private AlertDialog popupDialog;
    protected String oldUrl;

    public boolean isLoading() {
        return mLoading;
    }

    public boolean isPdf() {
        return isPdf;
    }

    public void setPdf(boolean pdf) {
        isPdf = pdf;
    }

    /**
     * Written by CheckPdfTask.onPostExecute after every intercepted navigation; openIn and
     * onConsoleMessage branch on it.
     */
    private boolean isPdf;

    public boolean getDoneLoading() {
        return mDoneLoading;
    }

    private boolean mShowRefresh;

    /**
     * Records whether mBrowser.onPause was the last call made, so that pause and unpause never
     * repeat the same WebView call.
     */
    protected boolean isPaused = false;

    /**
     * Null until a menu is built or a host passes one in; every use except in onCreateOptionsMenu
     * checks for null first.
     */
    protected MenuItem mRefreshMenuItem;

    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending file chooser callback; at most one is kept, and each one is answered once, with null
     * when it is replaced or canceled.
     */
    public ValueCallback<Uri[]> uploadMessage;

    /**
     * Tracks load state for the spinner, answers HTTP auth and SSL prompts, and decides per URL
     * whether the WebView loads it or another app takes it.
     */
    public class PLWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            mLoading = false;

            if (mRefreshMenuItem != null) {
                mRefreshMenuItem.setActionView(null);
            }

            // CookieManager.flush writes the in-memory cookies to persistent storage, so session
            // cookies from this page outlive the process.
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().acceptCookie();
            CookieManager.getInstance().flush();

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url,
                                  Bitmap favicon) {
            mLoading = true;

            if (mRefreshMenuItem != null) {
                mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            PLLog.debug(">>> Auth Request: " + host + " - " + realm);

            // Returns {username, password} saved for this host and realm, or null;
            // useHttpAuthUsernamePassword is false when the stored pair is not fit for reuse, and
            // then the user is asked again.
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if (credentials != null && handler.useHttpAuthUsernamePassword()) {
                PLLog.debug("Using stored credentials for username: " + credentials[0]);
                handler.proceed(credentials[0], credentials[1]);
            } else {
                PLLog.debug("Asking user for login credentials.");

                showLoginAlert(view, handler, host, realm);
            }
        }

        /**
         * Loads the fallback URL into mBrowser and reports true when one exists; with null nothing
         * loads and false tells the caller to keep mAddress unchanged.
         */
        private boolean isFallBack(String fallbackUrl) {
            if (fallbackUrl != null) {
                mBrowser.loadUrl(fallbackUrl);
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Never proceed on an SSL error; the user can open the page in another app instead.

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.ssl_error_title);
            builder.setMessage(R.string.ssl_error_message);

            DialogInterface.OnClickListener nullListener = null;
            DialogInterface.OnClickListener openListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openIn();
                }
            };

            // OK only closes the dialog; Open In hands the page to another app through openIn.
            builder.setPositiveButton(R.string.ok, nullListener);
            builder.setNegativeButton(R.string.open_in, openListener);
            builder.show();

            // The handler is canceled right away, before the user answers, so the load has already
            // been aborted while the dialog shows.
            handler.cancel();
        }

        /**
         * Asks for credentials in a dialog; a login stores them in the WebView under this host and
         * realm, so later challenges for the same realm proceed without asking.
         */
        private void showLoginAlert(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.login_dialog, null);

            TextView message = dialogView.findViewById(R.id.login_message);
            message.setText(getString(R.string.website_requires_login, host));

            alert.setView(dialogView);

            DialogInterface.OnClickListener loginListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String username = ((EditText) dialogView.findViewById(R.id.login_username)).getText().toString();
                    String password = ((EditText) dialogView.findViewById(R.id.login_password)).getText().toString();

                    view.setHttpAuthUsernamePassword(host, realm, username, password);

                    handler.proceed(username, password);
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancel aborts the authentication request, so the protected page does not
                    // load.
                    handler.cancel();
                }
            };

            alert.setPositiveButton(R.string.log_in, loginListener);
            alert.setNegativeButton(R.string.cancel, cancelListener);
            alert.setTitle(R.string.log_in);

            AlertDialog dialog = alert.create();

            dialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each branch that returns true keeps the WebView from loading the URL; the scheme
            // checks must come before the PDF check, which is only meant for URLs the WebView
            // itself loads.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No phone app, as on most tablets.
                    PLUtil.getAlertDialogBuilder(getContext()).setMessage(R.string.no_app_found_for_url).show();
                }
                view.reload();
                return true;
            }
            if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No email app is installed.
                    PLUtil.getAlertDialogBuilder(getContext()).setMessage(R.string.no_app_found_for_url).show();
                }
                return true;
            }
            if (url.startsWith("intent://")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        oldUrl = fallbackUrl;
                        // The fallback page now shows: Open In swaps this address for it (oldUrl).
                        if (isFallBack(fallbackUrl)) {
                            mAddress = url;
                        }
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("https://www.schoolcafe.com")) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                try {
                    startActivity(intent);
                    requireActivity().finish();
                } catch (ActivityNotFoundException e) {
                    // No browser app is installed.
                    Toast.makeText(getContext(), "No application can handle this request"
                            + ". Please install a web browser", Toast.LENGTH_LONG).show();
                }
            }

            // Runs in the background while the WebView, told false below, starts loading the URL;
            // if the task finds a PDF, onPostExecute replaces the page with the viewer load.
            new CheckPdfTask(url).execute();

            // Both addresses match for an ordinary page; only loadWebsite, called from
            // CheckPdfTask, sets them apart.
            mAddress = url;
            mOriginalAddress = url;
            mContent = null;

            return false;
        }
    }

    /**
     * Lowercased extensions, dot included, whose URLs skip the HEAD request because they are taken
     * not to be PDFs.
     */
    private static ArrayList<String> safeExtensions = new ArrayList<String>() {{
        add(".jpg");
        add(".png");
        add(".bmp");
        add(".gif");
        add(".html");
        add(".css");
        add(".txt");
        add(".js");
        add(".zip");
        add(".tar");
        add(".tgz");
        add(".gz");
    }};


    /**
     * A URL whose scheme is non-null and not listed here skips the HEAD request; a URL with no
     * scheme is still checked.
     */
    private static ArrayList<String> validSchemes = new ArrayList<String>() {{
        add("http");
        add("https");
    }};

    /**
     * Decides whether a URL serves a PDF by sending one HEAD request; as an AsyncTask, each
     * instance runs once, so a new one is made per navigation.
     */
    private class CheckPdfTask extends AsyncTask<Void, Void, Boolean> {
        private HttpClient client = new DefaultHttpClient();

        private String url;

        public CheckPdfTask(String url) {
            // The URL is passed through PLUtil.safeUrl once here, and that result is what gets
            // checked, embedded in the viewer URL and stored as mOriginalAddress.
            this.url = PLUtil.safeUrl(url);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean checkExtension = true;

            Uri uri = Uri.parse(url);

            String scheme = uri.getScheme();
            if (scheme != null && !validSchemes.contains(scheme)) {
                checkExtension = false;
            }

            String path = uri.getLastPathSegment();
            if (path != null && path.contains(".")) {
                path = path.toLowerCase();
                String extension = path.substring(path.lastIndexOf("."));

                PLLog.debug("Checking extension: " + extension);

                if (safeExtensions.contains(extension)) {
                    PLLog.debug("URL Extension '" + extension + "' is safe. Skipping PDF check.");
                    checkExtension = false;
                }
            }

            if (checkExtension) {
                PLLog.debug("Checking for PDF at URL: " + url);

                try {
                    // URI.create throws IllegalArgumentException on bad syntax; it and any
                    // IOException from the request are caught below and end in false.
                    URI uriUrl = URI.create(url);

                    HttpResponse result = client.execute(new HttpHead(uriUrl));

                    Header[] conType = result.getHeaders("Content-Type");
                    if (conType.length > 0) {
                        // Only the first Content-Type header is read and it must match exactly, so
                        // "application/pdf; charset=binary" does not count here.
                        if (conType[0].getValue().equals("application/pdf")) {
                            return true;
                        }
                    }

                    Header[] disposition = result.getHeaders("Content-Disposition");
                    if (disposition.length > 0) {
                        // A substring test, so a value like 'attachment; filename="a.pdf"' counts
                        // as a PDF.
                        if (disposition[0].getValue().contains(".pdf")) {
                            return true;
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs for every result, so a non-PDF page clears the flag left by an earlier PDF.
            setPdf(result);

            if (result) {
                Uri builtUrl = Uri.parse("https://docs.google.com/gview?embedded=true").buildUpon()
                        .appendQueryParameter("url", url).build();

                loadWebsite(builtUrl.toString(), url);
            }
        }
    }

    /**
     * WebView that treats a redraw with content as the sign that loading is done.
     */
    public class PLWebView extends WebView {

        public PLWebView(Context context) {
            super(context);
        }

        @Override
        public void invalidate() {
            super.invalidate();
            // Every redraw with content height above zero posts another 3000 ms task on the
            // calling thread's looper, so several tasks can be queued; each one sets mDoneLoading
            // and stops the spinner.
            if (getContentHeight() > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDoneLoading = true;
                        stopLoadingSpinner();
                    }
                }, 3000);
            }
        }
    }

    /**
     * Shows an HTML string with no base URL; clearing mAddress makes Open In report that no app
     * can handle it, and onCreateView loads the content if the view does not exist yet.
     */
    public void loadData(String content) {
        mContent = content;
        mAddress = null;

        if (mBrowser != null) {
            mBrowser.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }
    }

    /**
     * Stores both addresses before loading so reload and Open In can reuse them; the original
     * address is the one to give other apps when the shown address is a viewer wrapper.
     */
    public void loadWebsite(String address, String originalAddress) {
        mContent = null;
        mAddress = address;
        mOriginalAddress = originalAddress;

        if (address.contains("youtube.com") | address.contains("youtu.be")) {
            PLLog.debug("Loading YouTube video: " + address);

            // Hand YouTube links to an external player.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(address));
            startActivity(intent);
            getActivity().finish();
        } else {
            PLLog.debug("Loading Url: " + address + ", originalAddress:" + originalAddress);

            mBrowser.loadUrl(address);
        }
    }

    public void loadWebsite(String address) {
        loadWebsite(address, address);
    }

    /**
     * Repeats the last loadWebsite until PLWebView's delayed task marks the page done; it needs a
     * non-null mAddress.
     */
    public void reloadIfNotDone() {
        if (!mDoneLoading) {
            loadWebsite(mAddress, mOriginalAddress);
        }
    }

    /**
     * Reloads from the stored addresses through loadWebsite, not from the WebView's current page
     * as refresh does, so the YouTube hand-off runs again; needs a non-null mAddress.
     */
    public void reload() {
        loadWebsite(mAddress, mOriginalAddress);
    }

    /**
     * Returns true when it handled back by going back in history; false tells the caller to handle
     * back itself.
     */
    public boolean onBackPressed() {
        boolean result = false;

        if ((mBrowser.getOriginalUrl() != null) && (mBrowser.canGoBack())) {
            WebBackForwardList list = mBrowser.copyBackForwardList();
            // canGoBack guarantees the current index is at least 1; if the previous entry has the
            // same URL, e.g. history [A, A], false is returned instead of stepping to the same
            // page.
            if (list.getCurrentItem().getUrl().equals(list.getItemAtIndex(list.getCurrentIndex() - 1).getUrl())) {
                result = false;
            } else {
                mBrowser.goBack();
                result = true;
            }
        } else {
            result = false;
        }

        return result;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads "address", "content" and "refresh" (default true); without arguments the fields
        // keep their current values.
        Bundle args = getArguments();
        if (args != null) {
            mAddress = args.getString("address");
            mContent = args.getString("content");
            mShowRefresh = args.getBoolean("refresh", true);
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.webview, menu);

        mRefreshMenuItem = menu.findItem(R.id.menu_refresh);

        // Restores the spinner when the menu is rebuilt while a page is still loading.
        if (mLoading) {
            mRefreshMenuItem.setActionView(R.layout.abs_refresh);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Makes a new PLWebView each time the view is created; an address wins over content when
        // both are set.
        setupBrowser();

        if (mAddress != null) {
            loadWebsite(mAddress);
        } else if (mContent != null) {
            loadData(mContent);
        }

        isPaused = false;

        return mBrowser;
    }

    public View getFragmentView() {
        return mBrowser;
    }

    /**
     * Builds and configures mBrowser; "showAsMobile" false gives an overview layout with a wide
     * viewport and zoom controls.
     */
    protected void setupBrowser() {
        mBrowser = new PLWebView(getActivity());

        boolean showAsMobile = false;
        if (getArguments() != null) {
            showAsMobile = getArguments().getBoolean("showAsMobile", false);
        }

        WebSettings settings = mBrowser.getSettings();
        settings.setLoadWithOverviewMode(!showAsMobile);
        settings.setUseWideViewPort(!showAsMobile);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setBuiltInZoomControls(!showAsMobile);
        // Lets new-window requests from pages reach onCreateWindow below, which shows them in a
        // popup dialog.
        settings.setSupportMultipleWindows(true);
        settings.setDefaultTextEncodingName("utf-8");
        // Compatibility mode lets HTTPS pages load some HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        mBrowser.setScrollbarFadingEnabled(true);
        mBrowser.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        mBrowser.getSettings().setUserAgentString(mBrowser.getSettings()
                .getUserAgentString());

        mBrowser.setWebViewClient(new PLWebViewClient());

        mBrowser.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Toast.makeText(getContext(), "Loading...", Toast.LENGTH_SHORT).show();

                // Each new-window request gets a fresh WebView in a dialog; the transport hands it
                // back to the page so content meant for the new window loads there.
                webViewPop = new WebView(requireContext());
                webViewPop.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // The popup loads every URL itself; a URL containing "send-token" also
                        // closes the dialog while the load goes on.
                        if (url.contains("send-token")) {
                            popupDialog.dismiss();
                        }
                        view.loadUrl(url);
                        return true;
                    }
                });

                WebSettings webSettings = webViewPop.getSettings();
                webViewPop.setVerticalScrollBarEnabled(false);
                webViewPop.setHorizontalScrollBarEnabled(false);

                webSettings.setJavaScriptEnabled(true);
                webSettings.setSaveFormData(true);
                webSettings.setUserAgentString(webViewPop.getSettings().getUserAgentString());
                popupDialog = new AlertDialog.Builder(requireActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
                popupDialog.setTitle("");
                popupDialog.setView(webViewPop);
                popupDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Close", (dialog, which) -> {
                    webViewPop.destroy();
                    dialog.dismiss();
                });
                // The dialog shows after 2000 ms and reads the popupDialog field at that point, so
                // a second popup within that time replaces the dialog that gets shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popupDialog.show();
                        // Let the popup receive focus and the soft keyboard.
                        Window window = popupDialog.getWindow();
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    }
                }, 2000);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(webViewPop);
                // setWebView must come before sendToTarget, which delivers the new WebView to the
                // opener; returning true reports that a window was created.
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                // Destroy and dismiss are guarded separately, so a failure in one, such as a null
                // field when no popup was made, does not skip the other.
                try {
                    webViewPop.destroy();
                } catch (Exception ex) {
                    Log.d("Webview Destroy Error: ", ex.getStackTrace().toString());
                }

                try {
                    popupDialog.dismiss();
                } catch (Exception ex) {
                    Log.d("Builder Dismiss Error: ", ex.getStackTrace().toString());
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                PLLog.debug("vtected error!");
                PLLog.debug(cm.toString());

                // On the first error while showing a PDF, try an external PDF viewer once.
                if (!mNoGooglePDFLoaded && cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    if (isPdf) {
                        mNoGooglePDFLoaded = true;

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Uses the PDF's own address, not the viewer URL shown in the WebView.
                        intent.setDataAndType(Uri.parse(mOriginalAddress), "application/pdf");

                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            PLLog.debug("Screen went out of scope -- no activity");
                        } else {
                            Application application = activity.getApplication();
                            if (application == null) {
                                PLLog.debug("Screen went out of scope -- no application");
                            } else {
                                // Counting matching activities first keeps startActivity from
                                // throwing ActivityNotFoundException when no PDF viewer is
                                // installed.
                                int targets = application.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size();
                                if (targets > 0) {
                                    startActivity(intent);

                                    PLLog.debug("Alternative viewer available");
                                } else {
                                    PLLog.debug("Can't view this -- no pdf viewer available");
                                }
                            }
                        }
                    }
                }

                // Returning true marks every console message as handled.
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A pending callback is answered with null, which cancels it, before the new one
                // takes its place.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                // Accepts any type, with EXTRA_MIME_TYPES narrowing the picker to images and PDFs.
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "application/pdf"});
                try {
                    // Called on the fragment, so the result comes back to this fragment's
                    // onActivityResult.
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // Returning false after clearing the field lets the WebView treat the request
                    // as unhandled.
                    uploadMessage = null;
                    Toast.makeText(getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mBrowser != null) {
            // Mirrors the lifecycle pause into isPaused so a later unpause resumes the WebView.
            mBrowser.onPause();

            isPaused = true;
        }
    }

    /**
     * pause and unpause let a host pause or resume the WebView outside the fragment lifecycle;
     * isPaused keeps repeated calls from doing anything.
     */
    public void pause() {
        if (mBrowser != null && !isPaused) {
            mBrowser.onPause();

            isPaused = true;
        }
    }

    public void unpause() {
        if (mBrowser != null && isPaused) {
            mBrowser.onResume();

            isPaused = false;
        }
    }

    private void launchExternalBrowser() {
        if (mAddress == null) {
            // HTML content (loadData) has no address that another app could open.
            PLUtil.getAlertDialogBuilder(getContext()).setMessage(R.string.no_app_found_for_url).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (mAddress.startsWith("intent://")) {
                mAddress = oldUrl;
            }
            intent.setData(Uri.parse(mAddress));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PLUtil.getAlertDialogBuilder(getContext()).setMessage(R.string.no_app_found_for_url).show();
        }
    }

    /**
     * For a PDF, FileLauncher, run on a serial executor, tries to open mOriginalAddress; each
     * failure callback falls back to the external browser, which opens mAddress, the docs viewer
     * URL.
     */
    private void openIn() {
        if (isPdf()) {
            FileLauncher fileLauncher = new FileLauncher(mOriginalAddress, getActivity(), new FileLauncher.FileLauncherCallback() {

                @Override
                public boolean noPotentialActivities() {
                    launchExternalBrowser();

                    return true;
                }

                @Override
                public boolean exceptionThrown(Exception e) {
                    launchExternalBrowser();

                    return true;
                }

                @Override
                public void noFileTypeHandlerFound() {
                    launchExternalBrowser();
                }
            });

            PLUtil.executeSerialAsyncTask(fileLauncher, new Void[0]);
        } else {
            launchExternalBrowser();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // Reloads the WebView's current page, unlike reload, which reloads the stored
            // addresses.
            mBrowser.reload();

            return true;
        } else if (item.getItemId() == R.id.menu_open) {
            openIn();

            return true;
        }

        return false;
    }

    public void refresh() {
        mBrowser.reload();
    }

    /**
     * Lets a host that owns the menu pass in its refresh item; the spinner is set at once to match
     * mLoading, and null is accepted.
     */
    public void setRefreshMenuItem(MenuItem item) {
        mRefreshMenuItem = item;

        if (mRefreshMenuItem != null) {
            if (mLoading) {
                mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            } else {
                mRefreshMenuItem.setActionView(null);
            }
        }
    }

    /**
     * The spinner methods share mLoading with the page callbacks and PLWebView's delayed task, so
     * whichever runs last decides what shows.
     */
    public void startLoadingSpinner() {
        mLoading = true;

        if (mRefreshMenuItem != null) {
            mRefreshMenuItem.setActionView(R.layout.abs_refresh);
        }
    }

    public void stopLoadingSpinner() {
        mLoading = false;

        if (mRefreshMenuItem != null) {
            mRefreshMenuItem.setActionView(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_SELECT_FILE:
                if (uploadMessage == null)
                    return;
                // parseResult gives null for a canceled result or missing data, which tells the
                // page no file was chosen; the field is cleared so each callback is answered only
                // once.
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessage = null;
                break;
        }
    }
}
