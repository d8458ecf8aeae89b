/*
 * Runs one check that TedPermission.Builder.check has started, sharing only the static listeners
 * map with it, keyed by the request id carried in the intent. onCreate shows the rationale dialog
 * when a message is set and otherwise makes the system request at once. When the result arrives,
 * the permissions are checked again and the denied dialog is shown if some were refused.
 * finishWith then removes the listener from the map, tells it the outcome and finishes the
 * activity without animation.
 */
package net.dorrilin.common.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dorrilin.common.PLUtil;

/**
 * The invisible activity in which a TedPermission check runs: the rationale dialog, the system's
 * request, then the denied dialog, after which it tells the check's listener and finishes. Needs
 * a translucent theme without title in the manifest.
 */
public class TedPermissionActivity extends Activity
{
	/**
	 * Keys of the extras that TedPermission.Builder.check puts in the starting intent; both sides
	 * read and write them only through these constants.
	 */
	static final String EXTRA_REQUEST_ID = "requestID";
	static final String EXTRA_PERMISSIONS = "permissions";
	static final String EXTRA_RATIONALE_TITLE = "rationaleTitle";
	static final String EXTRA_RATIONALE_MESSAGE = "rationaleMessage";
	static final String EXTRA_RATIONALE_CONFIRM_TEXT = "rationaleConfirmText";
	static final String EXTRA_DENIED_MESSAGE = "deniedMessage";

	private static final int REQUEST_CODE = 20203;

	/** The listeners of the running checks, by request id. */
	static final Map<Integer, PermissionListener> listeners = new ConcurrentHashMap<Integer, PermissionListener>();

	private int requestID;
	private String[] permissions;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(0, 0);

		// Read before the saved-state return, so a recreated activity still knows its request id
		// and permissions when the result arrives; a missing id gives 0, which matches no
		// listener.
		requestID = getIntent().getIntExtra(EXTRA_REQUEST_ID, 0);
		permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
		if (savedInstanceState != null)
		{
			// The dialog or request of before is still showing.
			return;
		}

		String rationaleMessage = getIntent().getStringExtra(EXTRA_RATIONALE_MESSAGE);
		if (PLUtil.validateString(rationaleMessage))
		{
			String confirmText = getIntent().getStringExtra(EXTRA_RATIONALE_CONFIRM_TEXT);
			new AlertDialog.Builder(this)
					.setTitle(getIntent().getStringExtra(EXTRA_RATIONALE_TITLE))
					.setMessage(rationaleMessage)
					.setCancelable(false)
					.setPositiveButton(PLUtil.validateString(confirmText) ? confirmText : getString(android.R.string.ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							requestPermissions();
						}
					})
					.show();
		}
		else
		{
			requestPermissions();
		}
	}

	private void requestPermissions()
	{
		ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, requested, grantResults);

		final List<String> denied = new ArrayList<String>();
		// Each permission from the intent is checked again rather than read from grantResults, so
		// the outcome is the actual state, whatever order or length the result arrays have.
		for (String permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
			{
				denied.add(permission);
			}
		}
		if (denied.isEmpty())
		{
			finishWith(null);
			return;
		}

		String deniedMessage = getIntent().getStringExtra(EXTRA_DENIED_MESSAGE);
		if (PLUtil.validateString(deniedMessage))
		{
			new AlertDialog.Builder(this)
					.setMessage(deniedMessage)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finishWith(denied);
						}
					})
					.show();
		}
		else
		{
			finishWith(denied);
		}
	}

	/** Tells the listener (granted when denied is null) and closes. */
	private void finishWith(List<String> denied)
	{
		// Removing rather than reading the listener means it is told at most once; when it is
		// already gone, the activity just finishes.
		PermissionListener listener = listeners.remove(requestID);
		if (listener != null)
		{
			if (denied == null)
			{
				listener.onPermissionGranted();
			}
			else
			{
				listener.onPermissionDenied(denied);
			}
		}
		finish();
		// Called after finish so the closing animation is suppressed, as it is at creation.
		overridePendingTransition(0, 0);
	}
}
