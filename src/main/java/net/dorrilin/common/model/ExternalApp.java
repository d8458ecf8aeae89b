package net.dorrilin.common.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens another app described by the server: its Android intent (an intent URI, or a package
 * name) when the app is installed, else its store page, else its mobile web page. The server's
 * keys are androidIntent / androidStoreUrl / mobileUrl; button descriptions use intent / storeUrl.
 */
public class ExternalApp
{
	private ExternalApp()
	{
	}

	/**
	 * Parses the JSON text and launches the app it describes; unreadable text does nothing.
	 */
	public static void launch(String externalAppJson, Context context)
	{
		if (!PLUtil.validateString(externalAppJson))
		{
			return;
		}
		try
		{
			launchApp(new JSONObject(externalAppJson), context);
		}
		catch (JSONException e)
		{
			PLLog.error("Unreadable external app: " + externalAppJson, e);
		}
	}

	public static void launch(JSONObject externalApp, Activity activity)
	{
		launchApp(externalApp, activity);
	}

	private static void launchApp(JSONObject externalApp, Context context)
	{
		// Tried in order: installed app, store page, web page. Each is reached only when the one
		// before could not start.
		Intent appIntent = appIntent(context, text(externalApp, "androidIntent", "intent"));
		if (appIntent != null && start(context, appIntent))
		{
			return;
		}
		String storeUrl = text(externalApp, "androidStoreUrl", "storeUrl");
		if (storeUrl != null && start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl))))
		{
			return;
		}
		String mobileUrl = text(externalApp, "mobileUrl", null);
		if (mobileUrl != null)
		{
			start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(mobileUrl)));
		}
	}

	/**
	 * The intent of an intent URI (anything with a scheme), or the launch intent of a package;
	 * null when nothing installed answers it.
	 */
	private static Intent appIntent(Context context, String androidIntent)
	{
		if (androidIntent == null)
		{
			return null;
		}
		// A colon means an intent URI. Without one, the text is taken as a package name.
		if (androidIntent.contains(":"))
		{
			try
			{
				Intent intent = Intent.parseUri(androidIntent, Intent.URI_INTENT_SCHEME);
				// Resolving first sends a URI that no app answers on to the store URL.
				return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
			}
			catch (URISyntaxException e)
			{
				PLLog.error("Unreadable app intent: " + androidIntent, e);
				return null;
			}
		}
		// Null when the package is not installed.
		return context.getPackageManager().getLaunchIntentForPackage(androidIntent);
	}

	private static boolean start(Context context, Intent intent)
	{
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try
		{
			context.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			PLLog.error("No app for " + intent, e);
			// false lets launchApp try the next target.
			return false;
		}
	}

	/**
	 * The first non-empty value of the two keys, or null.
	 */
	private static String text(JSONObject json, String key, String otherKey)
	{
		String value = json.optString(key, null);
		// An empty value counts as missing. A null otherKey means there is only one key to read.
		if (!PLUtil.validateString(value) && otherKey != null)
		{
			value = json.optString(otherKey, null);
		}
		return PLUtil.validateString(value) ? value : null;
	}
}
