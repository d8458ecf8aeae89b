/*
 * Maps one JSON object describing a calendar (its organization, type, ID, source, name, category
 * and url) onto a data class that Gson fills by the SerializedName keys.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * showDocuments is a nullable Boolean, so null means the key was absent, which callers must tell
 * apart from an explicit false.
 */
data class JsonMember734(
    @SerializedName("organizationID") val organizationID: Int? = null,
    @SerializedName("orgName")        val orgName: String? = null,
    @SerializedName("calendarType")   val calendarType: String? = null,
    @SerializedName("calendarID")     val calendarID: Int? = null,
    @SerializedName("calendarSource") val calendarSource: String? = null,
    @SerializedName("name")           val name: String? = null,
    @SerializedName("showDocuments")  val showDocuments: Boolean? = null,
    @SerializedName("category")       val category: String? = null,
    @SerializedName("url")            val url: String? = null
)
