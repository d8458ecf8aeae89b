/*
 * Shows a web calendar, or a menu when a calendarCategory extra is given, in a WebViewFragment.
 * The page URL is looked up in the Calendar table using the ID saved for that category. With no
 * saved ID, a placeholder fragment is shown instead. Picking a calendar through WebViewSelector
 * returns its ID as the result code, which is stored and then loaded. Each time a URL is set,
 * checkPdf starts a FileLauncher that either shows a PDF through a document-viewer URL or loads
 * the URL directly. Per-category settings decide which menu items appear.
 */
package com.NY19000966.schoolwires.mobile;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.FileLauncher;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.WebViewFragment;

public class CalendarWeb extends PLActivity
{
    /**
     * Null while the placeholder fragment is showing, until a calendar ID is known.
     */
    private WebViewFragment mWebViewFragment;
    /**
     * Holds the latest checkPdf task, so it can be cancelled when a new URL replaces it or when
     * the activity is destroyed.
     */
    private FileLauncher launcher;

    /**
     * Empty means the plain calendar; any other value is treated as a menu. It also serves as the
     * key for every per-category setting read and written here.
     */
    private String mCategory = "";
    private String mTitle = "";

    private String mUrl = "";
    /**
     * Set when a selection arrives before any web fragment exists. The fragment is then built in
     * onResumeFragments rather than onActivityResult, where committing a transaction can throw
     * because state may already be saved.
     */
    private boolean needsInit = false;

    @Override
    protected String getAnalyticsViewTitle()
    {
        return "".equals(mCategory) ? "Web View - Calendar" : "Web View - Cafeteria";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FrameLayout layout = new FrameLayout(this);
        // The container needs an id so fragments can be added into R.id.root.
        layout.setId(R.id.root);
        setContentView(layout);

        mCategory = getIntent().hasExtra("calendarCategory") ? getIntent().getStringExtra("calendarCategory") : "";
        mTitle = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "";

        // This only warns; loading goes ahead either way.
        if(!PLUtil.isNetworkOn())
        {
            PLUtil.getAlertDialogBuilder(this).setTitle(R.string.error).setMessage(R.string.network_required).setNeutralButton(R.string.ok, null).show();
        }

        // -1 is the default, meaning no calendar has been chosen for this category yet.
        int selectedCalendar = SettingsManager.getIntegerV(Setting.CalendarsWebSelectedV, mCategory, -1);
        if(selectedCalendar != -1)
        {
            mUrl = getUrl(selectedCalendar);
            initWebViewFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.root, mWebViewFragment).commit();

            // checkPdf runs after mWebViewFragment exists, because its callbacks load pages into
            // that fragment.
            checkPdf();
        }
        else
        {
            Fragment fragment = Fragment.instantiate(this, NoWebCalendarSelectedFragment.class.getName());
            getSupportFragmentManager().beginTransaction().add(R.id.root, fragment).commit();
        }
    }

    private void initWebViewFragment()
    {
        Bundle args = new Bundle();
        args.putString("address", mUrl);
        args.putBoolean("refresh", true);

        mWebViewFragment = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);
    }

    @Override
    protected void onDestroy()
    {
        // The task is cancelled with interruption so it stops before the activity is gone.
        if(PLUtil.asyncTaskIsRunning(launcher))
        {
            launcher.cancel(true);
        }
        super.onDestroy();
    }

    public static class NoWebCalendarSelectedFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            TextView fragmentView = (TextView) inflater.inflate(R.layout.textview_fullscreen, container, false);
            fragmentView.setText(R.string.no_web_calendar_selected);
            return fragmentView;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        action_menu = menu;
        if(mWebViewFragment != null)
        {
            mWebViewFragment.onCreateOptionsMenu(menu, getMenuInflater());
        }

        // Change is offered only when the saved WebCalendarsMultipleV flag for this category is
        // true.
        if(SettingsManager.getBooleanV(Setting.WebCalendarsMultipleV, mCategory, false))
        {
            menu.add(Menu.NONE, R.id.ab_settings, 0, R.string.change).setIcon(R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if(SettingsManager.getBooleanV(Setting.NativeCalendarsV, mCategory, false))
        {
            menu.add(Menu.NONE, R.id.ab_switch_calendars, 0, "".equals(mCategory) ? R.string.switch_to_integrated_calendars : R.string.switch_to_integrated_menus).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        PLUtil.changeMenuTextColor(this, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The fragment gets the first chance at every item, and only items it leaves unhandled
        // reach the switch.
        if(mWebViewFragment != null && mWebViewFragment.onOptionsItemSelected((item)))
        {
            return true;
        }

        switch(item.getItemId())
        {
            case R.id.ab_settings:
                Intent intent = new Intent(this, WebViewSelector.class);
                intent.putExtra("type", "WEB");
                intent.putExtra("category", mCategory);
                intent.putExtra("title", getString(!"".equals(mCategory) ? R.string.Choose_Menu : R.string.Choose_Calendar));
                // Request code 0 marks this selector in onActivityResult, which treats the
                // returned result code as the chosen calendar ID.
                startActivityForResult(intent, 0);
                return true;

            case R.id.ab_switch_calendars:
                // Saves the integrated view as this category's default before opening Calendar and
                // finishing this screen.
                SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, mCategory, true);
                intent = new Intent(this, Calendar.class);
                intent.putExtra("calendarCategory", mCategory);
                intent.putExtra("title", mTitle);
                startActivity(intent);
                finish();
                return true;

            case R.id.open_in:
            case R.id.menu_open:
                try
                {
                    // Both menu ids open the cached download of mUrl in an external PDF viewer
                    // through the app's FileProvider. Any failure is only logged, and control then
                    // falls through to the superclass.
                    File downloadFile = PLUtil.getCachedFile(mUrl);
                    Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                    // The read grant lets the receiving app open the content URI.
                    downloadIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Uri contentUri = FileProvider.getUriForFile(CalendarWeb.this, getApplicationContext().getPackageName() + ".provider", downloadFile);
                    downloadIntent.setDataAndType(contentUri, "application/pdf");

                    startActivity(downloadIntent);
                }
                catch(Exception e)
                {
                    PLLog.printStackTrace(e);
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other requests (the web view's file chooser) go on to their fragment.
        if(requestCode != 0)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // RESULT_CANCELED is 0, so a result code of 0 is never read as a calendar ID.
        if(resultCode == RESULT_CANCELED)
        {
            return;
        }
        // The result code is the calendar ID: for example, 12 runs SELECT url FROM Calendar WHERE
        // _id = 12.
        mUrl = getUrl(resultCode);

        if(mWebViewFragment == null)
        {
            needsInit = true;
        }
        else
        {
            mWebViewFragment.loadWebsite(mUrl);
            checkPdf();
        }

        // The ID is saved both as a recent choice and as the current one, so onCreate loads it
        // next time.
        SettingsManager.addRecentIntegerV(Setting.WebRecentV, mCategory, resultCode);
        SettingsManager.setIntegerV(Setting.CalendarsWebSelectedV, mCategory, resultCode);
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();

        if(needsInit)
        {
            needsInit = false;
            initWebViewFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.root, mWebViewFragment).commit();
            // Rebuilds the menu so the fragment's items appear now that mWebViewFragment exists.
            invalidateOptionsMenu();

            checkPdf();
        }
    }

    private void checkPdf()
    {
        // A launcher still running is cancelled without interruption, and a fresh one is always
        // started for the current mUrl.
        if(launcher != null && launcher.getStatus() == AsyncTask.Status.RUNNING)
        {
            launcher.cancel(false);
        }
        launcher = new FileLauncher(mUrl, this, new FileLauncher.FileLauncherCallback()
        {
            @Override
            public boolean launchFile(String tempFile, File file, Intent intent)
            {
                // A file that was found is shown through the Google Docs viewer URL for tempFile,
                // and the fragment is marked as holding a PDF.
                String googleDocUrl = CustomLink.getGoogleDocViewerUrl(tempFile);
                mWebViewFragment.setPdf(true);
                mWebViewFragment.loadWebsite(googleDocUrl, tempFile);
                return true;
            }

            @Override
            public void noFileTypeHandlerFound()
            {
                mWebViewFragment.setPdf(false);
                mWebViewFragment.loadWebsite(mUrl);
            }

            // When no activity can handle the file, it is still shown through the viewer, using
            // mUrl itself as the file address.
            @Override
            public boolean noPotentialActivities()
            {
                return launchFile(mUrl, null, new Intent());
            }

            @Override
            public Boolean shouldDownloadFile()
            {
                return false;
            }
        });

        PLUtil.executePooledAsyncTask(launcher);
    }

    @Override
    public void onBackPressed()
    {
        if(mWebViewFragment == null || !mWebViewFragment.onBackPressed())
        {
            super.onBackPressed();
        }
    }

    /**
     * The home button always leaves this screen. It skips the web view's own history, which the
     * back button steps through first.
     */
    @Override
    public void onHomePressed()
    {
        super.onBackPressed();
    }

    private String getUrl(int calID)
    {
        String url = "";
        // Returns the empty default when the cursor is null or has no row. The cursor is closed
        // whenever it is not null.
        Cursor urlCursor = DatabaseUtil.executeSelectQuery("SELECT url FROM Calendar WHERE _id = " + calID);
        if(urlCursor != null && urlCursor.moveToFirst())
        {
            url = urlCursor.getString(0);
        }
        if(urlCursor != null)
        {
            urlCursor.close();
        }
        return url;
    }
}
