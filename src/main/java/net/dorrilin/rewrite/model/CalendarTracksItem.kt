/*
 * Holds one calendar track read from JSON by Gson; each field stays null when its key is absent.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

data class CalendarTracksItem(
    @SerializedName("organizationID")
    var organizationID: Int? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("eventCount")
    var eventCount: Int? = null,
    @SerializedName("id")
    var id: Int? = null
)
