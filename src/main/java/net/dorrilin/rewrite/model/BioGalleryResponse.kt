/*
 * Holds one bio and gallery payload as read by Gson, with each property bound to its JSON key
 * through @SerializedName.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON stays null, and
 * because all parameters have defaults Kotlin also emits a no-argument constructor. Image widths
 * and heights are strings, so callers must parse them before using them as numbers. The three
 * Boolean flags are nullable too, which makes null a third state beside true and false. Only html
 * is a val; the rest can be reassigned after parsing.
 */
data class BioGalleryResponse(
    @SerializedName("messageFromSuperintendent") var messageFromSuperintendent: String? = null,
    @SerializedName("personalDetailTitle") var personalDetailTitle: String? = null,
    @SerializedName("twitterURL") var twitterURL: String? = null,
    @SerializedName("profileImage") var profileImage: String? = null,
    @SerializedName("profileImageWidth") var profileImageWidth: String? = null,
    @SerializedName("profileImageHeight") var profileImageHeight: String? = null,
    @SerializedName("galleryMedia") var galleryMedia: ArrayList<GalleryMediaItem>? = null,
    @SerializedName("facebookURL") var facebookURL: String? = null,
    @SerializedName("personalDetailName") var personalDetailName: String? = null,
    @SerializedName("youtubeURL") var youtubeURL: String? = null,
    @SerializedName("highlightMedia") var highlightMedia: ArrayList<HighlightMediaItem>? = null,
    @SerializedName("coverImage") var coverImage: String? = null,
    @SerializedName("coverImageWidth") var coverImageWidth: String? = null,
    @SerializedName("coverImageHeight") var coverImageHeight: String? = null,
    @SerializedName("plainText") var plainText: String? = null,
    @SerializedName("instagramURL") var instagramURL: String? = null,
    @SerializedName("rssURL") var rssURL: String? = null,
    @SerializedName("html") val html: String? = null,
    @SerializedName("isBioEnabled") var isBioEnabled: Boolean? = null,
    @SerializedName("isUpdatesEnabled") var isUpdatesEnabled: Boolean? = null,
    @SerializedName("isGalleryEnabled") var isGalleryEnabled: Boolean? = null
)
