package net.dorrilin.common.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.PLRecyclerViewAdapter;

/**
 * Makes the rows of a RecyclerView report taps to an OnRecyclerViewItemSelectedListener, the way
 * ListView reports item clicks. Each row view gets a click listener while it is attached, so taps
 * on clickable children inside a row (a check box, a button) stay with those children. Rows that a
 * PLRecyclerViewAdapter marks as disabled are not reported.
 */
final class ItemSelectionHelper implements RecyclerView.OnChildAttachStateChangeListener, View.OnClickListener
{
	private final RecyclerView recyclerView;
	private OnRecyclerViewItemSelectedListener listener;

	ItemSelectionHelper(RecyclerView recyclerView)
	{
		this.recyclerView = recyclerView;
		recyclerView.addOnChildAttachStateChangeListener(this);
	}

	void setListener(OnRecyclerViewItemSelectedListener listener)
	{
		this.listener = listener;

		// Rows attached before the listener was set get their click listener now.
		for (int i = 0; i < recyclerView.getChildCount(); i++)
		{
			onChildViewAttachedToWindow(recyclerView.getChildAt(i));
		}
	}

	@Override
	public void onChildViewAttachedToWindow(View view)
	{
		// With no listener yet, rows are left alone; setListener covers them later.
		if (listener != null)
		{
			// Replaces any click listener set on the row view itself, and makes the row clickable.
			view.setOnClickListener(this);
		}
	}

	/**
	 * Detached rows keep the listener; onClick ignores taps once listener is null.
	 */
	@Override
	public void onChildViewDetachedFromWindow(View view)
	{
	}

	@Override
	public void onClick(View view)
	{
		if (listener == null)
		{
			return;
		}

		RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
		RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
		// NO_POSITION while the row is being removed or the adapter changed before the next
		// layout; such taps are dropped.
		int position = holder == null ? RecyclerView.NO_POSITION : holder.getAdapterPosition();
		if (adapter == null || position == RecyclerView.NO_POSITION)
		{
			return;
		}

		if (adapter instanceof PLRecyclerViewAdapter && !((PLRecyclerViewAdapter<?, ?>) adapter).isRowEnabled(position))
		{
			return;
		}

		listener.onItemSelected(recyclerView, holder, position, adapter.getItemId(position));
	}
}
