package net.dorrilin.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Typed access to the app's settings, kept in one SharedPreferences file. A setting's preference
 * key is its name; the V methods append the variant to it, so ButtonTitleV with variant "NEWS" is
 * stored under "ButtonTitleVNEWS". Integer sets and lists and string lists are stored as JSON
 * arrays (a list keeps its order), JSON values as their text. Storing null removes the setting.
 */
public final class SettingsManager
{
	/**
	 * All settings live in this one file, so renaming it leaves every stored value behind.
	 */
	private static final String PREFERENCES_NAME = "settings";

	private SettingsManager()
	{
	}

	public static boolean exists(Setting setting)
	{
		// Checks only the plain name; a setting stored with a variant is found only through
		// existsV.
		return prefs().contains(setting.name());
	}

	public static boolean existsV(Setting setting, Object variant)
	{
		return prefs().contains(key(setting, variant));
	}

	public static void delete(Setting setting)
	{
		remove(setting.name());
	}

	public static void deleteV(Setting setting, Object variant)
	{
		remove(key(setting, variant));
	}

	public static String getString(Setting setting, String def)
	{
		return prefs().getString(setting.name(), def);
	}

	public static void setString(Setting setting, String value)
	{
		putString(setting.name(), value);
	}

	public static String getStringV(Setting setting, Object variant, String def)
	{
		return prefs().getString(key(setting, variant), def);
	}

	public static void setStringV(Setting setting, Object variant, String value)
	{
		putString(key(setting, variant), value);
	}

	public static Boolean getBoolean(Setting setting, Boolean def)
	{
		return readBoolean(setting.name(), def);
	}

	public static void setBoolean(Setting setting, boolean value)
	{
		prefs().edit().putBoolean(setting.name(), value).apply();
	}

	public static Boolean getBooleanV(Setting setting, Object variant, Boolean def)
	{
		return readBoolean(key(setting, variant), def);
	}

	public static void setBooleanV(Setting setting, Object variant, boolean value)
	{
		prefs().edit().putBoolean(key(setting, variant), value).apply();
	}

	public static Integer getInteger(Setting setting, Integer def)
	{
		return readInteger(setting.name(), def);
	}

	public static void setInteger(Setting setting, int value)
	{
		prefs().edit().putInt(setting.name(), value).apply();
	}

	public static Integer getIntegerV(Setting setting, Object variant, Integer def)
	{
		return readInteger(key(setting, variant), def);
	}

	public static void setIntegerV(Setting setting, Object variant, int value)
	{
		prefs().edit().putInt(key(setting, variant), value).apply();
	}

	/** Returns a new, modifiable list; empty if the setting is missing. */
	public static List<Integer> getIntegerList(Setting setting)
	{
		return readIntegerList(setting.name());
	}

	public static void setIntegerList(Setting setting, List<Integer> values)
	{
		putCollection(setting.name(), values);
	}

	public static List<Integer> getIntegerListV(Setting setting, Object variant)
	{
		return readIntegerList(key(setting, variant));
	}

	public static void setIntegerListV(Setting setting, Object variant, List<Integer> values)
	{
		putCollection(key(setting, variant), values);
	}

	/** Moves value to the front of the variant's list, where the most recent entry is kept. */
	public static void addRecentIntegerV(Setting setting, Object variant, int value)
	{
		List<Integer> recent = getIntegerListV(setting, variant);
		// Integer.valueOf makes this remove by value; remove(int) would remove the element at that
		// index instead.
		recent.remove(Integer.valueOf(value));
		recent.add(0, value);
		// Example: [5, 3, 7] with 7 added becomes [7, 5, 3]. The list has no length limit.
		setIntegerListV(setting, variant, recent);
	}

	/** Returns a new, modifiable set; empty if the setting is missing. */
	public static Set<Integer> getIntegerSet(Setting setting)
	{
		// LinkedHashSet keeps the stored order and drops duplicates if the array has any.
		return new LinkedHashSet<Integer>(readIntegerList(setting.name()));
	}

	public static void setIntegerSet(Setting setting, Set<Integer> values)
	{
		putCollection(setting.name(), values);
	}

	public static Set<Integer> getIntegerSetV(Setting setting, Object variant)
	{
		return new LinkedHashSet<Integer>(readIntegerList(key(setting, variant)));
	}

	public static void setIntegerSetV(Setting setting, Object variant, Set<Integer> values)
	{
		putCollection(key(setting, variant), values);
	}

	/** Returns a new, modifiable list; empty if the setting is missing. */
	public static List<String> getStringList(Setting setting)
	{
		List<String> list = new ArrayList<String>();
		// Reads the plain name only; string lists have no variant form.
		JSONArray array = getJsonArray(setting);
		if (array != null)
		{
			for (int i = 0; i < array.length(); i++)
			{
				// Entries that are not strings are converted to their text.
				list.add(array.optString(i));
			}
		}
		return list;
	}

	public static void setStringList(Setting setting, List<String> values)
	{
		putCollection(setting.name(), values);
	}

	/** Returns null if the setting is missing or is not a JSON object. */
	public static JSONObject getJsonObject(Setting setting)
	{
		return readJsonObject(setting.name());
	}

	public static void setJsonObject(Setting setting, JSONObject value)
	{
		putString(setting.name(), value == null ? null : value.toString());
	}

	public static JSONObject getJsonObjectV(Setting setting, Object variant)
	{
		return readJsonObject(key(setting, variant));
	}

	public static void setJsonObjectV(Setting setting, Object variant, JSONObject value)
	{
		putString(key(setting, variant), value == null ? null : value.toString());
	}

	/** Returns null if the setting is missing or is not a JSON array. */
	public static JSONArray getJsonArray(Setting setting)
	{
		return readJsonArray(setting.name());
	}

	public static void setJsonArray(Setting setting, JSONArray value)
	{
		putString(setting.name(), value == null ? null : value.toString());
	}

	private static SharedPreferences prefs()
	{
		return PLApplication.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static String key(Setting setting, Object variant)
	{
		// The variant goes in through its toString, so 1 and "1" give the same key and a null
		// variant gives the name followed by "null".
		return setting.name() + variant;
	}

	private static void remove(String key)
	{
		prefs().edit().remove(key).apply();
	}

	private static void putString(String key, String value)
	{
		if (value == null)
		{
			remove(key);
		}
		else
		{
			// apply() writes to disk in the background; reads through prefs() see the new value at
			// once.
			prefs().edit().putString(key, value).apply();
		}
	}

	private static void putCollection(String key, Collection<?> values)
	{
		// A null collection removes the setting; an empty one is stored as "[]" and reads back as
		// empty.
		putString(key, values == null ? null : new JSONArray(values).toString());
	}

	private static Boolean readBoolean(String key, Boolean def)
	{
		SharedPreferences prefs = prefs();
		// The contains check lets the caller's default, which may be null, come back for a missing
		// key; getBoolean alone would give false.
		return prefs.contains(key) ? Boolean.valueOf(prefs.getBoolean(key, false)) : def;
	}

	private static Integer readInteger(String key, Integer def)
	{
		SharedPreferences prefs = prefs();
		// The 0 is never returned, because the key is known to exist.
		return prefs.contains(key) ? Integer.valueOf(prefs.getInt(key, 0)) : def;
	}

	private static List<Integer> readIntegerList(String key)
	{
		List<Integer> list = new ArrayList<Integer>();
		JSONArray array = readJsonArray(key);
		if (array != null)
		{
			for (int i = 0; i < array.length(); i++)
			{
				// Entries that are not numbers read as 0.
				list.add(array.optInt(i));
			}
		}
		return list;
	}

	private static JSONObject readJsonObject(String key)
	{
		String text = prefs().getString(key, null);
		if (text == null)
		{
			return null;
		}
		try
		{
			return new JSONObject(text);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	private static JSONArray readJsonArray(String key)
	{
		String text = prefs().getString(key, null);
		if (text == null)
		{
			return null;
		}
		try
		{
			return new JSONArray(text);
		}
		catch (JSONException e)
		{
			return null;
		}
	}
}
