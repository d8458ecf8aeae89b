package net.dorrilin.common.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.PLRecyclerViewAdapter;

/**
 * View holder for a list of section headers and items. A divider is drawn below an item row unless
 * the next row is a header; header rows get none.
 */
public abstract class PLHeaderItemRecyclerViewHolder<Row> extends PLRecyclerViewHolder
{
	public PLHeaderItemRecyclerViewHolder(View itemView)
	{
		super(itemView);
	}

	protected abstract boolean rowIsHeader(Row row);

	protected abstract PLRecyclerViewAdapter<Row, ?> getAdapter();

	@Override
	public boolean shouldDecorate()
	{
		PLRecyclerViewAdapter<Row, ?> adapter = getAdapter();
		int position = getAdapterPosition();
		// No divider while the row has no adapter position, such as during its removal.
		if (adapter == null || position == RecyclerView.NO_POSITION)
		{
			return false;
		}

		Row row = adapter.getRow(position);
		if (row == null || rowIsHeader(row))
		{
			return false;
		}

		Row next = getNextItem(adapter);
		// A null next row counts as no header, so the row gets a divider.
		return next == null || !rowIsHeader(next);
	}
}
