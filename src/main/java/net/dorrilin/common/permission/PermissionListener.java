package net.dorrilin.common.permission;

import java.util.List;

/**
 * Told the outcome of a TedPermission check, on the main thread.
 */
public interface PermissionListener
{
	/**
	 * Every permission asked for is granted, whether already or after being asked.
	 */
	void onPermissionGranted();

	/** Some permissions were refused; these are the ones. */
	void onPermissionDenied(List<String> deniedPermissions);
}
