/*
 * Gson-mapped app record with a single intent and store URL rather than per-platform fields; all
 * properties are mutable and default to null.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

data class ExternalAppBean(
    @field:SerializedName("id")
    var id: Int? = null,
    @field:SerializedName("name")
    var name: String? = null,
    @field:SerializedName("mobileUrl")
    var mobileUrl: String? = null,
    @field:SerializedName("intent")
    var intent: String? = null,
    @field:SerializedName("storeUrl")
    var storeUrl: String? = null
)
