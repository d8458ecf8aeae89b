package net.dorrilin.common;

import org.json.JSONObject;

/**
 * An assignment of a student's class, from a stream academic alert (the alert's detail JSON in
 * the "assignment" extra): the assignment, student, class, due date, score and the alert's
 * description, and the teacher's e-mail.
 */
public class AccountAssignment extends AccountDetailActivity
{
	@Override
	protected String getDetailExtra()
	{
		return "assignment";
	}

	@Override
	protected void addRows(JSONObject detail)
	{
		// The description becomes the title only when the caller passed no "title" extra.
		if (!PLUtil.validateString(getIntent().getStringExtra("title")) && PLUtil.validateString(detail.optString("description")))
		{
			setTitle(detail.optString("description"));
		}
		// Rows appear in this order, and fields that are missing or empty get no row.
		addRow(R.string.account_detail_assignment, detail, "description");
		addRow(R.string.account_detail_student, detail, "studentName");
		addRow(R.string.account_detail_class, detail, "courseName");
		// A readable due date is shown formatted; otherwise the text is shown as given.
		addDateRow(R.string.account_detail_due, detail, "dueDate");
		addRow(R.string.account_detail_score, detail, "score");
		addRow(R.string.account_detail_grade, detail, "gradeDisplay");
		addRow(R.string.account_detail_description, detail, "alertDescription");
	}
}
