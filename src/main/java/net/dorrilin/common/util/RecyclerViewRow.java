package net.dorrilin.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a list: a row type, whose ordinal PLRecyclerViewAdapter reports as the view type,
 * and the data the row shows. Rows compare by identity.
 */
public class RecyclerViewRow<E extends Enum<E>>
{
	public E type;
	public Object data;

	public RecyclerViewRow(E type, Object data)
	{
		this.type = type;
		this.data = data;
	}

	public static <E extends Enum<E>> RecyclerViewRow<E> wrap(E type, Object data)
	{
		return new RecyclerViewRow<>(type, data);
	}

	/**
	 * One row of the given type per element, in the list's order.
	 */
	public static <E extends Enum<E>> List<RecyclerViewRow<E>> wrapList(E type, List<?> dataList)
	{
		List<RecyclerViewRow<E>> rows = new ArrayList<>();

		// A null list gives an empty list, never null. Each row holds the element itself, not a
		// copy.
		if (dataList != null)
		{
			for (Object data : dataList)
			{
				rows.add(new RecyclerViewRow<>(type, data));
			}
		}

		return rows;
	}

	public Object get()
	{
		return data;
	}

	/**
	 * The data as text: the data itself when it is a CharSequence, its toString() otherwise, and
	 * null when there is no data.
	 */
	public CharSequence getAsCharSequence()
	{
		if (data == null || data instanceof CharSequence)
		{
			return (CharSequence) data;
		}

		return data.toString();
	}
}
