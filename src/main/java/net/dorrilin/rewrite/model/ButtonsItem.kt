/*
 * Holds one button entry read from JSON by Gson; every field is nullable and defaults to null, so
 * an absent key leaves null instead of failing.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills imageUrl, typed Any?, with whatever JSON arrives, such as a String, Double or map; id
 * and originalImageID are fixed once built.
 */
data class ButtonsItem(
    @SerializedName("imageID")
    var imageID: String? = null,
    @SerializedName("imageUrl")
    var imageUrl: Any? = null,
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("badgeCount")
    var badgeCount: Int? = null,
    @SerializedName("title")
    var title: String? = null,
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("url")
    var url: String? = null,
    @SerializedName("originalImageID")
    val originalImageID: String? = null,
    @SerializedName("mashID")
    var mashID: Int? = null,
    @SerializedName("extraID")
    var extraID: Int? = null,
    @SerializedName("accountID")
    var accountID: Int? = null,
    @SerializedName("externalAppBean")
    var externalAppBean: ExternalAppBean? = null
)
