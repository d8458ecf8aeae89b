/*
 * Binds the numeric JSON keys "121", "78" and "127" to properties, each staying null when its key
 * is absent.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

data class DirectoryInfo(
    @SerializedName("121")
    val jsonMember121: JsonMember121? = null,
    @SerializedName("78")
    val jsonMember78: JsonMember78? = null,
    @SerializedName("127")
    val jsonMember127: JsonMember127? = null
)
