package net.dorrilin.common;

import android.database.Cursor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import net.dorrilin.common.model.CafeteriaMenu;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.MediaSource;

/**
 * Static access to the app's database (Data). Errors are logged and turned into a null or empty
 * result, so callers never handle SQLException themselves.
 */
public class DatabaseUtil
{
	/**
	 * A piece of database work run by executeBlock or executeTransactionBlock.
	 */
	public interface DatabaseBlock<T>
	{
		T databaseTransaction(Data data) throws SQLException;
	}

	/**
	 * Runs the block in a transaction, like executeTransactionBlock (ActiveNotification relies on
	 * its query and deletes seeing the same rows). Returns null when the block throws.
	 */
	public static <T> T executeBlock(DatabaseBlock<T> block)
	{
		return executeTransactionBlock(block);
	}

	/**
	 * Runs the block inside one SQL transaction: if it throws, nothing it wrote stays, and null is
	 * returned. A block run inside another block's transaction joins it as a save point.
	 */
	public static <T> T executeTransactionBlock(final DatabaseBlock<T> block)
	{
		final Data data = Data.getInstance();
		try
		{
			// callInTransaction commits when call returns and rolls back when it throws.
			return TransactionManager.callInTransaction(data.getConnectionSource(), new Callable<T>()
			{
				@Override
				public T call() throws Exception
				{
					// A block that returns null looks to the caller the same as one that failed.
					return block.databaseTransaction(data);
				}
			});
		}
		catch (SQLException e)
		{
			PLLog.error("Database transaction failed and was rolled back", e);
			return null;
		}
	}

	/**
	 * The row of the given entity with that id, or null when there is none.
	 */
	public static <T> T queryForId(Class<T> clazz, Integer id)
	{
		// A null id gives null without touching the database.
		if (id == null)
		{
			return null;
		}
		try
		{
			return Data.getInstance().getOrCreateDao(clazz).queryForId(id);
		}
		catch (SQLException e)
		{
			PLLog.error("Unable to query " + clazz.getSimpleName() + " " + id, e);
			return null;
		}
	}

	/**
	 * The rows of the given entity whose _id is in ids: empty for no ids, null on error.
	 */
	public static <T> List<T> queryByIntegerIDs(Class<T> clazz, Collection<Integer> ids)
	{
		if (ids == null || ids.isEmpty())
		{
			// No IN clause is built over zero values; null and empty ids both give a new empty
			// list.
			return new ArrayList<T>();
		}
		try
		{
			return Data.getInstance().getOrCreateDao(clazz).queryBuilder().where().in("_id", ids).query();
		}
		catch (SQLException e)
		{
			PLLog.error("Unable to query " + clazz.getSimpleName() + " by ids", e);
			// Null on error here, unlike the per-organization queries below, which return empty
			// lists.
			return null;
		}
	}

	/**
	 * Every row of the given entity, or null on error.
	 */
	public static <T> List<T> queryForAll(Class<T> clazz)
	{
		try
		{
			return Data.getInstance().getOrCreateDao(clazz).queryForAll();
		}
		catch (SQLException e)
		{
			PLLog.error("Unable to query all of " + clazz.getSimpleName(), e);
			return null;
		}
	}

	/**
	 * Runs a raw SELECT and returns its cursor, which the caller closes; null on error.
	 */
	public static Cursor executeSelectQuery(String sql)
	{
		// Android's SQLite calls throw SQLiteException, a RuntimeException rather than
		// java.sql.SQLException, so that is what the raw-SQL methods catch.
		try
		{
			return Data.getInstance().getReadableDatabase().rawQuery(sql, null);
		}
		catch (RuntimeException e)
		{
			PLLog.error("Unable to run query: " + sql, e);
			return null;
		}
	}

	/**
	 * Runs a raw SQL statement that returns no rows (a DELETE, an UPDATE, ...).
	 */
	public static void executeRawQuery(String sql)
	{
		try
		{
			Data.getInstance().getWritableDatabase().execSQL(sql);
		}
		catch (RuntimeException e)
		{
			PLLog.error("Unable to run statement: " + sql, e);
		}
	}

	/**
	 * Deletes every row of the given entity's table and returns how many rows were deleted.
	 */
	public static <T> int deleteAll(Class<T> clazz)
	{
		try
		{
			// A delete builder with no where clause removes every row. A 0 on error looks the same
			// as an empty table.
			return Data.getInstance().getDao(clazz).deleteBuilder().delete();
		}
		catch (SQLException e)
		{
			PLLog.error("Unable to delete all of " + clazz.getSimpleName(), e);
			return 0;
		}
	}

	/**
	 * Deletes the rows of a table that match a raw WHERE clause.
	 */
	public static void deleteWhere(String table, String whereClause)
	{
		try
		{
			// The clause is used as written, with no bound arguments; a null clause deletes every
			// row.
			Data.getInstance().getWritableDatabase().delete(table, whereClause, null);
		}
		catch (RuntimeException e)
		{
			PLLog.error("Unable to delete from " + table + " where " + whereClause, e);
		}
	}

	/**
	 * Writes the changed fields of an entity back to its row; returns the number of rows updated.
	 */
	@SuppressWarnings("unchecked")
	public static int update(Object entity)
	{
		try
		{
			Dao<Object, ?> dao = (Dao<Object, ?>) Data.getInstance().getDao(entity.getClass());
			// The row is found by the entity's id; 0 when no row has that id or on error.
			return dao.update(entity);
		}
		catch (SQLException e)
		{
			PLLog.error("Unable to update " + entity, e);
			return 0;
		}
	}

	/**
	 * Empties every table of the database.
	 */
	public static void clearDatabase()
	{
		try
		{
			Data.getInstance().clearAllTables();
		}
		catch (SQLException e)
		{
			PLLog.error("Unable to clear the database", e);
		}
	}

	/**
	 * The number of stored organizations; 0 on error.
	 */
	public static long getOrgCount()
	{
		try
		{
			// 0 on error looks the same as having no organizations stored.
			return Data.getInstance().getOrganizations().countOf();
		}
		catch (SQLException e)
		{
			PLLog.error("Unable to count organizations", e);
			return 0;
		}
	}

	/**
	 * The inbox messages not deleted on this device, newest first; empty on error.
	 */
	public static List<InboxMessage> getInboxMessages()
	{
		try
		{
			return Data.getInstance().getInboxMessages().queryBuilder()
					.orderBy("date", false)
					.where().eq("deleted", false)
					.query();
		}
		catch (SQLException e)
		{
			PLLog.error("Unable to query inbox messages", e);
			return new ArrayList<InboxMessage>();
		}
	}

	/**
	 * Marks the messages deleted on this device: they leave the inbox at once, and the stream
	 * leaves them out even while the server still returns them.
	 */
	public static void deleteInboxMessages(Collection<Integer> ids)
	{
		if (ids == null || ids.isEmpty())
		{
			return;
		}
		try
		{
			UpdateBuilder<InboxMessage, Integer> update = Data.getInstance().getInboxMessages().updateBuilder();
			// Only the flag changes; the rows stay in the table.
			update.updateColumnValue("deleted", true);
			update.where().in("_id", ids);
			update.update();
		}
		catch (SQLException e)
		{
			PLLog.error("Unable to delete inbox messages", e);
		}
	}

	/**
	 * Runs a prepared query of calendar events; null when there is no query or on error.
	 */
	public static List<CalendarEvent> getCalendarEvents(PreparedQuery<CalendarEvent> query)
	{
		if (query == null)
		{
			return null;
		}
		try
		{
			return Data.getInstance().getEvents().query(query);
		}
		catch (SQLException e)
		{
			PLLog.error("Unable to query calendar events", e);
			return null;
		}
	}

	/**
	 * The feeds of one mash (1 news, 2 sports, 3 superintendent) of the given organizations.
	 */
	public static List<Feed> getFeedsInMash(int mashID, Collection<Integer> orgIDs)
	{
		// No organizations gives an empty list without a query. The same holds for the calendar,
		// media and cafeteria lookups below.
		if (orgIDs == null || orgIDs.isEmpty())
		{
			return new ArrayList<Feed>();
		}
		try
		{
			return Data.getInstance().getFeeds().queryBuilder().orderBy("name", true).where()
					.eq("mashID", mashID).and()
					.in("organizationID", orgIDs)
					.query();
		}
		catch (SQLException e)
		{
			PLLog.error("Unable to query feeds", e);
			return new ArrayList<Feed>();
		}
	}

	/**
	 * The calendars of the given organizations, native ones only when nativeOnly, in the
	 * cafeteria category or the default one.
	 */
	public static List<Cal> getCalendars(boolean nativeOnly, Collection<Integer> orgIDs, boolean cafeteria)
	{
		if (orgIDs == null || orgIDs.isEmpty())
		{
			return new ArrayList<Cal>();
		}
		try
		{
			Where<Cal, Integer> where = Data.getInstance().getCalendars().queryBuilder().orderBy("name", true).where();
			where.in("organizationID", orgIDs).and().eq("category", cafeteria ? "CAFETERIA" : "DEFAULT");
			if (nativeOnly)
			{
				where.and().eq("type", "NATIVE");
			}
			return where.query();
		}
		catch (SQLException e)
		{
			PLLog.error("Unable to query calendars", e);
			return new ArrayList<Cal>();
		}
	}

	/**
	 * The media sources of the given organizations.
	 */
	public static List<MediaSource> getMediaSources(Collection<Integer> orgIDs)
	{
		if (orgIDs == null || orgIDs.isEmpty())
		{
			return new ArrayList<MediaSource>();
		}
		try
		{
			return Data.getInstance().getMediaSources().queryBuilder().orderBy("name", true).where()
					.in("organizationID", orgIDs)
					.query();
		}
		catch (SQLException e)
		{
			PLLog.error("Unable to query media sources", e);
			return new ArrayList<MediaSource>();
		}
	}

	/**
	 * The cafeteria menus of the given organizations.
	 */
	public static List<CafeteriaMenu> getCafeteriaMenus(Collection<Integer> orgIDs)
	{
		if (orgIDs == null || orgIDs.isEmpty())
		{
			return new ArrayList<CafeteriaMenu>();
		}
		try
		{
			return Data.getInstance().getCafeteriaMenus().queryBuilder().orderBy("name", true).where()
					.in("organizationID", orgIDs)
					.query();
		}
		catch (SQLException e)
		{
			PLLog.error("Unable to query cafeteria menus", e);
			return new ArrayList<CafeteriaMenu>();
		}
	}
}
