/*
 * Holds one news feed entry parsed by Gson, which matches each JSON key to the backing field named
 * in @field:SerializedName.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable var that defaults to null, so a key missing from the JSON stays
 * null. Because all parameters have defaults, Kotlin also emits a no-argument constructor that
 * Gson can call.
 */
data class LatestNewsFeedEntriesItem(
        @field:SerializedName("summary")
        var summary: String? = null,
        @field:SerializedName("dateTime")
        var dateTime: String? = null,
        @field:SerializedName("eID")
        var eID: String? = null,
        @field:SerializedName("imgWidth")
        var imgWidth: Int? = null,
        @field:SerializedName("orgName")
        var orgName: String? = null,
        @field:SerializedName("author")
        var author: String? = null,
        @field:SerializedName("feedEntryID")
        var feedEntryID: Int? = null,
        @field:SerializedName("link")
        var link: String? = null,
        @field:SerializedName("imgThumbnailUrl")
        var imgThumbnailUrl: String? = null,
        @field:SerializedName("title")
        var title: String? = null,
        @field:SerializedName("imgUrl")
        var imgUrl: String? = null,
        @field:SerializedName("feedID")
        var feedID: Int? = null,
        @field:SerializedName("imgHeight")
        var imgHeight: Int? = null,
        @field:SerializedName("lastModified")
        var lastModified: String? = null,
        @field:SerializedName("orgShortName")
        var orgShortName: String? = null
)
