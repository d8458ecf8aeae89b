package net.dorrilin.common;

import android.util.SparseArray;

import java.sql.SQLException;

import net.dorrilin.common.model.Data;

/**
 * Base of the app's bottom-bar shell: a PLActivity that looks stored entities up by id, once
 * each, while the home screen data is being saved.
 */
public class MCAParentActivity extends PLActivity
{
	/**
	 * The stored entity of type cls with the given id, or null when there is none. An entity found
	 * earlier is taken from cache; otherwise it is queried and put in the cache, so each id is
	 * looked up at most once as long as the same cache is passed.
	 */
	public <T> T getOrFetch(Class<T> cls, SparseArray<T> cache, int id, Data data) throws SQLException
	{
		T item = cache.get(id);
		if (item == null)
		{
			item = data.getOrCreateDao(cls).queryForId(id);
			// An id with no entity stores null. That reads back as a miss, so such an id is
			// queried again on each call.
			cache.put(id, item);
		}
		return item;
	}
}
