package net.dorrilin.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;
import net.dorrilin.common.widget.PLNetworkImageView;

/**
 * Adapter of the module screens' lists: section headers (layout module_list_header) and rows of a
 * title, an optional second line and an optional image from a URL or a drawable (layout
 * module_list_row). Each row carries the object it stands for; headers cannot be tapped.
 */
public class SimpleListAdapter extends PLRecyclerViewAdapter<SimpleListAdapter.Row, SimpleListAdapter.Holder>
{
	/**
	 * The view type picks the layout in onCreateViewHolder.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;

	/**
	 * One row of the list: a header with its title, or an item.
	 */
	public static class Row
	{
		public final boolean header;
		public final CharSequence title;
		public final CharSequence subtitle;
		public final String imageUrl;
		public final int imageResource;
		public final Object data;

		private Row(boolean header, CharSequence title, CharSequence subtitle, String imageUrl, int imageResource, Object data)
		{
			this.header = header;
			this.title = title;
			this.subtitle = subtitle;
			this.imageUrl = imageUrl;
			this.imageResource = imageResource;
			this.data = data;
		}

		public static Row header(CharSequence title)
		{
			return new Row(true, title, null, null, 0, null);
		}

		public static Row item(CharSequence title, CharSequence subtitle, Object data)
		{
			return new Row(false, title, subtitle, null, 0, data);
		}

		/**
		 * An item with the image at the URL; defaultImage (0 for none) shows until it loads.
		 */
		public static Row item(CharSequence title, CharSequence subtitle, String imageUrl, int defaultImage, Object data)
		{
			return new Row(false, title, subtitle, imageUrl, defaultImage, data);
		}
	}

	public SimpleListAdapter()
	{
		this(null);
	}

	public SimpleListAdapter(List<Row> rows)
	{
		// A null list starts the adapter empty, so rows never has to be checked for null.
		super(rows != null ? rows : new ArrayList<Row>());
	}

	/**
	 * The object of the row at the position, or null for a header or a position outside the list.
	 */
	public Object getData(int position)
	{
		Row row = getRow(position);
		return row == null ? null : row.data;
	}

	@Override
	public int getItemViewType(int position)
	{
		Row row = getRow(position);
		// A position with no row counts as an item.
		return row != null && row.header ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public boolean isRowEnabled(int position)
	{
		Row row = getRow(position);
		return row != null && !row.header;
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		int layout = viewType == TYPE_HEADER ? R.layout.module_list_header : R.layout.module_list_row;
		return new Holder(inflater.inflate(layout, parent, false), this);
	}

	@Override
	public void onBindViewHolder(Holder holder, int position)
	{
		// Bound positions are inside the list, so row is not null here.
		Row row = getRow(position);
		holder.title.setText(row.title);

		// The field is null when the layout has no such view, so each optional view is checked
		// before use.
		if (holder.subtitle != null)
		{
			holder.subtitle.setText(row.subtitle);
			// GONE, not INVISIBLE, so a row without a second line takes no space for it.
			holder.subtitle.setVisibility(row.subtitle != null && row.subtitle.length() > 0 ? View.VISIBLE : View.GONE);
		}

		if (holder.image != null)
		{
			// Holders are reused, so visibility and image are set on every bind; otherwise a row
			// could show the previous row's image.
			boolean hasImage = PLUtil.validateString(row.imageUrl) || row.imageResource != 0;
			holder.image.setVisibility(hasImage ? View.VISIBLE : View.GONE);
			// Set before setImageUrl so the default image shows while the URL loads; 0 means no
			// default image.
			holder.image.setDefaultImageResId(row.imageResource);

			if (PLUtil.validateString(row.imageUrl))
			{
				holder.image.setImageUrl(row.imageUrl);
			}
			else if (row.imageResource != 0)
			{
				holder.image.setImageResource(row.imageResource);
			}
		}
	}

	/**
	 * Holder of a header (title only) or an item row.
	 */
	public static class Holder extends PLHeaderItemRecyclerViewHolder<Row>
	{
		final TextView title;
		final TextView subtitle;
		final PLNetworkImageView image;
		private final SimpleListAdapter adapter;

		Holder(View itemView, SimpleListAdapter adapter)
		{
			super(itemView);
			this.adapter = adapter;
			// findViewById returns null when the inflated layout lacks the id, which is why
			// onBindViewHolder checks subtitle and image.
			title = itemView.findViewById(android.R.id.text1);
			subtitle = itemView.findViewById(android.R.id.text2);
			image = itemView.findViewById(R.id.module_list_row_image);
		}

		@Override
		protected boolean rowIsHeader(Row row)
		{
			return row.header;
		}

		@Override
		protected PLRecyclerViewAdapter<Row, ?> getAdapter()
		{
			return adapter;
		}
	}
}
