package net.dorrilin.common.util.location;

import android.location.Location;

/**
 * Told the device's location once LocationUtil has a fix. Runs off the main thread.
 */
public interface ILocationUtilSuccessCallback
{
	/**
	 * location is never null; with no fix the failure runnable runs instead.
	 */
	void run(Location location);
}
