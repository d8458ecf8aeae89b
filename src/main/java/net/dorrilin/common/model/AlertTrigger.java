package net.dorrilin.common.model;

import java.util.EnumSet;

/**
 * Alert triggers: the kinds of notification an account can be sent. ActiveNotification rows keep
 * the kind by its name.
 */
public class AlertTrigger
{
	private AlertTrigger()
	{
	}

	/**
	 * The alert types, named as the server names them.
	 */
	public enum AlertType
	{
		/**
		 * Renaming a constant breaks the match with the server's names and with rows stored by
		 * name.
		 */
		AssignmentGraded,
		Attendance,
		CafeteriaBalance,
		ClassGradeDropped,
		ClassGradeUpdate,
		LowAssignmentScore,
		MissingAssignment,
		NewMessage,
		OrgStatusChange,
		ReachNotification;

		/**
		 * The types the inbox shows: the academic alerts and new messages. Organization status
		 * changes and Reach notifications are shown elsewhere.
		 */
		public static EnumSet<AlertType> inboxAlertTypes()
		{
			// A new set on each call, so callers may change it.
			return EnumSet.of(AssignmentGraded, Attendance, CafeteriaBalance, ClassGradeDropped, ClassGradeUpdate,
					LowAssignmentScore, MissingAssignment, NewMessage);
		}
	}
}
