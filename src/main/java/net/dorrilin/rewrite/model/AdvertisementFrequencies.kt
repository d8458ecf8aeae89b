/*
 * Maps the news, top_stories and stream JSON keys to nullable, mutable integers through Gson.
 */
package net.dorrilin.rewrite.model

import com.google.gson.annotations.SerializedName

data class AdvertisementFrequencies(

    @SerializedName("news")
    var news: Int? = null,

    @SerializedName("top_stories")
    var topStories: Int? = null,

    @SerializedName("stream")
    var stream: Int? = null

    )
