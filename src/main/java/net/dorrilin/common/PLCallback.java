package net.dorrilin.common;

/**
 * Completion callback handed to a background task. The task calls onPostExecute with its result
 * when it finishes. onPostExecute passes the result on to callback(Object...), so a subclass may
 * override either one: onPostExecute for the typed result, or callback for the result as a plain
 * argument list.
 *
 * @param <R> the result type given to onPostExecute
 * @param <X> a second type named by callers' declarations (always Void there); no member uses it
 */
public abstract class PLCallback<R, X>
{
	public void onPostExecute(R result)
	{
		// R is not an array type here, so the result is always wrapped. callback gets one
		// argument, which is null for a null result.
		callback(result);
	}

	/**
	 * Does nothing unless overridden. Reached through onPostExecute with the result as the only
	 * argument.
	 */
	public void callback(Object... args)
	{
	}
}
