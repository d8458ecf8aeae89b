package net.dorrilin.widget;

import com.NY19000966.schoolwires.mobile.R;

/**
 * Background colours for news tiles that have no image yet. A tile's index (its article id)
 * always picks the same colour, so a tile keeps its colour across rebinds.
 */
public final class MashEntry
{
	private static final int[] BACKGROUND_COLORS = {
		R.color.mash_entry_background_0,
		R.color.mash_entry_background_1,
		R.color.mash_entry_background_2,
		R.color.mash_entry_background_3,
		R.color.mash_entry_background_4,
		R.color.mash_entry_background_5
	};

	private MashEntry()
	{
	}

	/**
	 * The colour resource id (not the colour value) for the index; a null index counts as 0.
	 */
	public static int backgroundColorForIndex(Integer index)
	{
		int i = index == null ? 0 : index;
		// abs applies to the remainder, not the index, so negative ids work and Integer.MIN_VALUE
		// cannot overflow. Index 13 gives 1, and -7 gives -1, then 1.
		return BACKGROUND_COLORS[Math.abs(i % BACKGROUND_COLORS.length)];
	}
}
