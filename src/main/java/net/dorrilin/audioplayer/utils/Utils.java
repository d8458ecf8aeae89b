package net.dorrilin.audioplayer.utils;

import android.content.Context;

/**
 * Unit conversions for the audio player views.
 */
public final class Utils
{
	private Utils()
	{
	}

	/**
	 * The given number of dp in pixels on this device: 3 dp at density 2.0 is 6 px.
	 */
	public static float dp(Context context, int dp)
	{
		// The result is not rounded: 5 dp at density 1.5 is 7.5 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
