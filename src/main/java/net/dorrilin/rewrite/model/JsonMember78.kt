/*
 * Maps a small JSON object holding a hasMultipleOrgs flag and a type string.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

data class JsonMember78(
    @SerializedName("hasMultipleOrgs") val hasMultipleOrgs: Boolean? = null,
    @SerializedName("type")            val type: String? = null
)
