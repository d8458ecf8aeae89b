package net.dorrilin.common;

import net.dorrilin.common.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A student's class, from a stream academic alert (the alert's detail JSON in the "class" extra,
 * with "fromAlert" and the student's "accountID"): the class, the student (named by the stored
 * account when the detail does not name them) and grade, the alert's description when opened from
 * an alert, and the teacher's e-mail.
 */
public class AccountClass extends AccountDetailActivity
{
	@Override
	protected String getDetailExtra()
	{
		return "class";
	}

	@Override
	protected void addRows(JSONObject detail)
	{
		if (!PLUtil.validateString(getIntent().getStringExtra("title")) && PLUtil.validateString(detail.optString("courseName")))
		{
			setTitle(detail.optString("courseName"));
		}
		addRow(R.string.account_detail_class, detail, "courseName");
		// The name in the detail comes first. Without one, the stored account named by "accountID"
		// is used.
		if (PLUtil.validateString(detail.optString("studentName")))
		{
			addRow(R.string.account_detail_student, detail, "studentName");
		}
		else
		{
			// A missing "accountID" extra gives 0, which adds no row.
			addAccountRow(getIntent().getIntExtra("accountID", 0));
		}
		addRow(R.string.account_detail_grade, detail, "gradeDisplay");
		// The alert's description is shown only when the class was opened from an alert.
		if (getIntent().getBooleanExtra("fromAlert", false))
		{
			addRow(R.string.account_detail_description, detail, "alertDescription");
		}
	}

	/**
	 * The student's name from the stored account, when the detail does not give it.
	 */
	private void addAccountRow(int accountID)
	{
		Account account = accountID != 0 ? DatabaseUtil.queryForId(Account.class, accountID) : null;
		if (account == null)
		{
			return;
		}
		try
		{
			// The name is wrapped in a JSONObject so that addRow's empty check applies to it too.
			addRow(R.string.account_detail_student, new JSONObject().put("name", account.getName()), "name");
		}
		catch (JSONException ignored)
		{
		}
	}
}
