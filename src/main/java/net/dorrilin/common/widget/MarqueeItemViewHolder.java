package net.dorrilin.common.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * The views and state of one Marquee item, kept as the item view's tag (see
 * Marquee.fillViewHolder).
 */
public class MarqueeItemViewHolder
{
	/** Child 0 shows the placeholder, child 1 the loaded content. */
	public ViewSwitcher toggle;
	/**
	 * Shows the image at imageUrl, or backgroundColor while no image is shown.
	 */
	public ImageView background;
	public TextView title;
	public TextView description;
	public RelativeLayout sliderOverlay;
	public View topStoriesGradient;

	/** The image to load into background; null when the item has none. */
	public String imageUrl;

	/** ARGB colour set on background while no image is shown. */
	public int backgroundColor;
}
