/*
 * Maps the same eight JSON keys as JsonMember3403, with the same types, onto its own data class
 * for Gson.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * Because generated equality also checks the class, an instance never equals a JsonMember3403,
 * even when every field value matches.
 */
data class JsonMember3521(
    @SerializedName("organizationID") val organizationID: Int? = null,
    @SerializedName("orgName")        val orgName: String? = null,
    @SerializedName("feedID")         val feedID: Int? = null,
    @SerializedName("name")           val name: String? = null,
    @SerializedName("mashID")         val mashID: Int? = null,
    @SerializedName("mashName")       val mashName: String? = null,
    @SerializedName("type")           val type: String? = null,
    @SerializedName("url")            val url: String? = null
)
