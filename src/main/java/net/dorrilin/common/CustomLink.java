package net.dorrilin.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * The in-app browser: shows the "url" extra in a WebViewFragment. When the address is a file, it
 * is handed to an app that opens it; with launchExternalIntent false, or when no app can, the file
 * is shown through the Google Docs viewer instead.
 */
public class CustomLink extends PLActivity
{
	private WebViewFragment webViewFragment;
	private FileLauncher launcher;
	private String url;

	/**
	 * The Google Docs viewer page that shows the file at fileUrl.
	 */
	public static String getGoogleDocViewerUrl(String fileUrl)
	{
		// appendQueryParameter encodes the file URL, so its own ? and & stay inside the url
		// parameter instead of ending it.
		return Uri.parse("https://docs.google.com/gview?embedded=true").buildUpon()
				.appendQueryParameter("url", fileUrl).build().toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FrameLayout layout = new FrameLayout(this);
		layout.setId(R.id.custom_link_root);
		setContentView(layout);

		url = getIntent().getStringExtra("url");
		// Defaults to true: without the extra, the address is first tried as a file to hand to
		// another app.
		boolean launchExternalIntent = getIntent().getBooleanExtra("launchExternalIntent", true);

		Bundle args = new Bundle();
		// The page loads at once, before the file check is done, so a plain web page needs no
		// further step.
		args.putString("address", launchExternalIntent ? url : getGoogleDocViewerUrl(url));
		args.putBoolean("refresh", true);
		webViewFragment = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);
		webViewFragment.setPdf(!launchExternalIntent);
		getSupportFragmentManager().beginTransaction().add(R.id.custom_link_root, webViewFragment).commit();

		if (launchExternalIntent)
		{
			launcher = new FileLauncher(url, this, new FileLauncher.FileLauncherCallback()
			{
				@Override
				public boolean launchFile(String tempFile, File file, Intent intent)
				{
					startActivity(intent);
					// This screen closes once another app has the file, so Back from that app does
					// not return here.
					finish();
					// true tells the launcher the intent has already been started.
					return true;
				}

				@Override
				public void noFileTypeHandlerFound()
				{
					// Not a file: the page is already loading in the browser.
				}

				@Override
				public boolean noPotentialActivities()
				{
					// Falls back to the viewer page when the file is known but no app takes it.
					webViewFragment.setPdf(true);
					webViewFragment.loadWebsite(getGoogleDocViewerUrl(url), url);
					// true keeps the handler's own noPotentialActivities from running as well.
					return true;
				}
			});

			PLUtil.executePooledAsyncTask(launcher);
		}
	}

	@Override
	protected void onDestroy()
	{
		// The file check must not call back into a destroyed screen.
		if (launcher != null)
		{
			launcher.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		webViewFragment.onCreateOptionsMenu(menu, getMenuInflater());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The browser's own items (refresh, open in) first.
		return webViewFragment.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// Back steps through the pages visited first.
		if (!webViewFragment.onBackPressed())
		{
			super.onBackPressed();
		}
	}
}
