/*
 * Holds one feed record that Gson fills from JSON by matching each @SerializedName key to its
 * property; every field is nullable and defaults to null, so absent keys stay null.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * As a data class, equals, hashCode and copy cover all eight properties.
 */
data class DefaultTwitterFeed(

    @SerializedName("organizationID")
    var organizationID: Int? = null,

    @SerializedName("orgName")
    var orgName: String? = null,

    @SerializedName("feedID")
    var feedID: Int? = null,

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("mashID")
    var mashID: Int? = null,

    @SerializedName("mashName")
    var mashName: String? = null,

    @SerializedName("type")
    var type: String? = null,

    @SerializedName("url")
    var url: String? = null

)
