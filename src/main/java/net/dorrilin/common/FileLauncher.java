package net.dorrilin.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the file at a URL with an app that shows its kind of file. In the background it finds the
 * file type handler for the URL (by the URL, else by the Content-Type the server gives) and, when
 * the handler or the callback asks for it, downloads the file to PLUtil.getCachedFile(url). Back on
 * the UI thread it builds the handler's intent and launches it, telling the callback what happened
 * at each step: no handler, no app to launch, the launch itself, a failed launch.
 */
public class FileLauncher extends AsyncTask<Void, Void, FileLauncher.FileTypeHandler>
{
	/**
	 * Used separately for connecting and for each read, so one request can take longer than 15
	 * seconds in all.
	 */
	private static final int TIMEOUT_MS = 15000;

	/** The handlers asked in turn; the first that can handle the file is used. */
	private static final List<FileTypeHandler> handlers = new ArrayList<FileTypeHandler>();

	static
	{
		handlers.add(new PdfFileTypeHandler());
	}

	/**
	 * One kind of file: how it is recognised and how it is opened.
	 */
	public static abstract class FileTypeHandler
	{
		/** Whether the handler opens files of this MIME type. */
		public abstract boolean canHandleContentType(String type);

		/** Whether the URL alone shows the file is of the handler's kind. */
		public abstract boolean canHandleUrl(String url);

		/** The intent that opens the file, from the local copy when there is one. */
		public abstract Intent getLaunchIntent(String url, File local);

		/** Called when no app can take the launch intent. */
		public abstract void noPotentialActivities(Activity activity, String url, File local);

		/** Activities, beside the installed apps, that can take the launch intent. */
		public abstract List<ResolveInfo> potentialLaunchActivities();

		/** Called when launching the intent failed. */
		public abstract void exceptionLaunchingActivity(Exception x, Activity activity);

		/** Whether the file is downloaded before it is launched. */
		public abstract boolean shouldDownloadFile();
	}

	/**
	 * What the caller is told. Returning true from a method means the caller dealt with that step
	 * itself, so the launcher and the handler do nothing more.
	 */
	public static abstract class FileLauncherCallback
	{
		/**
		 * An app can open the file. tempFile is the local copy's path when the file was
		 * downloaded, else the URL; file is the local copy or null. Returning false lets the
		 * launcher start the intent.
		 */
		public boolean launchFile(String tempFile, File file, Intent intent)
		{
			return false;
		}

		/** The URL is not a file any handler knows (for example an ordinary web page). */
		public abstract void noFileTypeHandlerFound();

		/** No app can open the file. Returning false leaves it to the handler. */
		public abstract boolean noPotentialActivities();

		/** Whether to download the file first; null leaves it to the handler. */
		public Boolean shouldDownloadFile()
		{
			return null;
		}

		/** Launching the file failed. Returning false leaves it to the handler. */
		public boolean exceptionThrown(Exception e)
		{
			return false;
		}
	}

	private final String url;
	private final Activity activity;
	private final FileLauncherCallback callback;
	private File local;

	public FileLauncher(String url, Activity activity, FileLauncherCallback callback)
	{
		this.url = url;
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	protected FileTypeHandler doInBackground(Void... params)
	{
		// Without a URL the handler is null, and the callback hears noFileTypeHandlerFound.
		if (!PLUtil.validateString(url))
		{
			return null;
		}

		FileTypeHandler handler = handlerForUrl(url);
		// The server is asked only for http and https URLs, and only when the URL alone matched no
		// handler.
		if (handler == null && isHttpUrl(url))
		{
			handler = handlerForContentType(fetchContentType(url));
		}
		// A cancelled task does not download. AsyncTask calls onCancelled instead of onPostExecute
		// after a cancel.
		if (handler == null || isCancelled())
		{
			return handler;
		}

		Boolean download = callback.shouldDownloadFile();
		// The callback's answer overrides the handler's; null falls back to the handler.
		if (download == null ? handler.shouldDownloadFile() : download)
		{
			// local stays null when the download fails, and the intent is then built from the URL.
			local = download(url);
		}
		return handler;
	}

	@Override
	protected void onPostExecute(FileTypeHandler handler)
	{
		// The activity may have finished while the background work ran; nothing is launched from
		// it then.
		if (activity.isFinishing())
		{
			return;
		}

		if (handler == null)
		{
			callback.noFileTypeHandlerFound();
			return;
		}

		Intent intent;
		try
		{
			intent = handler.getLaunchIntent(url, local);
		}
		catch (Exception e)
		{
			failed(handler, e);
			return;
		}

		// Copied because the handler's extra activities are added to it. MATCH_DEFAULT_ONLY keeps
		// only activities that accept CATEGORY_DEFAULT, as startActivity needs.
		List<ResolveInfo> activities = new ArrayList<ResolveInfo>(
				activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY));
		List<ResolveInfo> potential = handler.potentialLaunchActivities();
		if (potential != null)
		{
			activities.addAll(potential);
		}

		// Empty only when neither the installed apps nor the handler offer an activity.
		if (activities.isEmpty())
		{
			if (!callback.noPotentialActivities())
			{
				handler.noPotentialActivities(activity, url, local);
			}
			return;
		}

		try
		{
			if (!callback.launchFile(local != null ? local.getPath() : url, local, intent))
			{
				activity.startActivity(intent);
			}
		}
		catch (Exception e)
		{
			failed(handler, e);
		}
	}

	private void failed(FileTypeHandler handler, Exception e)
	{
		PLLog.error("Could not launch " + url, e);
		if (!callback.exceptionThrown(e))
		{
			handler.exceptionLaunchingActivity(e, activity);
		}
	}

	private static FileTypeHandler handlerForUrl(String url)
	{
		for (FileTypeHandler handler : handlers)
		{
			if (handler.canHandleUrl(url))
			{
				return handler;
			}
		}
		return null;
	}

	private static FileTypeHandler handlerForContentType(String contentType)
	{
		if (contentType == null)
		{
			return null;
		}
		for (FileTypeHandler handler : handlers)
		{
			if (handler.canHandleContentType(contentType))
			{
				return handler;
			}
		}
		return null;
	}

	private static boolean isHttpUrl(String url)
	{
		String lower = url.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * The MIME type the server gives for the URL (without parameters), or null when it cannot be
	 * asked.
	 */
	private static String fetchContentType(String url)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			// HEAD fetches only the headers, not the file itself.
			connection.setRequestMethod("HEAD");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setInstanceFollowRedirects(true);
			connection.connect();
			String type = connection.getContentType();
			if (type == null)
			{
				return null;
			}
			int parameters = type.indexOf(';');
			// For example, "application/pdf; charset=binary" becomes "application/pdf".
			return (parameters >= 0 ? type.substring(0, parameters) : type).trim();
		}
		catch (IOException | ClassCastException e)
		{
			PLLog.error("Could not ask the type of " + url, e);
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Downloads the URL to its cache file; null when it cannot be downloaded.
	 */
	private File download(String url)
	{
		if (!isHttpUrl(url))
		{
			// A local file (a path or a file: URL) is used where it is.
			String path = Uri.parse(url).getPath();
			File file = new File(path != null ? path : url);
			return file.exists() ? file : null;
		}

		File file = PLUtil.getCachedFile(url);
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setInstanceFollowRedirects(true);
			// getResponseCode connects. The check comes before the output file is opened, so an
			// error status writes nothing to the cache.
			if (connection.getResponseCode() >= 400)
			{
				return null;
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					if (isCancelled())
					{
						// On cancel, try-with-resources still closes both streams.
						return null;
					}
					out.write(buffer, 0, read);
				}
			}
			return file;
		}
		catch (IOException e)
		{
			PLLog.error("Could not download " + url, e);
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
