package net.dorrilin.common;

import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A PLRecyclerViewAdapter whose rows can be narrowed to those whose filter string contains the
 * typed text (PLFilter.matches). A header row is kept only while at least one row of its section
 * is kept. The rows passed to the constructor stay the full list; while a filter is applied the
 * adapter shows a filtered copy, and resetFilter shows the full list again.
 */
public abstract class FilterableRecyclerViewAdapter<Row, VH extends RecyclerView.ViewHolder>
		extends PLRecyclerViewAdapter<Row, VH>
		implements Filterable
{
	private final List<Row> allRows;
	private Filter filter;

	public FilterableRecyclerViewAdapter(List<Row> rows)
	{
		super(rows);
		// This keeps the list the superclass holds as the full set. Filtering only reads it and
		// always shows a new list, so these rows are never changed by a filter.
		allRows = this.rows;
	}

	/**
	 * Whether the row starts a section.
	 */
	public abstract boolean isHeaderRow(Row row);

	/**
	 * What the row is filtered on: the row itself when it is PLFilterable, otherwise null. A
	 * non-header row with nothing to filter on is dropped by any non-empty filter text.
	 */
	protected PLFilter.PLFilterable getFilterable(Row row)
	{
		if (row instanceof PLFilter.PLFilterable)
		{
			return (PLFilter.PLFilterable) row;
		}

		return null;
	}

	@Override
	public Filter getFilter()
	{
		if (filter == null)
		{
			filter = new RowFilter();
		}

		return filter;
	}

	/**
	 * Shows every row again.
	 */
	public void resetFilter()
	{
		rows = allRows;
		notifyDataSetChanged();
	}

	/**
	 * Keeps, in order, the matching rows and the header of each section that has a match.
	 */
	private List<Row> filterRows(CharSequence text)
	{
		List<Row> kept = new ArrayList<>();
		Row pendingHeader = null;

		for (Row row : allRows)
		{
			if (isHeaderRow(row))
			{
				// A later header replaces a header whose section had no match, so an empty section
				// leaves no header behind.
				pendingHeader = row;
			}
			else if (PLFilter.matches(getFilterable(row), text))
			{
				// The header goes in just before the first match of its section, and only once per
				// section.
				if (pendingHeader != null)
				{
					kept.add(pendingHeader);
					pendingHeader = null;
				}

				kept.add(row);
			}
		}

		return kept;
	}

	private class RowFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			// Android's Filter runs this on a worker thread, so allRows is read off the main
			// thread here.
			List<Row> kept = filterRows(constraint);

			FilterResults results = new FilterResults();
			results.values = kept;
			results.count = kept.size();
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// This is always the fresh list from filterRows. Assigning it leaves allRows as it was
			// for resetFilter.
			rows = (List<Row>) results.values;
			notifyDataSetChanged();
		}
	}
}
