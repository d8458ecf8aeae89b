package net.dorrilin.common.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;

/**
 * The app's ORMLite database on Android's SQLite: one table per entity, one DAO getter per entity.
 * The database is a cache of server data, so an upgrade drops and recreates every table.
 */
public class Data extends OrmLiteSqliteOpenHelper
{
	private static final String DATABASE_NAME = "data.db";
	/**
	 * Raising this runs onUpgrade, which drops every cached table.
	 */
	private static final int DATABASE_VERSION = 1;

	/** Every table of the database, in creation order. */
	private static final Class<?>[] TABLES = {
		Organization.class,
		Account.class,
		Feed.class,
		Article.class,
		Link.class,
		MediaSource.class,
		Cal.class,
		CalendarEvent.class,
		CafeteriaMenu.class,
		InboxMessage.class,
		StreamItem.class,
		ActiveNotification.class
	};

	/** The tables that hold the signed-in user's data; clearLoggedInTables empties them on logout. */
	private static final Class<?>[] LOGGED_IN_TABLES = {
		Account.class,
		StreamItem.class,
		ActiveNotification.class
	};

	private static Data instance;
	private static Context instanceContext;

	private Data(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The one helper of the application. A new application context (as each Robolectric test
	 * has) gets a new helper, so a helper is never used past its context.
	 */
	public static synchronized Data getInstance()
	{
		Context context = PLApplication.getContext();
		// The check compares context identity. The old helper is closed before it is replaced, so
		// its database is not left open.
		if (instance == null || instanceContext != context)
		{
			if (instance != null)
			{
				instance.close();
			}
			instance = new Data(context);
			instanceContext = context;
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
	{
		try
		{
			for (Class<?> table : TABLES)
			{
				// "If not exists" lets onCreate run again safely after onUpgrade.
				TableUtils.createTableIfNotExists(connectionSource, table);
			}
		}
		catch (SQLException e)
		{
			PLLog.error("Unable to create the database tables", e);
			// Rethrown, so opening the database fails rather than going on without tables.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	{
		try
		{
			for (Class<?> table : TABLES)
			{
				// With ignoreErrors set to true, a missing table does not stop the other tables
				// from being dropped.
				TableUtils.dropTable(connectionSource, table, true);
			}
		}
		catch (SQLException e)
		{
			PLLog.error("Unable to drop the database tables", e);
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}

	/**
	 * Empties the tables of the signed-in user's data (accounts, the stream cache and active
	 * notifications). Inbox messages are not touched: the logout code deletes the non-anonymous
	 * ones itself.
	 */
	public void clearLoggedInTables() throws SQLException
	{
		for (Class<?> table : LOGGED_IN_TABLES)
		{
			// clearTable deletes rows and keeps the schema.
			TableUtils.clearTable(getConnectionSource(), table);
		}
	}

	/**
	 * Empties every table, as when the district or the language changes.
	 */
	public void clearAllTables() throws SQLException
	{
		for (Class<?> table : TABLES)
		{
			TableUtils.clearTable(getConnectionSource(), table);
		}
	}

	/**
	 * The DAO of any entity whose id is an Integer.
	 */
	public <T> Dao<T, Integer> getOrCreateDao(Class<T> clazz) throws SQLException
	{
		// The Integer id type is the caller's claim, not checked. CalendarEvent and StreamItem
		// have String ids and must use getEvents and getStreamItems.
		return getDao(clazz);
	}

	public Dao<ActiveNotification, Integer> getActiveNotifications() throws SQLException
	{
		return getDao(ActiveNotification.class);
	}

	public Dao<Article, Integer> getArticles() throws SQLException
	{
		return getDao(Article.class);
	}

	public Dao<CafeteriaMenu, Integer> getCafeteriaMenus() throws SQLException
	{
		return getDao(CafeteriaMenu.class);
	}

	public Dao<Cal, Integer> getCalendars() throws SQLException
	{
		return getDao(Cal.class);
	}

	public Dao<CalendarEvent, String> getEvents() throws SQLException
	{
		return getDao(CalendarEvent.class);
	}

	public Dao<Feed, Integer> getFeeds() throws SQLException
	{
		return getDao(Feed.class);
	}

	public Dao<InboxMessage, Integer> getInboxMessages() throws SQLException
	{
		return getDao(InboxMessage.class);
	}

	public Dao<Link, Integer> getLinks() throws SQLException
	{
		return getDao(Link.class);
	}

	public Dao<MediaSource, Integer> getMediaSources() throws SQLException
	{
		return getDao(MediaSource.class);
	}

	public Dao<Organization, Integer> getOrganizations() throws SQLException
	{
		return getDao(Organization.class);
	}

	public Dao<StreamItem, String> getStreamItems() throws SQLException
	{
		return getDao(StreamItem.class);
	}
}
