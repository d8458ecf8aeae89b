package net.dorrilin.common.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

/**
 * Downloads into the app's file cache (PLUtil.getCachedFile) and the image loader shared by the
 * network image views.
 */
public final class NetworkUtil
{
	private static final int TIMEOUT_MILLIS = 30000;

	private static ImageLoader sharedImageLoader;

	private NetworkUtil()
	{
	}

	/**
	 * Downloads the URL into its cached file and returns that file; null when the download fails.
	 * Blocks: call it off the main thread.
	 */
	public static File download(String url)
	{
		if (!PLUtil.validateString(url))
		{
			return null;
		}
		File file = PLUtil.getCachedFile(url);
		// The download goes into a .part file that is renamed into place, so the cached file is
		// never seen half-written.
		File partial = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			int status = connection.getResponseCode();
			// Any status outside 2xx is a failure, and no body is read.
			if (status < 200 || status >= 300)
			{
				PLLog.error("Download of " + url + " failed with HTTP " + status);
				return null;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partial);
			try
			{
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);
				}
			}
			finally
			{
				// out is closed before the rename so that every byte is in the file.
				out.close();
				in.close();
			}
			if (!partial.renameTo(file))
			{
				PLLog.error("Unable to store the download of " + url);
				return null;
			}
			return file;
		}
		catch (IOException e)
		{
			PLLog.error("Download of " + url + " failed", e);
			return null;
		}
		finally
		{
			// Runs on every exit. After a successful rename no .part file is left, so this only
			// removes what a failed download left behind.
			partial.delete();
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Downloads the URL into its cached file in the background and hands the file to the future,
	 * or an error when the download fails. Unless overwrite, a non-empty cached file is handed
	 * over without downloading again.
	 */
	public static void download(final String url, final VolleyFuture<File> future, final boolean overwrite)
	{
		PLUtil.execute(new Runnable()
		{
			@Override
			public void run()
			{
				File cached = PLUtil.getCachedFile(url);
				// A missing cached file has length 0, so it is downloaded as an empty one would
				// be.
				File file = !overwrite && cached.length() > 0 ? cached : download(url);
				if (file != null)
				{
					future.onResponse(file);
				}
				else
				{
					future.onErrorResponse(new VolleyError("Download of " + url + " failed"));
				}
			}
		});
	}

	/** The image loader of the network image views, on the app's request queue. Main thread only. */
	public static ImageLoader getSharedImageLoader()
	{
		// Not synchronized: the loader is created lazily on first use, hence main thread only.
		if (sharedImageLoader == null)
		{
			final LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
			sharedImageLoader = new ImageLoader(Api.getRequestQueue(), new ImageLoader.ImageCache()
			{
				@Override
				public Bitmap getBitmap(String url)
				{
					return cache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap)
				{
					cache.put(url, bitmap);
				}
			});
		}
		return sharedImageLoader;
	}
}
