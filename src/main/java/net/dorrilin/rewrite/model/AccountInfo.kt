/*
 * Holds an account profile read from JSON by Gson, each property mapped to the key in its
 * `SerializedName`, placed on the backing field because Gson reads fields.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable with a null default, so a key missing from the JSON stays null; list
 * entries may be null too, and `sections` and `directoryUrls` keep untyped values.
 */
data class AccountInfo(

	@field:SerializedName("validAddressLocations")
	val validAddressLocations: List<String?>? = null,

	@field:SerializedName("lastName")
	val lastName: String? = null,

	@field:SerializedName("validEmailAddressLocations")
	val validEmailAddressLocations: List<String?>? = null,

	@field:SerializedName("validPhoneNumberLengths")
	val validPhoneNumberLengths: List<Int?>? = null,

	@field:SerializedName("canConfigureAlerts")
	val canConfigureAlerts: Boolean? = null,

	@field:SerializedName("deliveryAddresses")
	val deliveryAddresses: DeliveryAddresses? = null,

	@field:SerializedName("canEditProfilePicture")
	val canEditProfilePicture: Boolean? = null,

	@field:SerializedName("sections")
	val sections: List<Any?>? = null,

	@field:SerializedName("relationships")
	val relationships: Relationships? = null,

	@field:SerializedName("firstName")
	val firstName: String? = null,

	@field:SerializedName("organizations")
	val organizations: List<OrganizationsItem?>? = null,

	@field:SerializedName("directoryUrls")
	val directoryUrls: List<Any?>? = null,

	@field:SerializedName("name")
	val name: String? = null,

	@field:SerializedName("id")
	val id: Int? = null,

	@field:SerializedName("validPhoneNumberLocations")
	val validPhoneNumberLocations: List<String?>? = null
)
