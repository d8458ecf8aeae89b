/*
 * Maps JSON keys that contain capitals and spaces onto Kotlin properties by naming each key
 * explicitly.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * Addresses and phone numbers are untyped lists, so Gson fills them with its generic maps, lists
 * and numbers.
 */
data class DeliveryAddresses(
    @SerializedName("Addresses")
    val addresses: List<Any?>? = null,
    @SerializedName("Email addresses")
    val emailAddresses: List<EmailAddressesItem?>? = null,
    @SerializedName("Phone numbers")
    val phoneNumbers: List<Any?>? = null
)
