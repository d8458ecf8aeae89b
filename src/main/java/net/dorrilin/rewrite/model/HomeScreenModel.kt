package net.dorrilin.rewrite.model

/**
 * What HomeScreenViewModel hands to the home and more tabs: the parsed home screen response.
 */
data class HomeScreenModel(
    var mHomeResponse: HomeResponse? = null
)
