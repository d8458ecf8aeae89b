/*
 * Maps the JSON object's numeric keys "3403" and "3521" to typed properties, each null when
 * absent.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

data class Feeds(

    @field:SerializedName("3403")
	val jsonMember3403: JsonMember3403? = null,

    @field:SerializedName("3521")
	val jsonMember3521: JsonMember3521? = null
)
