package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.sql.SQLException;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONObject;

/**
 * The account page of the district's site for the account in the "accountID" extra, at the "url"
 * extra (a path on the district's host, "/m/accounts/<id>/" when none is given), in a
 * WebViewFragment. The page may change the account's profile picture: on leaving, the account is
 * asked for again, and a changed picture is told to the home screens with BROADCAST_ACCOUNT_CHANGED
 * (changeKey 2 with the downloaded picture as "img", changeKey 3 when it was removed).
 */
public class AccountInfo extends PLActivity
{
	private WebViewFragment webViewFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FrameLayout layout = new FrameLayout(this);
		// The layout needs an id so the fragment transaction can find its container.
		layout.setId(R.id.account_info_root);
		setContentView(layout);

		String path = getIntent().getStringExtra("url");
		if (!PLUtil.validateString(path))
		{
			// A missing "accountID" extra gives "/m/accounts/0/".
			path = "/m/accounts/" + getIntent().getIntExtra("accountID", 0) + "/";
		}

		Bundle args = new Bundle();
		// The path is appended directly to the host, so it must start with "/".
		args.putString("address", "https://" + PLUtil.getVirtualHost() + path);
		args.putBoolean("refresh", true);
		webViewFragment = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);
		getSupportFragmentManager().beginTransaction().add(R.id.account_info_root, webViewFragment).commit();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The check runs only when the page is left for good, not when another screen covers it.
		if (isFinishing())
		{
			checkProfilePicture(getIntent().getIntExtra("accountID", 0));
		}
	}

	/**
	 * It is static and takes only the id, so the callbacks hold no reference to the finishing
	 * activity.
	 */
	private static void checkProfilePicture(final int accountID)
	{
		final Account stored = DatabaseUtil.queryForId(Account.class, accountID);
		if (stored == null)
		{
			return;
		}
		Api.AccountGet(accountID, new VolleyListener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject account)
			{
				String picture = account.optString("profilePicUrl", "");
				// A null stored picture compares as "", so a picture missing on both sides counts
				// as unchanged.
				if (picture.equals(stored.getProfilePicUrl() != null ? stored.getProfilePicUrl() : ""))
				{
					return;
				}
				try
				{
					// The new account is stored before any broadcast. A failure to store it is
					// only logged, and the broadcast still goes out.
					Account.saveAccount(account);
				}
				catch (SQLException e)
				{
					PLLog.error("Could not store account " + accountID, e);
				}
				if (!PLUtil.validateString(picture))
				{
					// An empty picture means the picture was removed: changeKey 3, with no image.
					accountChanged(accountID, 3, null);
					return;
				}
				// The download goes beside the picture's cache file, under its name, with an
				// extension taken from the Content-Type.
				File file = PLUtil.getCachedFile(picture);
				Api.getRequestQueue().add(new Api.FileRequest(null, picture, file.getParentFile(), file.getName(), new VolleyListener<File>()
				{
					@Override
					public void onResponse(File image)
					{
						// changeKey 2 is sent only once the picture has been written.
						accountChanged(accountID, 2, image);
					}
				}));
			}
		});
	}

	private static void accountChanged(int accountID, int changeKey, File image)
	{
		Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");
		// The package limits the broadcast to this app's receivers.
		intent.setPackage(PLApplication.getContext().getPackageName());
		intent.putExtra("accountID", accountID);
		intent.putExtra("changeKey", changeKey);
		if (image != null)
		{
			intent.putExtra("img", image);
		}
		PLApplication.getContext().sendBroadcast(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// The fragment adds its own items to this activity's menu.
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
