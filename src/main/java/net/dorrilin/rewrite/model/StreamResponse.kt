/*
 * Top-level stream reply that Gson builds from JSON, tying sources, status entries, items and
 * invalid items together with numeric and time values.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

data class StreamResponse(
    @SerializedName("sources") var sources: Sources? = null,
    @SerializedName("maxAge") var maxAge: Int? = null,
    @SerializedName("limit") var limit: Int? = null,
    @SerializedName("nextMaxTime") var nextMaxTime: String? = null,
    @SerializedName("items") var items: ArrayList<ItemsItem>? = null,
    @SerializedName("status") var status: List<StatusItem>? = null,
    @SerializedName("invalidItems") var invalidItems: InvalidItems? = null
)
