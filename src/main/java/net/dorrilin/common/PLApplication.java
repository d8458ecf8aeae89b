package net.dorrilin.common;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The app's Application: keeps the application context for the static helpers that have none.
 */
public class PLApplication extends Application
{
	private static PLApplication instance;

	@Override
	public void onCreate()
	{
		// The instance is set before super.onCreate, so code run during that call can already use
		// getContext.
		instance = this;
		super.onCreate();
	}

	public static Context getContext()
	{
		// This is null until the application's onCreate has run.
		return instance;
	}

	public static NotificationManager getNotificationManager()
	{
		// Called before onCreate, this throws a NullPointerException.
		return (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
