package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * One entry of a feed (table FeedEntry): a news story, a post or a video. The natural order is
 * newest first.
 */
@DatabaseTable(tableName = "FeedEntry")
public class Article implements Comparable<Article>
{
	@DatabaseField(id = true, columnName = "_id")
	protected Integer id;
	@DatabaseField(columnName = "feedID", foreign = true, foreignAutoRefresh = true, index = true)
	protected Feed feed;
	@DatabaseField(columnName = "title")
	protected String title;
	@DatabaseField(columnName = "summary")
	protected String summary;
	@DatabaseField(columnName = "link")
	protected String link;
	@DatabaseField(columnName = "author")
	protected String author;
	@DatabaseField(columnName = "imageURL")
	protected String imageURL;
	@DatabaseField(columnName = "thumbnailURL")
	protected String thumbnailURL;
	@DatabaseField(columnName = "postedDate", dataType = DataType.DATE_TIME, index = true)
	protected DateTime posted;
	@DatabaseField(columnName = "modified", dataType = DataType.DATE_TIME)
	protected DateTime modified;

	Article()
	{
	}

	/**
	 * Reads a feed entry: feedEntryID, title, summary, link, author, imgUrl, imgThumbnailUrl,
	 * dateTime (posted) and lastModified. Without a feed, the entry's feedID still fills the
	 * feedID column.
	 */
	public static Article fromJSON(JSONObject entry, Feed feed)
	{
		Article article = new Article();
		// 0 when the entry has no feedEntryID.
		article.id = entry.optInt("feedEntryID");
		// "" when absent, unlike the other text fields, which stay null.
		article.title = entry.optString("title");
		article.summary = entry.optString("summary", null);
		article.link = entry.optString("link", null);
		article.author = entry.optString("author", null);
		article.imageURL = entry.optString("imgUrl", null);
		article.thumbnailURL = entry.optString("imgThumbnailUrl", null);
		article.posted = ServerDates.parse(entry.optString("dateTime", null));
		article.modified = ServerDates.parse(entry.optString("lastModified", null));
		// A feed holding only its id is enough to fill the foreign column; foreignAutoRefresh
		// loads the rest when the row is read.
		if (feed == null && entry.optInt("feedID") > 0)
		{
			feed = new Feed();
			feed.id = entry.optInt("feedID");
		}
		article.feed = feed;
		return article;
	}

	/**
	 * Newest first; entries without a date go last.
	 */
	@Override
	public int compareTo(Article another)
	{
		if (posted == null || another.posted == null)
		{
			// For example, an undated entry against a dated one gives 1, so the undated one sorts
			// after it.
			return posted == null ? (another.posted == null ? 0 : 1) : -1;
		}
		// The operands are reversed so that later dates come first.
		return another.posted.compareTo(posted);
	}

	public String getAuthor()
	{
		return author;
	}

	public Feed getFeed()
	{
		return feed;
	}

	public Integer getId()
	{
		return id;
	}

	public String getImageURL()
	{
		return imageURL;
	}

	public void setImageURL(String imageURL)
	{
		this.imageURL = imageURL;
	}

	public String getLink()
	{
		return link;
	}

	/**
	 * The time of the last change, or the posted time when the server sent none.
	 */
	public DateTime getModified()
	{
		return modified != null ? modified : posted;
	}

	public DateTime getPosted()
	{
		return posted;
	}

	public String getSummary()
	{
		return summary;
	}

	public String getThumbnailURL()
	{
		return thumbnailURL;
	}

	public String getTitle()
	{
		return title;
	}
}
