/*
 * Holds one email address entry parsed by Gson, carrying its type, location, flags, nested
 * permissions and labels.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * A missing enable or isFlagged key stays null rather than false, and labels may contain null
 * elements.
 */
data class EmailAddressesItem(
    @SerializedName("emailAddress")
    val emailAddress: String? = null,
    @SerializedName("addressType")
    val addressType: String? = null,
    @SerializedName("enable")
    val enable: Boolean? = null,
    @SerializedName("permissions")
    val permissions: Permissions? = null,
    @SerializedName("location")
    val location: String? = null,
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("isFlagged")
    val isFlagged: Boolean? = null,
    @SerializedName("labels")
    val labels: List<String?>? = null
)
