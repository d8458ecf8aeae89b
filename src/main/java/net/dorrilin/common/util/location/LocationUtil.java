package net.dorrilin.common.util.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

/**
 * Gets the device's location from its GPS and network providers. Each fix is broadcast inside
 * the app with the action "LocationUtilBroadcastUpdate" and the Location in the extra
 * "location"; a broadcast without a location means none can be had (no provider is on, or the
 * location permission is missing). The receiver from createBroadcastReceiver turns the first one
 * into a callback.
 */
public final class LocationUtil
{
	public static final String BROADCAST_ACTION = "LocationUtilBroadcastUpdate";
	public static final String EXTRA_LOCATION = "location";

	private static LocationManager locationManager;
	private static LocationListener locationListener;

	private LocationUtil()
	{
	}

	/**
	 * A receiver, to register for BROADCAST_ACTION, that hands the first location to success on a
	 * background thread, or runs failure (may be null) when no location can be had.
	 */
	public static BroadcastReceiver createBroadcastReceiver(final ILocationUtilSuccessCallback success, final Runnable failure)
	{
		return new BroadcastReceiver()
		{
			// Only the first broadcast is acted on; another answer needs a new receiver.
			private boolean answered;

			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (answered)
				{
					return;
				}
				answered = true;
				final Location location = intent.getParcelableExtra(EXTRA_LOCATION);
				if (location != null)
				{
					// success is handed to PLUtil.execute rather than run on the receiver's
					// thread.
					PLUtil.execute(new Runnable()
					{
						@Override
						public void run()
						{
							success.run(location);
						}
					});
				}
				else if (failure != null)
				{
					failure.run();
				}
			}
		};
	}

	/** Starts listening to every enabled provider; the fixes are broadcast until stopLocationUpdates. */
	public static synchronized void startLocationUpdates(Context context)
	{
		// Removes any earlier listener first, so repeated calls never leave two registered.
		stopLocationUpdates();
		// The application context keeps the listener from holding on to an Activity.
		final Context appContext = context.getApplicationContext();
		locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				broadcast(appContext, location);
			}
		};

		boolean listening = false;
		try
		{
			for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
			{
				if (locationManager.isProviderEnabled(provider))
				{
					// Minimum time and distance of 0 ask for every update; the main looper
					// delivers them whatever thread called this.
					locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
					listening = true;
				}
			}
		}
		catch (SecurityException e)
		{
			PLLog.error("No permission for location updates", e);
			// A provider registered before the exception is removed again by the stop below.
			listening = false;
		}
		if (!listening)
		{
			stopLocationUpdates();
			// A broadcast without a location tells receivers that none can be had.
			broadcast(appContext, null);
		}
	}

	public static synchronized void stopLocationUpdates()
	{
		if (locationManager != null && locationListener != null)
		{
			locationManager.removeUpdates(locationListener);
		}
		locationManager = null;
		locationListener = null;
	}

	private static void broadcast(Context context, Location location)
	{
		Intent intent = new Intent(BROADCAST_ACTION);
		// Limits delivery to this app's own receivers.
		intent.setPackage(context.getPackageName());
		if (location != null)
		{
			intent.putExtra(EXTRA_LOCATION, location);
		}
		context.sendBroadcast(intent);
	}
}
