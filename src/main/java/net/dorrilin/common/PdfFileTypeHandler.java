/*
 * Decides whether a content type or URL counts as a PDF and builds the view intent that opens it.
 * When a local copy exists, the intent points at a content URI from the app's file provider;
 * otherwise it points at the remote URL. No candidate viewers are listed, so the no-activities
 * path opens the URL in an in-app link screen, and a failed launch shows an alert.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PdfFileTypeHandler extends FileLauncher.FileTypeHandler
{
	@Override
	public boolean canHandleContentType(String type)
	{
		return type.equalsIgnoreCase("application/pdf");
	}

	@Override
	public boolean canHandleUrl(String url)
	{
		// This is a plain substring test, so ".pdf" anywhere in the URL matches, including in a
		// query string, and case is not folded as it is for the content type.
		return url.contains(".pdf");
	}
	
	@Override
	public Intent getLaunchIntent(String url, File local)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if(local != null)
		{
			// The receiving viewer needs this flag to read the provider URI; without it the file
			// could not be opened.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Context ctx = PLApplication.getContext();
			Uri contentUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", local);
			intent.setDataAndType(contentUri, "application/pdf");
		}
		else
		{
			intent.setDataAndType(Uri.parse(url), "application/pdf");
		}
		
		return intent;
	}

	@Override
	public void noPotentialActivities(Activity activity, String url, File local)
	{
		//there is no PDF reader install the user - open in a webview
		Intent i = new Intent(activity, CustomLink.class);
		i.putExtra("url", url);
		i.putExtra("launchExternalIntent", false);
		activity.startActivity(i);
	}

	@Override
	public List<ResolveInfo> potentialLaunchActivities()
	{
		//installed PDF viewers are not looked up
		return new ArrayList<ResolveInfo>();
	}

	@Override
	public void exceptionLaunchingActivity(Exception x, Activity activity)
	{
		PLUtil.getAlertDialogBuilder(activity).setMessage(R.string.no_app_found_for_url).show();
	}
	
	@Override
	public boolean shouldDownloadFile()
	{
		return true;
	}
}
