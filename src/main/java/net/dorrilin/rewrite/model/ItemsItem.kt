/*
 * Holds one decoded JSON record whose keys cover both feed entries (feedEntryID, link, image
 * sizes) and calendar events (calendarEventID, startDateTime, allDay), so one list type can carry
 * either kind. Gson fills each property from the key named in its @SerializedName, and the field
 * target puts that annotation on the backing field Gson reads and writes. Dates and times stay as
 * raw strings, with no parsing done here.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a null default, so Kotlin also emits a no-argument constructor; Gson can use
 * it, leaving absent keys null, and callers must null-check each property. The val image
 * properties are still filled, because Gson writes fields by reflection rather than through
 * setters.
 */
data class ItemsItem(

	@field:SerializedName("dateTime")
	var dateTime: String? = null,

	@field:SerializedName("summary")
	var summary: String? = null,

	@field:SerializedName("orgThumbnailUrl")
	var orgThumbnailUrl: String? = null,

	@field:SerializedName("eID")
	var eID: String? = null,

	@field:SerializedName("imgWidth")
	val imgWidth: Int? = null,

	@field:SerializedName("orgName")
	var orgName: String? = null,

	@field:SerializedName("feedEntryID")
	var feedEntryID: Int? = null,

	@field:SerializedName("author")
	var author: String? = null,

	@field:SerializedName("link")
	var link: String? = null,

	@field:SerializedName("plaintext")
	var plaintext: String? = null,

	@field:SerializedName("imgThumbnailUrl")
	val imgThumbnailUrl: String? = null,

	@field:SerializedName("title")
	var title: String? = null,

	@field:SerializedName("imgUrl")
	val imgUrl: String? = null,

	@field:SerializedName("feedID")
	var feedID: Int? = null,

	@field:SerializedName("feedType")
	var feedType: String? = null,

	@field:SerializedName("imgHeight")
	val imgHeight: Int? = null,

	@field:SerializedName("lastModified")
	var lastModified: String? = null,

	@field:SerializedName("orgShortName")
	var orgShortName: String? = null,

	@field:SerializedName("time")
	var time: String? = null,

	@field:SerializedName("id")
	var id: Int? = null,

	@field:SerializedName("group")
	var group: String? = null,

	@field:SerializedName("calendarEventID")
	var calendarEventID: Int? = null,

	@field:SerializedName("eventInstanceID")
	var eventInstanceID: String? = null,

	@field:SerializedName("description")
	var description: String? = null,

	@field:SerializedName("endDateTime")
	var endDateTime: String? = null,

	@field:SerializedName("allDay")
	var allDay: Boolean? = null,

	@field:SerializedName("calendarName")
	var calendarName: String? = null,

	@field:SerializedName("lastUpdated")
	var lastUpdated: String? = null,

	@field:SerializedName("startDateTime")
	var startDateTime: String? = null,

	@field:SerializedName("calendarID")
	var calendarID: Int? = null,

	@field:SerializedName("location")
	var location: String? = null
)
