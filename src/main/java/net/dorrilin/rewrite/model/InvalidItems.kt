/*
 * Gson model for a JSON object with five optional arrays; any missing key leaves its list null.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * The elements are typed Any, so Gson builds generic maps and primitives for them.
 */
data class InvalidItems(
    @SerializedName("alerts") val alerts: List<Any>? = null,
    @SerializedName("calendarEvents") val calendarEvents: List<Any>? = null,
    @SerializedName("messages") val messages: List<Any>? = null,
    @SerializedName("media") val media: List<Any>? = null,
    @SerializedName("feedEntries") val feedEntries: List<Any>? = null
)
