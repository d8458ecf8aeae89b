/*
 * Holds one media source parsed by Gson, with JSON keys bound to fields through
 * @field:SerializedName and every value null when its key is absent.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * externalName is typed Any?, so Gson fills it with whatever JSON value arrives, such as a String,
 * or a map for an object.
 */
data class MediaSourcesItem(
        @field:SerializedName("organizationID")
        var organizationID: Int? = null,
        @field:SerializedName("orgName")
        var orgName: String? = null,
        @field:SerializedName("externalName")
        var externalName: Any? = null,
        @field:SerializedName("name")
        var name: String? = null,
        @field:SerializedName("externalID")
        var externalID: String? = null,
        @field:SerializedName("id")
        var id: Int? = null,
        @field:SerializedName("type")
        var type: String? = null
)
