package net.dorrilin.common;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads the image at a URL in the background, scaled and centre-cropped to the requested size,
 * through Picasso. Set up with the with/into methods, then started with load, all on the main
 * thread:
 *
 * PLBitmapLoader.getLoader(url, width, height).intoImageView(view).withCache(cache)
 * 		.withActivity(activity).load(callback);
 *
 * A bitmap already in the cache is used at once. A newer loader for the same ImageView cancels the
 * older one, so a recycled view never gets a stale image. With an activity, the load is one of its
 * tasks and is cancelled when the activity is destroyed.
 */
public class PLBitmapLoader
{
	/** Where a crop keeps the image: centred, or against the top edge and centred across. */
	public enum Gravity
	{
		CENTER,
		TOPCENTER
	}

	/** The loader currently filling each image view; only touched on the main thread. */
	private static final Map<ImageView, PLBitmapLoader> loadersByView = new WeakHashMap<>();

	private final String url;
	private final int width;
	private final int height;

	/**
	 * The reference is weak so a pending load does not keep a discarded view alive.
	 */
	private WeakReference<ImageView> imageView;
	private LruCache<String, Bitmap> cache;
	private PLActivity activity;
	private PLUtil.BitmapLoadedCallback callback;
	private LoadTask task;

	private PLBitmapLoader(String url, int width, int height)
	{
		this.url = url;
		this.width = width;
		this.height = height;
	}

	/**
	 * A loader for the URL. A width or height of 0 keeps that side as the image has it; when both
	 * are given the image is scaled and centre-cropped to exactly that size.
	 */
	public static PLBitmapLoader getLoader(String url, int width, int height)
	{
		return new PLBitmapLoader(url, width, height);
	}

	/**
	 * The view that gets the bitmap once it is loaded.
	 */
	public PLBitmapLoader intoImageView(ImageView view)
	{
		imageView = view == null ? null : new WeakReference<>(view);
		return this;
	}

	/**
	 * A cache, keyed by URL, that is read before loading and stores what was loaded.
	 */
	public PLBitmapLoader withCache(LruCache<String, Bitmap> cache)
	{
		this.cache = cache;
		return this;
	}

	/**
	 * The activity the load belongs to; destroying it cancels the load.
	 */
	public PLBitmapLoader withActivity(PLActivity activity)
	{
		this.activity = activity;
		return this;
	}

	/**
	 * Starts loading. The callback (may be null) is called on the main thread once the load ends,
	 * with the bitmap, or with null when the image could not be loaded; it is not called after
	 * cancel.
	 */
	public PLBitmapLoader load(PLUtil.BitmapLoadedCallback callback)
	{
		this.callback = callback;

		ImageView view = getImageView();
		if (view != null)
		{
			// Replacing the entry makes the older loader lose the view. Its cancelled task then
			// delivers nothing.
			PLBitmapLoader previous = loadersByView.put(view, this);
			if (previous != null && previous != this)
			{
				previous.cancelTask();
			}
		}

		// On a cache hit, or with no URL, delivery happens before load returns. With no URL the
		// callback gets null and the view is left as it is.
		Bitmap cached = (cache != null && url != null) ? cache.get(url) : null;
		if (cached != null || url == null || url.trim().isEmpty())
		{
			deliver(cached);
			return this;
		}

		task = new LoadTask();
		if (activity != null)
		{
			// Registering the task lets the activity's onDestroy cancel it.
			activity.addTask(task);
		}
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return this;
	}

	/**
	 * Stops the load; neither the view nor the callback hears from this loader afterwards.
	 */
	public void cancel()
	{
		cancelTask();

		ImageView view = getImageView();
		if (view != null && loadersByView.get(view) == this)
		{
			loadersByView.remove(view);
		}

		callback = null;
	}

	private void cancelTask()
	{
		if (task != null)
		{
			task.cancel(true);
			if (activity != null)
			{
				activity.removeTask(task);
			}
			task = null;
		}
	}

	private ImageView getImageView()
	{
		return imageView == null ? null : imageView.get();
	}

	private void deliver(Bitmap bitmap)
	{
		ImageView view = getImageView();
		// Only the view's current loader sets its image, and only once.
		if (view != null && loadersByView.get(view) == this)
		{
			loadersByView.remove(view);
			// A failed load keeps whatever the view already shows.
			if (bitmap != null)
			{
				view.setImageBitmap(bitmap);
			}
		}

		if (callback != null)
		{
			callback.bitmapLoaded(url, bitmap);
		}
	}

	/**
	 * Fetches the image at url on the calling thread, cropped to width x height when both are
	 * given, or scaled to the one given; null when it can't be loaded.
	 */
	static Bitmap fetch(String url, int width, int height)
	{
		RequestCreator request = Picasso.get().load(url);

		// Both sides crop to exactly that size. A single side, such as 200×0, lets Picasso keep
		// the image's aspect ratio.
		if (width > 0 && height > 0)
		{
			request.resize(width, height).centerCrop();
		}
		else if (width > 0 || height > 0)
		{
			request.resize(width, height);
		}

		try
		{
			// Picasso's get() blocks, and Picasso refuses to run it on the main thread, so fetch
			// runs on the task's thread.
			return request.get();
		}
		catch (IOException e)
		{
			PLLog.error("Could not load image " + url, e);
			return null;
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap>
	{
		@Override
		protected Bitmap doInBackground(Void... params)
		{
			return fetch(url, width, height);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			// A task this loader no longer holds, for example after load was called again, is
			// ignored.
			if (task != this)
			{
				return;
			}

			task = null;
			if (activity != null)
			{
				activity.removeTask(this);
			}

			if (bitmap != null && cache != null)
			{
				// The cache key is the URL alone, whatever width and height were asked for.
				cache.put(url, bitmap);
			}

			deliver(bitmap);
		}
	}
}
