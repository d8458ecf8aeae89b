package net.dorrilin.common;

import android.content.Context;
import android.util.Log;

/**
 * The app's logging, on Android's log under one tag unless a tag is given.
 */
public class PLLog
{
	private static final String TAG = "PL";

	public static void debug(String message)
	{
		debug(TAG, message);
	}

	public static void debug(String tag, String message)
	{
		Log.d(tag, String.valueOf(message));
	}

	public static void debug(Context context, String message)
	{
		debug(context.getClass().getSimpleName(), message);
	}

	public static void verbose(String tag, String message)
	{
		Log.v(tag, String.valueOf(message));
	}

	public static void error(String message)
	{
		Log.e(TAG, String.valueOf(message));
	}

	public static void error(String message, Throwable throwable)
	{
		Log.e(TAG, String.valueOf(message), throwable);
	}

	public static void printStackTrace(Throwable throwable)
	{
		Log.e(TAG, "", throwable);
	}

	public static void error(Context context, String message, Throwable throwable)
	{
		Log.e(context.getClass().getSimpleName(), String.valueOf(message), throwable);
	}
}
