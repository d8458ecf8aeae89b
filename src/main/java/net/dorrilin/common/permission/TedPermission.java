package net.dorrilin.common.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicInteger;

import net.dorrilin.common.permission.provider.TedPermissionProvider;

/**
 * Asks for runtime permissions from anywhere, without an activity to hand: the check runs in the
 * invisible TedPermissionActivity, which first shows the rationale (if one is set), then the
 * system's request, then the denied message (if one is set) when something was refused.
 *
 * TedPermission.create().setPermissionListener(listener).setRationaleMessage(...)
 * 		.setPermissions(Manifest.permission.ACCESS_FINE_LOCATION).check();
 */
public class TedPermission
{
	/**
	 * Gives each check that has to ask its own id, so the activity finds that check's listener.
	 * The first id is 1, so the activity's default of 0 for a missing id matches no check.
	 */
	private static final AtomicInteger nextRequestID = new AtomicInteger();

	private TedPermission()
	{
	}

	public static Builder create()
	{
		return new Builder();
	}

	/** The settings of one check; check() starts it. */
	public static class Builder
	{
		private PermissionListener listener;
		private String[] permissions = new String[0];
		private String rationaleTitle;
		private String rationaleMessage;
		private String rationaleConfirmText;
		private String deniedMessage;

		public Builder setPermissionListener(PermissionListener listener)
		{
			this.listener = listener;
			return this;
		}

		public Builder setPermissions(String... permissions)
		{
			this.permissions = permissions;
			return this;
		}

		public Builder setRationaleTitle(String title)
		{
			this.rationaleTitle = title;
			return this;
		}

		public Builder setRationaleMessage(String message)
		{
			this.rationaleMessage = message;
			return this;
		}

		public Builder setRationaleConfirmText(String text)
		{
			this.rationaleConfirmText = text;
			return this;
		}

		public Builder setDeniedMessage(String message)
		{
			this.deniedMessage = message;
			return this;
		}

		/** Tells the listener at once when everything is granted already, else asks. */
		public void check()
		{
			// The provider's application context, not an activity's, which is why the intent below
			// needs FLAG_ACTIVITY_NEW_TASK. NO_ANIMATION keeps the invisible activity from showing
			// a transition.
			Context context = TedPermissionProvider.context;
			boolean granted = true;
			// With no permissions set, granted stays true and the listener is told at once.
			for (String permission : permissions)
			{
				granted &= ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
			}
			if (granted)
			{
				listener.onPermissionGranted();
				return;
			}

			// The listener stays in the shared map until the activity removes it in finishWith.
			int requestID = nextRequestID.incrementAndGet();
			TedPermissionActivity.listeners.put(requestID, listener);
			Intent intent = new Intent(context, TedPermissionActivity.class)
					.putExtra(TedPermissionActivity.EXTRA_REQUEST_ID, requestID)
					.putExtra(TedPermissionActivity.EXTRA_PERMISSIONS, permissions)
					.putExtra(TedPermissionActivity.EXTRA_RATIONALE_TITLE, rationaleTitle)
					.putExtra(TedPermissionActivity.EXTRA_RATIONALE_MESSAGE, rationaleMessage)
					.putExtra(TedPermissionActivity.EXTRA_RATIONALE_CONFIRM_TEXT, rationaleConfirmText)
					.putExtra(TedPermissionActivity.EXTRA_DENIED_MESSAGE, deniedMessage)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);
		}
	}
}
