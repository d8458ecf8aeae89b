package net.dorrilin.common;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * The account page of the district's site for the account in the "accountID" extra, at the "url"
 * extra (a path on the district's host, "/m/accounts/<id>/" when none is given), in a
 * WebViewFragment.
 */
public class AccountInfo extends PLActivity
{
	private WebViewFragment webViewFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FrameLayout layout = new FrameLayout(this);
		layout.setId(R.id.account_info_root);
		setContentView(layout);

		String path = getIntent().getStringExtra("url");
		if (!PLUtil.validateString(path))
		{
			path = "/m/accounts/" + getIntent().getIntExtra("accountID", 0) + "/";
		}

		Bundle args = new Bundle();
		args.putString("address", "https://" + PLUtil.getVirtualHost() + path);
		args.putBoolean("refresh", true);
		webViewFragment = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);
		getSupportFragmentManager().beginTransaction().add(R.id.account_info_root, webViewFragment).commit();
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
