/*
 * Describes one labeled entry read by Gson, in which every property, including the nested
 * externalApp object, is nullable and defaults to null.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

data class DirectoryInfoItem(
    @SerializedName("label")
    val label: String? = null,
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("value")
    val value: String? = null,
    @SerializedName("externalApp")
    val externalApp: ExternalApp? = null,
    @SerializedName("id")
    val id: Int? = null
)
