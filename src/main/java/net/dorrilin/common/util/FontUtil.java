package net.dorrilin.common.util;

import android.graphics.Typeface;

import net.dorrilin.common.PLApplication;

/**
 * The app's fonts from its assets, each loaded once.
 */
public final class FontUtil
{
	private static Typeface actionbarTitleFont;

	private FontUtil()
	{
	}

	/** OpenSans Semibold, the font of the action bar titles. */
	public static synchronized Typeface actionbarTitleFont()
	{
		// The method is synchronized, so two threads never load the font twice. Once loaded, the
		// typeface is kept for good.
		if (actionbarTitleFont == null)
		{
			actionbarTitleFont = Typeface.createFromAsset(PLApplication.getContext().getAssets(), "fonts/OpenSans-Semibold.ttf");
		}
		return actionbarTitleFont;
	}
}
