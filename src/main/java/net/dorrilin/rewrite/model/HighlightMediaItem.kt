package net.dorrilin.rewrite.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One card of the superintendent's highlights carousel (BioGalleryResponse.highlightMedia). type
 * is "highlightMedia" (url is an image) or "link" (url is a web page). Parcelable so the tapped
 * item can be handed to GalleryDetailActivity.
 */
data class HighlightMediaItem(
    @SerializedName("title") var title: String? = null,
    @SerializedName("type") var type: String? = null,
    @SerializedName("url") var url: String? = null,
    @SerializedName("description") var description: String? = null
) : Parcelable {

    /**
     * Reads in the order writeToParcel writes: title, type, url, description. This differs from
     * GalleryMediaItem's order, and changing one side alone swaps fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(type)
        parcel.writeString(url)
        parcel.writeString(description)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<HighlightMediaItem> {
        override fun createFromParcel(parcel: Parcel): HighlightMediaItem = HighlightMediaItem(parcel)

        override fun newArray(size: Int): Array<HighlightMediaItem?> = arrayOfNulls(size)
    }
}
