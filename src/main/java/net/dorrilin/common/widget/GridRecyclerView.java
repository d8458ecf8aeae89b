package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid: a RecyclerView with a GridLayoutManager whose row taps are reported to an
 * OnRecyclerViewItemSelectedListener. The column count comes from android:numColumns in the
 * layout, 2 when it is not given.
 */
public class GridRecyclerView extends RecyclerView
{
	private static final int DEFAULT_COLUMNS = 2;

	private final ItemSelectionHelper itemSelectionHelper;

	public GridRecyclerView(Context context)
	{
		this(context, null);
	}

	public GridRecyclerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public GridRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		int numColumns = DEFAULT_COLUMNS;
		if (attrs != null)
		{
			// The array holds one attribute, so its value is read at index 0.
			TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.numColumns}, defStyle, 0);
			try
			{
				numColumns = a.getInt(0, DEFAULT_COLUMNS);
			}
			finally
			{
				// TypedArrays are pooled and must be recycled, even when reading fails.
				a.recycle();
			}
		}

		// "auto_fit" (-1) and other values below 1 fall back to the default.
		setLayoutManager(new GridLayoutManager(context, numColumns > 0 ? numColumns : DEFAULT_COLUMNS));
		// Rows get their click listeners as they attach, through ItemSelectionHelper.
		itemSelectionHelper = new ItemSelectionHelper(this);
	}

	public void setOnItemSelectedListener(OnRecyclerViewItemSelectedListener listener)
	{
		itemSelectionHelper.setListener(listener);
	}

	/**
	 * The grid's column count; 1 if a layout manager other than a GridLayoutManager was set.
	 */
	public int getNumColumns()
	{
		// setLayoutManager is public, so a caller may have replaced the grid's manager.
		LayoutManager layoutManager = getLayoutManager();
		if (layoutManager instanceof GridLayoutManager)
		{
			return ((GridLayoutManager) layoutManager).getSpanCount();
		}

		return 1;
	}
}
