/*
 * Holds one record decoded by Gson from JSON, covering a named entity's address, contact details,
 * coordinates, status and type labels, plus a list of directory entries. Each JSON key maps to the
 * property of the same name through its annotation. The class has no behaviour of its own, and
 * each value stays null when its key is absent or null.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

data class JsonMember2000001172(

	@field:SerializedName("statusStartTime")
	val statusStartTime: String? = null,

	@field:SerializedName("city")
	val city: String? = null,

	@field:SerializedName("latitude")
	val latitude: String? = null,

	@field:SerializedName("externalID")
	val externalID: String? = null,

	@field:SerializedName("type")
	val type: String? = null,

	@field:SerializedName("parentID")
	val parentID: Int? = null,

	@field:SerializedName("emailAddress")
	val emailAddress: String? = null,

	@field:SerializedName("facebookUrl")
	val facebookUrl: String? = null,

	@field:SerializedName("defaultLanguage")
	val defaultLanguage: String? = null,

	@field:SerializedName("recordedNameUrl")
	val recordedNameUrl: String? = null,

	@field:SerializedName("statusName")
	val statusName: String? = null,

	@field:SerializedName("addressLine1")
	val addressLine1: String? = null,

	@field:SerializedName("organizationTypeID")
	val organizationTypeID: Int? = null,

	@field:SerializedName("addressLine2")
	val addressLine2: String? = null,

	@field:SerializedName("id")
	val id: Int? = null,

	@field:SerializedName("state")
	val state: String? = null,

	@field:SerializedName("longitude")
	val longitude: String? = null,

	@field:SerializedName("hasOrgRecordedName")
	val hasOrgRecordedName: Boolean? = null,

	@field:SerializedName("typeDisplayNamePlural")
	val typeDisplayNamePlural: String? = null,

	@field:SerializedName("typeDisplayName")
	val typeDisplayName: String? = null,

	@field:SerializedName("url")
	val url: String? = null,

	@field:SerializedName("statusDescription")
	val statusDescription: String? = null,

	@field:SerializedName("phoneNumber")
	val phoneNumber: String? = null,

	@field:SerializedName("twitterHandle")
	val twitterHandle: String? = null,

	@field:SerializedName("emailAddressImportMonitoring")
	val emailAddressImportMonitoring: String? = null,

	@field:SerializedName("directoryInfo")
	val directoryInfo: List<DirectoryInfoItem?>? = null,

	@field:SerializedName("name")
	val name: String? = null,

	@field:SerializedName("faxNumber")
	val faxNumber: String? = null,

	@field:SerializedName("postCode")
	val postCode: String? = null,

	@field:SerializedName("shortName")
	val shortName: String? = null
)
