/*
 * Models one calendar record decoded by Gson, with each property bound to the JSON key named in
 * its SerializedName annotation; its properties match CalendarsItem one for one.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * All thirteen properties are nullable with null defaults, so a key missing from the JSON stays
 * null, and Kotlin also emits a no-argument constructor.
 */
data class CalendarsCAFETERIAItem(
    @SerializedName("organizationID")
    var organizationID: Int? = null,
    @SerializedName("orgName")
    var orgName: String? = null,
    @SerializedName("calendarType")
    var calendarType: String? = null,
    @SerializedName("calendarID")
    var calendarID: Int? = null,
    @SerializedName("calendarSource")
    var calendarSource: String? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("showDocuments")
    var showDocuments: Boolean? = null,
    @SerializedName("category")
    var category: String? = null,
    @SerializedName("url")
    var url: String? = null,
    @SerializedName("surveyID")
    var surveyID: Int? = null,
    @SerializedName("surveyUrl")
    var surveyUrl: String? = null,
    @SerializedName("surveyName")
    var surveyName: String? = null,
    @SerializedName("surveyMessageID")
    var surveyMessageID: Int? = null
)
