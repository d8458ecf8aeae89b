/*
 * Holds one organization parsed by Gson from JSON, with read-only properties that stay null when
 * their key is missing.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * Gson sets these val fields by reflection while parsing.
 */
data class OrganizationsItem(
        @field:SerializedName("emailAddress")
        val emailAddress: String? = null,
        @field:SerializedName("phoneNumber")
        val phoneNumber: String? = null,
        @field:SerializedName("name")
        val name: String? = null,
        @field:SerializedName("reachStatus")
        val reachStatus: Int? = null,
        @field:SerializedName("id")
        val id: Int? = null
)
