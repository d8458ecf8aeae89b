/*
 * Holds one status entry as Gson reads it; every property defaults to null.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

data class StatusItem(
    @SerializedName("orgIDs") val orgIDs: List<Int>? = null,
    @SerializedName("displayOrgName") var displayOrgName: String? = null,
    @SerializedName("name") var name: String? = null,
    @SerializedName("displayOrgThumbnail") var displayOrgThumbnail: Any? = null,
    @SerializedName("displayOrgID") var displayOrgID: Int? = null,
    @SerializedName("description") var description: String? = null,
    @SerializedName("directoryID") var directoryID: Int? = null,
    @SerializedName("time") var time: String? = null
)
