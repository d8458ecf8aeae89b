package net.dorrilin.rewrite.model

/**
 * What SuperintendentBioViewModel hands to the superintendent screens: the parsed bio and gallery
 * response.
 */
data class SuperintendentModel(
    var mBioGalleryResponse: BioGalleryResponse? = null
)
