/*
 * One Gson-mapped feed entry tying a feed's ID, name, type and URL to its organization and mash;
 * every property is a nullable var defaulting to null, so missing keys leave nulls.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

data class FeedsItem(
    @field:SerializedName("organizationID")
    var organizationID: Int? = null,
    @field:SerializedName("orgName")
    var orgName: String? = null,
    @field:SerializedName("feedID")
    var feedID: Int? = null,
    @field:SerializedName("name")
    var name: String? = null,
    @field:SerializedName("mashID")
    var mashID: Int? = null,
    @field:SerializedName("mashName")
    var mashName: String? = null,
    @field:SerializedName("type")
    var type: String? = null,
    @field:SerializedName("url")
    var url: String? = null
)
