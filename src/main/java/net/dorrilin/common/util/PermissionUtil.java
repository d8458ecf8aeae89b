package net.dorrilin.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Asks for runtime permissions through the calling activity. The activity hands the answer back
 * from its onRequestPermissionsResult with processPermissionsResult, which then runs the granted
 * or the denied callback of each request it answers.
 */
public class PermissionUtil
{
	private static final int REQUEST_CODE = 20202;

	private static PermissionUtil instance;

	/** A request waiting for its answer. */
	private static class Request
	{
		final List<String> permissions;
		final Runnable onGranted;
		final Runnable onDenied;

		Request(String[] permissions, Runnable onGranted, Runnable onDenied)
		{
			this.permissions = Arrays.asList(permissions);
			this.onGranted = onGranted;
			this.onDenied = onDenied;
		}
	}

	private final List<Request> pending = new ArrayList<Request>();

	private PermissionUtil()
	{
	}

	public static synchronized PermissionUtil getInstance()
	{
		if (instance == null)
		{
			instance = new PermissionUtil();
		}
		return instance;
	}

	/** Runs onGranted once the app may read storage (at once if it already may), else onDenied. */
	public static void requestReadStoragePermission(Activity activity, Runnable onGranted, Runnable onDenied)
	{
		getInstance().request(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, onGranted, onDenied);
	}

	private void request(Activity activity, String[] permissions, Runnable onGranted, Runnable onDenied)
	{
		boolean granted = true;
		for (String permission : permissions)
		{
			granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
		}
		if (granted)
		{
			// Already granted: onGranted runs at once on the caller's thread and nothing is kept
			// pending.
			onGranted.run();
			return;
		}
		// pending is locked because processPermissionsResult walks it too.
		synchronized (pending)
		{
			pending.add(new Request(permissions, onGranted, onDenied));
		}
		ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
	}

	/**
	 * Answers the waiting requests whose permissions are all in this result: granted when all of
	 * them were granted, else denied.
	 */
	public void processPermissionsResult(String[] permissions, int[] grantResults)
	{
		List<String> answered = Arrays.asList(permissions);
		List<Request> done = new ArrayList<Request>();
		synchronized (pending)
		{
			Iterator<Request> iterator = pending.iterator();
			while (iterator.hasNext())
			{
				Request request = iterator.next();
				// A request is answered only when the result names all of its permissions.
				// Otherwise it stays pending, so an empty result answers no request.
				if (answered.containsAll(request.permissions))
				{
					iterator.remove();
					done.add(request);
				}
			}
		}
		// Callbacks run after the lock is released and after their requests are out of pending. A
		// callback that asks again therefore adds a fresh entry.
		for (Request request : done)
		{
			boolean granted = true;
			for (String permission : request.permissions)
			{
				// Each permission is looked up by its position in the result. A grantResults array
				// too short to hold that position counts as denied.
				int index = answered.indexOf(permission);
				granted &= index < grantResults.length && grantResults[index] == PackageManager.PERMISSION_GRANTED;
			}
			(granted ? request.onGranted : request.onDenied).run();
		}
	}
}
