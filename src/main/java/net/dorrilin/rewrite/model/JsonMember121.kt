/*
 * Gson model with an optional multiple-orgs flag and type string, each null when absent.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

data class JsonMember121(
    @SerializedName("hasMultipleOrgs") val hasMultipleOrgs: Boolean? = null,
    @SerializedName("type") val type: String? = null
)
