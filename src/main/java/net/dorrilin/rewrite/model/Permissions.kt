/*
 * Gson-mapped set of three optional boolean flags; a key missing from the JSON stays null.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

data class Permissions(
    @SerializedName("schedule") val schedule: Boolean? = null,
    @SerializedName("enable") val enable: Boolean? = null,
    @SerializedName("remove") val remove: Boolean? = null
)
