package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.LruCache;

import androidx.appcompat.widget.AppCompatImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.PLLog;

/**
 * An ImageView that shows the image at a URL, loaded with Picasso. The default image shows while
 * the image loads and when it cannot be loaded. The loaded image can be cut to an oval of a given
 * aspect ratio, with a border, and kept in a bitmap cache shared between views (see
 * PLBitmapCache). Setting an image resource stops a load that is still running.
 */
public class PLNetworkImageView extends AppCompatImageView
{
	private String requestedUrl;
	private int defaultImageResId;
	private LruCache<String, Bitmap> cache;

	private boolean oval;
	private float ovalAspect = 1f;
	private Point cropOffset = new Point(0, 0);
	private PLBitmapLoader.Gravity cropGravity = PLBitmapLoader.Gravity.CENTER;
	private int borderWidth;
	private int borderColor;

	public PLNetworkImageView(Context context)
	{
		super(context);
	}

	public PLNetworkImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PLNetworkImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the image at the URL; does nothing when that URL is already shown or loading. A null
	 * or empty URL shows the default image.
	 */
	public void setImageUrl(String url)
	{
		// A null url never matches, so it always reaches loadUrl and shows the default image. An
		// equal url returns without reloading, even when its earlier load failed.
		if (url != null && url.equals(requestedUrl))
		{
			return;
		}

		loadUrl(url);
	}

	/**
	 * Like setImageUrl, but loads the URL again even when it is the one already shown.
	 */
	public void overwriteImageUrl(String url)
	{
		loadUrl(url);
	}

	/**
	 * The drawable shown while loading and when there is no image; 0 for none.
	 */
	public void setDefaultImageResId(int defaultImageResId)
	{
		this.defaultImageResId = defaultImageResId;
	}

	/**
	 * A cache of loaded (and shaped) images, read before loading and filled after.
	 */
	public void setCache(LruCache<String, Bitmap> cache)
	{
		this.cache = cache;
	}

	/**
	 * Cuts loaded images to an oval. The image is first cropped to the aspect ratio (width /
	 * height): centred across, and vertically either centred or from the top edge as gravity says.
	 * The crop is then moved by cropOffset pixels of the image, staying inside it.
	 */
	public void setOval(float aspect, Point cropOffset, PLBitmapLoader.Gravity gravity)
	{
		this.oval = true;
		// A ratio of zero or less would break the division in transform, so it falls back to 1, a
		// circle.
		this.ovalAspect = aspect > 0 ? aspect : 1f;
		// Copied, so later changes to the caller's Point do not move the crop of loads already
		// made.
		this.cropOffset = cropOffset != null ? new Point(cropOffset) : new Point(0, 0);
		this.cropGravity = gravity != null ? gravity : PLBitmapLoader.Gravity.CENTER;
	}

	/**
	 * A border of the given width (image pixels) and ARGB colour drawn around loaded images.
	 */
	public void setBorder(int width, int color)
	{
		this.borderWidth = Math.max(0, width);
		this.borderColor = color;
	}

	@Override
	public void setImageResource(int resId)
	{
		// Cancelled before the new resource is set, so a running Picasso request cannot replace it
		// when it finishes.
		cancelLoad();
		super.setImageResource(resId);
	}

	private void cancelLoad()
	{
		// Only runs when a load was started: requestedUrl is null after a cancel or an empty url.
		if (requestedUrl != null)
		{
			Picasso.get().cancelRequest(this);
			requestedUrl = null;
		}
	}

	private void showDefaultImage()
	{
		if (defaultImageResId != 0)
		{
			// super, not this class's override, so showing the default image keeps requestedUrl
			// and does not cancel the request.
			super.setImageResource(defaultImageResId);
		}
		else
		{
			setImageDrawable(null);
		}
	}

	private void loadUrl(final String url)
	{
		// The previous request is cancelled first, so its late result cannot land on the view or
		// fill the cache under its own key.
		cancelLoad();

		if (url == null || url.trim().isEmpty())
		{
			showDefaultImage();
			return;
		}

		// Set before the cache check, so a cache hit also counts as the shown URL for setImageUrl.
		requestedUrl = url;

		// The shape takes the current settings now, so a later setOval or setBorder applies only
		// to the next load.
		final ShapeTransformation shape = (oval || borderWidth > 0) ? new ShapeTransformation() : null;
		// The shape's key holds every setting, so differently shaped copies of one URL get
		// separate cache entries.
		final String cacheKey = shape == null ? url : url + "#" + shape.key();

		Bitmap cached = cache != null ? cache.get(cacheKey) : null;
		// A hit is shown without Picasso, so no placeholder is shown and no callback runs.
		if (cached != null)
		{
			setImageBitmap(cached);
			return;
		}

		RequestCreator request = Picasso.get().load(url);
		if (defaultImageResId != 0)
		{
			request.placeholder(defaultImageResId);
		}
		if (shape != null)
		{
			request.transform(shape);
		}

		request.into(this, new Callback()
		{
			@Override
			public void onSuccess()
			{
				// The view now holds the bitmap after the transform, so the cache gets the shaped
				// image. Drawables that are not bitmaps are not cached.
				Drawable drawable = getDrawable();
				if (cache != null && drawable instanceof BitmapDrawable)
				{
					cache.put(cacheKey, ((BitmapDrawable) drawable).getBitmap());
				}
			}

			@Override
			public void onError(Exception e)
			{
				PLLog.error("Could not load image " + url, e);
				// requestedUrl stays set here, so setImageUrl with the same url will not retry;
				// overwriteImageUrl does.
				showDefaultImage();
			}
		});
	}

	/**
	 * Crops a loaded image to the oval's aspect ratio, cuts it to an oval (when setOval was called)
	 * and draws the border.
	 */
	private class ShapeTransformation implements Transformation
	{
		/**
		 * Settings are copied when the transformation is made. transform, which Picasso runs off
		 * the main thread, and key() then agree even if the view's settings change meanwhile.
		 */
		private final boolean shapeOval = oval;
		/**
		 * An aspect of 0 means no crop, used when only a border was asked for.
		 */
		private final float aspect = oval ? ovalAspect : 0f;
		private final Point offset = new Point(cropOffset);
		private final PLBitmapLoader.Gravity gravity = cropGravity;
		private final int border = borderWidth;
		private final int color = borderColor;

		@Override
		public Bitmap transform(Bitmap source)
		{
			int sourceWidth = source.getWidth();
			int sourceHeight = source.getHeight();

			int width = sourceWidth;
			int height = sourceHeight;
			if (aspect > 0)
			{
				// A 400x300 image at aspect 2 gives 400x200. At aspect 1 the height would be 400 >
				// 300, so it becomes 300x300.
				height = Math.round(sourceWidth / aspect);
				if (height > sourceHeight)
				{
					height = sourceHeight;
					width = Math.round(sourceHeight * aspect);
				}
			}
			// At least 1 px, since createBitmap rejects a zero size; a very wide aspect on a short
			// image can round to 0.
			width = Math.max(1, width);
			height = Math.max(1, height);

			// For 400x300 cropped to 300x300, left is 50 plus offset.x.
			int left = (sourceWidth - width) / 2 + offset.x;
			int top = (gravity == PLBitmapLoader.Gravity.TOPCENTER ? 0 : (sourceHeight - height) / 2) + offset.y;
			// Clamped so the crop stays inside the source. In the example above left ends within
			// 0..100, so an offset past the slack stops at the edge.
			left = Math.max(0, Math.min(left, sourceWidth - width));
			top = Math.max(0, Math.min(top, sourceHeight - height));

			Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			RectF bounds = new RectF(0, 0, width, height);

			BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			Matrix matrix = new Matrix();
			// Moves the crop's top-left corner to the output's origin.
			matrix.setTranslate(-left, -top);
			shader.setLocalMatrix(matrix);

			Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			imagePaint.setShader(shader);
			if (shapeOval)
			{
				canvas.drawOval(bounds, imagePaint);
			}
			else
			{
				canvas.drawRect(bounds, imagePaint);
			}

			if (border > 0)
			{
				Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setStrokeWidth(border);
				borderPaint.setColor(color);

				RectF borderBounds = new RectF(bounds);
				// A stroke is centred on its path, so it is inset by half its width; otherwise
				// half the border would be cut off at the bitmap's edges.
				borderBounds.inset(border / 2f, border / 2f);
				if (shapeOval)
				{
					canvas.drawOval(borderBounds, borderPaint);
				}
				else
				{
					canvas.drawRect(borderBounds, borderPaint);
				}
			}

			// Picasso expects a transformation that returns a new bitmap to recycle its input;
			// output is always new here.
			if (output != source)
			{
				source.recycle();
			}

			return output;
		}

		@Override
		public String key()
		{
			// Picasso puts this key into its own memory-cache key, so each field that changes the
			// output must appear in it.
			return "shape(" + shapeOval + "," + aspect + "," + offset.x + "," + offset.y + "," + gravity
					+ "," + border + "," + color + ")";
		}
	}
}
