/*
 * Carries one Gson-deserialized external app record: iOS scheme and store links, an Android intent
 * and store link, and a mobile URL.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * Absent JSON keys stay null; only name is var and can change later.
 */
data class ExternalApp(

    @field:SerializedName("iosScheme")
	val iosScheme: String? = null,

    @field:SerializedName("iosStoreUrlPad")
	val iosStoreUrlPad: String? = null,

    @field:SerializedName("name")
	var name: String? = null,

    @field:SerializedName("androidIntent")
	val androidIntent: String? = null,

    @field:SerializedName("mobileUrl")
	val mobileUrl: String? = null,

    @field:SerializedName("iosStoreUrl")
	val iosStoreUrl: String? = null,

    @field:SerializedName("externalAppID")
	val externalAppID: Int? = null,

    @field:SerializedName("androidStoreUrl")
	val androidStoreUrl: String? = null
)
