package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * @property organizationID The specified organization ID.
 * @property orgName The specified organization name.
 * @property calendarType The type of calendar event.
 * @property calendarID The ID of the calendar event.
 * @property calendarSource The source of the calendar event.
 * @property name The name of the calendar.
 * @property showDocuments Flag to show documents on the response.
 * @property category The category the calendar is under.
 * @property url The URL to the calendar.
 */
data class DefaultWebCalendarCAFETERIA(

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
    var url: String? = null

)
