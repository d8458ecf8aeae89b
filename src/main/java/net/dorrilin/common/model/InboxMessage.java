package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A message of the inbox. Anonymous messages (to followers of an organization) stay after logout;
 * deleted marks a message the user deleted on this device. The body (content, plain text, audio,
 * attachments) is fetched on its own and may be missing until then.
 */
@DatabaseTable(tableName = "InboxMessage")
public class InboxMessage
{
	@DatabaseField(id = true, columnName = "_id")
	protected Integer id;
	@DatabaseField(columnName = "subject")
	protected String subject;
	@DatabaseField(columnName = "date", dataType = DataType.DATE_TIME, index = true)
	protected DateTime date;
	@DatabaseField(columnName = "read")
	protected boolean read;
	@DatabaseField(columnName = "anonymous", index = true)
	protected boolean anonymous;
	@DatabaseField(columnName = "deleted", index = true)
	protected boolean deleted;
	@DatabaseField(columnName = "regardingInitials")
	protected String regardingInitials;
	@DatabaseField(columnName = "regardingPictureUrl")
	protected String regardingPictureUrl;
	@DatabaseField(columnName = "orgThumbnailUrl")
	protected String orgThumbnailUrl;
	@DatabaseField(columnName = "content")
	protected String content;
	@DatabaseField(columnName = "plainText")
	protected String plainText;
	@DatabaseField(columnName = "audioLength")
	protected double audioLength;
	@DatabaseField(columnName = "attachments")
	protected String attachments;

	InboxMessage()
	{
	}

	/**
	 * A message of the inbox list: messageID, subject, date, read, anonymous, regardingInitials,
	 * regardingPictureUrl, orgThumbnailUrl, and the body keys when present (message, plaintext,
	 * audioLength, attachments).
	 */
	public InboxMessage(JSONObject json)
	{
		// A missing messageID gives id 0.
		id = json.optInt("messageID");
		subject = json.optString("subject", null);
		// Null when the date is missing or unreadable.
		date = ServerDates.parse(json.optString("date", null));
		read = json.optBoolean("read", false);
		anonymous = json.optBoolean("anonymous", false);
		regardingInitials = json.optString("regardingInitials", null);
		regardingPictureUrl = json.optString("regardingPictureUrl", null);
		orgThumbnailUrl = json.optString("orgThumbnailUrl", null);
		// The server's keys are "message" and "plaintext". List entries without the body leave
		// content and plainText null until it is fetched.
		content = json.optString("message", null);
		plainText = json.optString("plaintext", null);
		// 0 when the message has no audio.
		audioLength = json.optDouble("audioLength", 0);
		setAttachments(json.optJSONArray("attachments"));
	}

	public boolean getAnonymous()
	{
		return anonymous;
	}

	/**
	 * The attachments as the server described them, kept as JSON text.
	 */
	public void setAttachments(JSONArray attachments)
	{
		// Kept as JSON text because the column is a String. A null array stays null.
		this.attachments = attachments != null ? attachments.toString() : null;
	}

	public void setAudioLength(double audioLength)
	{
		this.audioLength = audioLength;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public DateTime getDate()
	{
		return date;
	}

	public Integer getId()
	{
		return id;
	}

	public String getOrgThumbnailUrl()
	{
		return orgThumbnailUrl;
	}

	public String getPlainText()
	{
		return plainText;
	}

	public void setPlainText(String plainText)
	{
		this.plainText = plainText;
	}

	public boolean getRead()
	{
		return read;
	}

	public void setRead(boolean read)
	{
		this.read = read;
	}

	public String getRegardingInitials()
	{
		return regardingInitials;
	}

	public String getRegardingPictureUrl()
	{
		return regardingPictureUrl;
	}

	public String getSubject()
	{
		return subject;
	}
}
