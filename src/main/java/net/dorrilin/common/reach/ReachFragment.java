package net.dorrilin.common.reach;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.WebViewFragment;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.util.ToastUtil;

public class ReachFragment extends WebViewFragment {
    private static final String ALL_FILE_TYPE = "*/*";
    private static final String IMAGE = "image/*";
    private final static int REQUEST_SELECT_FILE = 100;
    private static String mFileName;
    private static String mDownloadContentType;
    private boolean isReachLoading = true;
    private ValueCallback<Uri[]> uploadMessage;
    private AlertDialog popupDialog;
    private ProgressDialog loadingDialog;
    String successUrl = "";
    public BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadingDialog.dismiss();
            PLUtil.openDownloadedFile(mFileName, requireActivity(), mDownloadContentType);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextCompat.registerReceiver(requireContext(), onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
        loadingDialog = PLUtil.getProgressDialog(requireContext(), "Downloading file...", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_reach, menu);
        MenuItem reachSwitch = menu.findItem(R.id.menu_two_way);

        reachSwitch.setActionView(R.layout.abs_refresh);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void setupBrowser() {
        mBrowser = new PLWebView(getActivity());
        WebSettings settings = mBrowser.getSettings();
        settings.setSupportMultipleWindows(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setBuiltInZoomControls(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        mBrowser.setWebViewClient(new ReachWebViewClient());
        mBrowser.getSettings().setUserAgentString(mBrowser.getSettings().getUserAgentString());
        mBrowser.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(ALL_FILE_TYPE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    uploadMessage = null;
                    Toast.makeText(getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Toast.makeText(getContext(), "Loading...", Toast.LENGTH_SHORT).show();
                webViewPop = new WebView(requireContext());
                webViewPop.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.contains("send-token")) {
                            popupDialog.dismiss();
                        }
                        return false;
                    }
                });
                WebSettings settings = webViewPop.getSettings();
                webViewPop.setVerticalScrollBarEnabled(false);
                webViewPop.setHorizontalScrollBarEnabled(false);
                settings.setJavaScriptEnabled(true);
                settings.setSaveFormData(true);
                settings.setUserAgentString(webViewPop.getSettings().getUserAgentString());
                popupDialog = new AlertDialog.Builder(requireActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
                popupDialog.setTitle("");
                popupDialog.setView(webViewPop);
                popupDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Close", (dialog, which) -> {
                    webViewPop.destroy();
                    dialog.dismiss();
                });

                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have closed in the meantime.
                        if (!isAdded()) {
                            return;
                        }
                        popupDialog.show();
                        popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    }
                };

                handler.postDelayed(runnable, 2000);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(webViewPop);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                try {
                    webViewPop.destroy();
                } catch (Exception e) {
                    Log.d("Webview Destroy Error: ", e.getStackTrace().toString());
                }
                try {
                    popupDialog.dismiss();
                } catch (Exception e) {
                    Log.d("Builder Dismiss Error: ", e.getStackTrace().toString());
                }
            }
        });
        mBrowser.setDownloadListener(
                (url, userAgent, contentDisposition, mimeType, contentLength) -> {
                    if (url != null && !url.startsWith("blob")) {
                        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                        String extensionMimeType = MimeTypeMap.getSingleton().
                                getMimeTypeFromExtension(extension.toLowerCase());
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                            downloadFile(extensionMimeType, url, getActivity());
                        } else {
                            PermissionUtil.requestReadStoragePermission(getActivity(),
                                    () -> {
                                        if (ContextCompat.checkSelfPermission(this.getActivity(),
                                                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                            downloadFile(extensionMimeType, url, getActivity());
                                        } else {
                                            ToastUtil.showToast(getActivity(), R.string.PERMISSION_DENIED_PROMPT_MESSAGE_STORAGE);
                                        }
                                    },
                                    () -> {
                                        ToastUtil.showToast(getActivity(), R.string.PERMISSION_DENIED_PROMPT_MESSAGE_STORAGE);
                                    }
                            );
                        }
                    }
                });
    }

    private void downloadFile(String mimeType, String url, Activity activity) {

        String fileName = URLUtil.guessFileName(url, null, null).replaceAll("\\|", "_");
        if (PLUtil.isBCHQApp()) {
            fileName = "BCHQ-" + fileName;
        }
        mFileName = fileName;
        mDownloadContentType = mimeType;
        if (PLUtil.isFileExists(fileName)) {
            PLUtil.deleteFile(fileName);
        }
        Toast.makeText(activity, "Downloaded files will be saved to the DOWNLOADS folder on your device.",
                Toast.LENGTH_SHORT).show();
        loadingDialog.show();
        PLUtil.downloadFile(fileName, url, requireActivity());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem reachSwitch = menu.findItem(R.id.menu_two_way);

        // Hide the loading indicator once the page has loaded.
        if (!this.isReachLoading) {
            reachSwitch.setVisible(false);
        }
    }

    private void openStaticDirectory() {
        if (requireActivity() == null) {
            return;
        }
        Intent intent = new Intent(requireActivity(), AccountInfo.class);
        intent.putExtra("accountID", 2001527776);
        intent.putExtra("inDirectory", true);
        requireActivity().startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri[] results = null;

        // Check that the response is a good one
        if (requestCode == REQUEST_SELECT_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    if (null == uploadMessage) {
                        return;
                    }
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    } else if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Only the file chooser's own result is its answer, and only while it waits for one.
        if (requestCode == REQUEST_SELECT_FILE && uploadMessage != null) {
            uploadMessage.onReceiveValue(results);
            uploadMessage = null;
        }
    }

    @Override
    public void onDestroy() {
        try {
            requireContext().unregisterReceiver(onDownloadComplete);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public class ReachWebViewClient extends PLWebViewClient {

        public ReachWebViewClient() {
            super();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            isReachLoading = false;

            if (requireActivity() != null) {
                requireActivity().invalidateOptionsMenu();
            }

            // Accept cookies and persist them
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().acceptCookie();
            CookieManager.getInstance().flush();
        }
    }
}
