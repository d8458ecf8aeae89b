/*
 * Holds one gallery image's text and URLs, filled by Gson from the JSON keys named in
 * SerializedName and carried between screens in a Parcel. writeToParcel writes the four strings
 * and the Parcel constructor reads them back in the same order.
 */
package net.dorrilin.rewrite.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One image of the superintendent's gallery (BioGalleryResponse.galleryMedia); Parcelable so the
 * tapped item can be handed to GalleryDetailActivity.
 */
data class GalleryMediaItem(
    @SerializedName("title") var title: String? = null,
    @SerializedName("description") var description: String? = null,
    @SerializedName("url") var url: String? = null,
    @SerializedName("thumbnailUrl") var thumbnailUrl: String? = null
) : Parcelable {

    /**
     * Reads must follow writeToParcel's order (title, description, url, thumbnailUrl); swapping
     * two lines would silently mix up fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(url)
        parcel.writeString(thumbnailUrl)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<GalleryMediaItem> {
        override fun createFromParcel(parcel: Parcel): GalleryMediaItem = GalleryMediaItem(parcel)

        override fun newArray(size: Int): Array<GalleryMediaItem?> = arrayOfNulls(size)
    }
}
