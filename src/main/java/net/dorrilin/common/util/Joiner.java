package net.dorrilin.common.util;

/**
 * Joins values into one text with a separator, like Guava's Joiner.
 *
 * Joiner.on(", ").skipNulls().join(pieces)
 */
public class Joiner
{
	private final String separator;
	private final boolean skipNulls;

	private Joiner(String separator, boolean skipNulls)
	{
		this.separator = separator;
		this.skipNulls = skipNulls;
	}

	public static Joiner on(String separator)
	{
		return new Joiner(separator, false);
	}

	/** A joiner that leaves null values out. */
	public Joiner skipNulls()
	{
		return new Joiner(separator, true);
	}

	public String join(Iterable<?> values)
	{
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (Object value : values)
		{
			if (value == null && skipNulls)
			{
				continue;
			}
			// first becomes false only after a value is written, so skipped nulls leave no leading
			// or doubled separator. With ", ", [null, a, null, b] gives "a, b".
			if (!first)
			{
				builder.append(separator);
			}
			// Without skipNulls, a null value is written as the text null.
			builder.append(value);
			first = false;
		}
		return builder.toString();
	}
}
