package net.dorrilin.common;

import java.util.Locale;

/**
 * The text test used when a list is filtered by what the user typed: an item matches when its
 * filter string contains the typed text, ignoring case.
 */
public final class PLFilter
{
	/**
	 * Something a list can be filtered on.
	 */
	public interface PLFilterable
	{
		String getFilterString();
	}

	private PLFilter()
	{
	}

	/**
	 * True when the item's filter string contains the text, ignoring case. Empty text matches every
	 * item; a null item or a null filter string matches only empty text.
	 */
	public static boolean matches(PLFilterable item, CharSequence text)
	{
		if (text == null || text.length() == 0)
		{
			return true;
		}

		if (item == null)
		{
			return false;
		}

		String filterString = item.getFilterString();
		if (filterString == null)
		{
			return false;
		}

		Locale locale = Locale.getDefault();
		return filterString.toLowerCase(locale).contains(text.toString().toLowerCase(locale));
	}
}
