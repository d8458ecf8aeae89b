package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

/**
 * The district's names for the calendar's account and document events.
 */
data class CalendarEventLabels(

	@field:SerializedName("accounts")
	val accounts: String? = null,

	@field:SerializedName("documents")
	val documents: String? = null
)
