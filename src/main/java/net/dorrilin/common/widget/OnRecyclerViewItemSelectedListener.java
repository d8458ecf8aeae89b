package net.dorrilin.common.widget;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when a row of a ListRecyclerView or GridRecyclerView is tapped.
 */
public interface OnRecyclerViewItemSelectedListener
{
	/**
	 * @param parent   the list the row belongs to
	 * @param holder   the tapped row's view holder
	 * @param position the row's adapter position
	 * @param id       the adapter's item id for that position (RecyclerView.NO_ID if it has none)
	 */
	void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id);
}
