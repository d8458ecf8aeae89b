package net.dorrilin.common.util;

/**
 * A row of a sectioned list: either a section header holding its title, or an item holding the
 * object it shows.
 */
public class HeaderItemRow<T> extends RecyclerViewRow<HeaderItemRow.RowType>
{
	public enum RowType
	{
		HEADER,
		ITEM
	}

	protected HeaderItemRow(RowType type, Object data)
	{
		super(type, data);
	}

	public static <T> HeaderItemRow<T> headerRow(String header)
	{
		return new HeaderItemRow<>(RowType.HEADER, header);
	}

	public static <T> HeaderItemRow<T> itemRow(T item)
	{
		return new HeaderItemRow<>(RowType.ITEM, item);
	}

	/**
	 * Turns a view type reported by PLRecyclerViewAdapter (the row type's ordinal) back into the
	 * row type.
	 */
	public static RowType rowTypeFromOrdinal(int ordinal)
	{
		// An ordinal outside 0 (HEADER) and 1 (ITEM) throws ArrayIndexOutOfBoundsException.
		// Reordering the enum changes this mapping.
		return RowType.values()[ordinal];
	}

	public boolean isHeader()
	{
		return type == RowType.HEADER;
	}

	public boolean isItem()
	{
		return type == RowType.ITEM;
	}

	/**
	 * The header's title; null for an item row.
	 */
	public String getHeader()
	{
		// The cast relies on headerRow storing a String with the HEADER type.
		return isHeader() ? (String) data : null;
	}

	/**
	 * The item; null for a header row.
	 */
	@SuppressWarnings("unchecked")
	public T getItem()
	{
		return isItem() ? (T) data : null;
	}
}
