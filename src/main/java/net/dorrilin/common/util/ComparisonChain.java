package net.dorrilin.common.util;

/**
 * Builds a comparison from several values in turn, like Guava's: the first pair that differs
 * decides the result.
 *
 * return ComparisonChain.start().compare(a.when, b.when).compare(a.text, b.text).result();
 */
public class ComparisonChain
{
	private final int result;

	private ComparisonChain(int result)
	{
		this.result = result;
	}

	public static ComparisonChain start()
	{
		return new ComparisonChain(0);
	}

	/** Compares the two values unless an earlier pair already differed. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public ComparisonChain compare(Comparable left, Comparable right)
	{
		// Once a pair has differed, later values are not compared. A null left value throws
		// NullPointerException, since compareTo is called on it.
		return result != 0 ? this : new ComparisonChain(left.compareTo(right));
	}

	public int result()
	{
		return result;
	}
}
