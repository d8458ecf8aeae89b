/*
 * Models one calendar record decoded by Gson, binding each property to the JSON key given in its
 * SerializedName annotation.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable var, so callers must null-check values such as surveyID or url
 * before use; equals, hashCode and copy cover all thirteen properties.
 */
data class CalendarsItem(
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
