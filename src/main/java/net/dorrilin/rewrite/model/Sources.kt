/*
 * Groups five optional source collections that Gson fills from the JSON keys named in each
 * annotation; a key absent from the payload leaves its property null.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

data class Sources(
    @SerializedName("cafeteriaMenus") val cafeteriaMenus: CafeteriaMenus? = null,
    @SerializedName("mediaSources") val mediaSources: MediaSources? = null,
    @SerializedName("calendars") val calendars: Calendars? = null,
    @SerializedName("organizations") val organizations: Organizations? = null,
    @SerializedName("feeds") val feeds: Feeds? = null
)
