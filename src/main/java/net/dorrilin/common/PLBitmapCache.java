package net.dorrilin.common;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Builds in-memory bitmap caches keyed by image URL, for PLBitmapLoader and PLNetworkImageView.
 */
public final class PLBitmapCache
{
	/** Each cache may hold up to this fraction of the app's maximum heap. */
	private static final int HEAP_FRACTION = 8;

	private PLBitmapCache()
	{
	}

	/**
	 * A new cache sized to an eighth of the maximum heap, counting each bitmap by its bytes (in
	 * kilobytes).
	 */
	public static LruCache<String, Bitmap> buildCache()
	{
		// Sizes are counted in kilobytes so they fit in an int. For example, a 256 MB maximum heap
		// is 262144 KB, which gives a 32768 KB cache.
		int maxKilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024);

		return new LruCache<String, Bitmap>(Math.max(1, maxKilobytes / HEAP_FRACTION))
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				// Each bitmap counts as at least 1, so tiny images still use up space in the
				// cache.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}
}
