/*
 * Same fields and JSON keys as JsonMember121, each staying null when its key is absent.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

data class JsonMember127(
    @SerializedName("hasMultipleOrgs") val hasMultipleOrgs: Boolean? = null,
    @SerializedName("type") val type: String? = null
)
