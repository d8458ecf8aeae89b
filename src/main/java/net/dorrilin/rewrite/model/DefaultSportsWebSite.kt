/*
 * Matches DefaultSportsScoreLink property for property, keys included, so the same JSON parses
 * into either class, yet the generated equals never treats instances of the two types as equal.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * Every default is null, so a missing key never fails the parse.
 */
data class DefaultSportsWebSite(

    @SerializedName("iconID")
    var iconID: String? = null,

    @SerializedName("orgName")
    var orgName: String? = null,

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("customLinkID")
    var customLinkID: Int? = null,

    @SerializedName("iconURL")
    var iconURL: String? = null,

    @SerializedName("type")
    var type: String? = null,

    @SerializedName("orgID")
    var orgID: Int? = null,

    @SerializedName("url")
    var url: String? = null
)
