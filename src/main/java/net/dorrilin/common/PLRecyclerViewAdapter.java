package net.dorrilin.common;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorrilin.common.util.RecyclerViewRow;

/**
 * Adapter over a list of rows. When the rows are RecyclerViewRows the view type is the ordinal of
 * the row's type, so onCreateViewHolder can turn it back into that enum; other rows all have view
 * type 0.
 *
 * Adding rows does not notify the list, the caller does (with notifyItemInserted or
 * notifyDataSetChanged). Removing rows does notify it.
 */
public abstract class PLRecyclerViewAdapter<Row, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
{
	/**
	 * The rows shown, in order. The list passed to the constructor is used as it is, not copied.
	 */
	protected List<Row> rows;

	public PLRecyclerViewAdapter()
	{
		this(null);
	}

	public PLRecyclerViewAdapter(List<Row> rows)
	{
		this.rows = rows != null ? rows : new ArrayList<Row>();
	}

	/**
	 * The row at the position, or null when the position is outside the list.
	 */
	public Row getRow(int position)
	{
		if (position < 0 || position >= rows.size())
		{
			return null;
		}

		return rows.get(position);
	}

	public List<Row> getRows()
	{
		return rows;
	}

	@Override
	public int getItemCount()
	{
		return rows.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		Row row = getRow(position);

		if (row instanceof RecyclerViewRow)
		{
			Enum<?> type = ((RecyclerViewRow<?>) row).type;
			if (type != null)
			{
				return type.ordinal();
			}
		}

		return 0;
	}

	/**
	 * Whether tapping the row selects it. ListRecyclerView and GridRecyclerView do not report taps
	 * on disabled rows.
	 */
	public boolean isRowEnabled(int position)
	{
		return true;
	}

	public void add(Row row)
	{
		rows.add(row);
	}

	protected void add(int index, Row row)
	{
		rows.add(index, row);
	}

	public void addAll(Collection<? extends Row> newRows)
	{
		rows.addAll(newRows);
	}

	public void clear()
	{
		rows.clear();
	}

	/**
	 * Removes the row and notifies the list. Returns false when the row was not in the list.
	 */
	public boolean remove(Row row)
	{
		int index = rows.indexOf(row);
		if (index == -1)
		{
			return false;
		}

		rows.remove(index);
		notifyItemRemoved(index);
		return true;
	}

	/**
	 * Removes every given row that is in the list and notifies the list. Returns true when any row
	 * was removed.
	 */
	public boolean removeAll(Collection<Row> removed)
	{
		boolean changed = rows.removeAll(removed);
		if (changed)
		{
			notifyDataSetChanged();
		}

		return changed;
	}

	/**
	 * Removes the row at the index and notifies the list; an index outside the list is ignored.
	 */
	public void removeRowAtIndex(int index)
	{
		if (index < 0 || index >= rows.size())
		{
			return;
		}

		rows.remove(index);
		notifyItemRemoved(index);
	}
}
