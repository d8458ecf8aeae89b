package net.dorrilin.common.permission.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import net.dorrilin.common.PLApplication;

/**
 * Holds the application context for TedPermission, which is created without one. As a content
 * provider it is set up when the app starts; until then the context is the application's. It
 * serves no data.
 */
public class TedPermissionProvider extends ContentProvider
{
	public static Context context = PLApplication.getContext();

	@Override
	public boolean onCreate()
	{
		// The application context, so the static field holds nothing shorter-lived.
		context = getContext().getApplicationContext();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// This provider serves no data: query, getType, insert, delete and update all return null
		// or 0.
		return null;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
