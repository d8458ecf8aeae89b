package net.dorrilin.common.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.PLRecyclerViewAdapter;

/**
 * View holder for rows of a PLRecyclerViewAdapter. ListRecyclerView draws a divider below the row
 * while shouldDecorate() is true.
 */
public class PLRecyclerViewHolder extends RecyclerView.ViewHolder
{
	public PLRecyclerViewHolder(View itemView)
	{
		super(itemView);
	}

	/**
	 * Whether ListRecyclerView draws a divider below this row; true unless overridden.
	 */
	public boolean shouldDecorate()
	{
		return true;
	}

	/**
	 * The row after this holder's row in the adapter, or null when this is the last row or the
	 * holder has no position.
	 */
	public <T> T getNextItem(PLRecyclerViewAdapter<T, ?> adapter)
	{
		int position = getAdapterPosition();
		// getAdapterPosition is NO_POSITION while an update touching this row is pending, so no
		// next row is looked up then.
		if (adapter == null || position == RecyclerView.NO_POSITION)
		{
			return null;
		}

		return adapter.getRow(position + 1);
	}
}
