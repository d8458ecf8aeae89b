package net.dorrilin.common.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ComparisonChain;

import org.joda.time.DateTime;

@DatabaseTable(tableName = "ActiveNotification")
public class ActiveNotification implements Comparable<ActiveNotification> {

	private static final String TAG = ActiveNotification.class.getSimpleName();

	@Override
	public int compareTo(ActiveNotification other) {
		// Orders by time first, with the body text breaking ties; id and type are ignored, so two
		// entries can compare equal while being different rows.
		return ComparisonChain.start()
			.compare(this.when, other.when)
			.compare(this.alertBody, other.alertBody)
			.result();
	}

	@DatabaseField(columnName="_id", generatedId=true)
	private long id;

	@DatabaseField
	private String accountID;

	@DatabaseField
	private String alertBody;

	/**
	 * Indexed because rows are looked up and deleted by type.
	 */
	@DatabaseField(index=true)
	private String alertType;

	@DatabaseField(dataType=DataType.DATE_TIME)
	private DateTime when;

	/**
	 * Indexed because rows are looked up and deleted by notification id; several rows may share
	 * one id.
	 */
	@DatabaseField(index=true)
	private int notificationID;

	/**
	 * @return the accountID
	 */
	public String getAccountID() {
		return accountID;
	}

	/**
	 * @param accountID the accountID to set
	 */
	public void setAccountID(String accountID) {
		this.accountID = accountID;
	}

	/**
	 * @return the alertBody
	 */
	public String getAlertBody() {
		return alertBody;
	}

	/**
	 * @param alertBody the alertBody to set
	 */
	public void setAlertBody(String alertBody) {
		this.alertBody = alertBody;
	}

	/**
	 * @return the alertType
	 */
	public String getAlertType() {
		return alertType;
	}

	/**
	 * @param alertType the alertType to set
	 */
	public void setAlertType(String alertType) {
		this.alertType = alertType;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the notificationID
	 */
	public int getNotificationID() {
		return notificationID;
	}

	/**
	 * @param notificationID the notificationID to set
	 */
	public void setNotificationID(int notificationID) {
		this.notificationID = notificationID;
	}

	/**
	 * @return the when
	 */
	public DateTime getWhen() {
		return when;
	}

	/**
	 * @param when the when to set
	 */
	public void setWhen(DateTime when) {
		this.when = when;
	}

	public static int deleteAll() {
		int count = DatabaseUtil.deleteAll(ActiveNotification.class);

		PLLog.debug(TAG, String.format(Locale.US, "*** Deleted all (%d) active notifications.", count));

		// The system-notification cancel runs after the row delete, so every notification shown by
		// this app is cleared, including ones with no stored row.
		PLApplication.getNotificationManager().cancelAll();

		return count;
	}

	/**
	 * Must run inside a transaction so the query and the deletes see the same rows. A SQLException
	 * part way leaves the earlier cancels done even if the transaction rolls back.
	 */
	private static int deleteNotifications(List<ActiveNotification> notificationsToDelete, Dao<ActiveNotification, Integer> dao) throws SQLException {
		// The count is the size of the query result, taken before deleting; it is not the number
		// of rows each dao.delete reports.
		int count = notificationsToDelete.size();

		for (ActiveNotification note : notificationsToDelete) {
			PLLog.verbose(TAG, String.format(Locale.US, "Deleting ActiveNotification. Type: %s. ID: %d. Body: %s", note.alertType, note.notificationID, note.alertBody));

			// The cancel uses the same (tag, id) pair the notification was posted with; alertType
			// doubles as the tag, so an entry with the right id but the wrong type would leave the
			// system notification showing.
			PLApplication.getNotificationManager().cancel(note.alertType, note.notificationID);

			dao.delete(note);
		}

		return count;
	}

	/**
	 * Delete all the ActiveNotifications with the notification id provided,
	 * cancelling their system notifications as well.
	 * 
	 * Calls executeBlock() to perform a transaction.
	 */
	public static Integer deleteNotificationsWithID(final int notificationID) {
		return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {

			@Override
			public Integer databaseTransaction(Data data) throws SQLException {
				Dao<ActiveNotification, Integer> dao = data.getActiveNotifications();

				int count = deleteNotifications(dao.queryForEq("notificationID", notificationID), dao);

				PLLog.debug(TAG, String.format(Locale.US, "*** Deleted %d active notifications for id %d.", count, notificationID));

				return count;
			}
		});
	}

	/**
	 * Delete all the ActiveNotifications with the type provided,
	 * cancelling their system notifications as well.
	 * 
	 * Calls executeBlock() to perform a transaction.
	 */
	public static Integer deleteNotificationsWithType(final AlertTrigger.AlertType type) {
		return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
	
			@Override
			public Integer databaseTransaction(Data data) throws SQLException {
				Dao<ActiveNotification, Integer> dao = data.getActiveNotifications();
	
				// alertType is stored as the enum name, so the match depends on names staying
				// unchanged; renaming a constant orphans existing rows.
				int count = deleteNotifications(dao.queryForEq("alertType", type.name()), dao);
	
				PLLog.debug(TAG, String.format(Locale.US, "*** Deleted %d active notifications for type %s.", count, type));
	
				return count;
			}
		});
	}

	/**
	 * Delete all the ActiveNotifications with the types provided,
	 * cancelling their system notifications as well.
	 * 
	 * Calls executeBlock() to perform a transaction.
	 */
	public static Integer deleteNotificationsWithTypes(final EnumSet<AlertTrigger.AlertType> types) {
		return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
	
			@Override
			public Integer databaseTransaction(Data data) throws SQLException {
				Dao<ActiveNotification, Integer> dao = data.getActiveNotifications();
	
				// An empty set yields an empty IN list, which matches no rows, so the count is 0.
				ArrayList<String> names = PLUtil.enumNames(types);
				int count = deleteNotifications(dao.queryBuilder().where().in("alertType", names).query(), dao);
	
				PLLog.debug(TAG, String.format(Locale.US, "*** Deleted %d active notifications. Types: %s", count, PLUtil.join(names)));
	
				return count;
			}
		});
	}

}
