package net.dorrilin.common.util;

/**
 * A one-argument function, for callers that map values (PLUtil.map) or transform them before
 * storing.
 */
public interface Function<A, B>
{
	B apply(A input);
}
