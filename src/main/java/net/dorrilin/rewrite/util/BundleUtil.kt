package net.dorrilin.rewrite.util

import com.google.gson.Gson

/**
 * Holds the app's Gson instance, set once when the application starts.
 */
object BundleUtil {
    private var gson: Gson? = null

    @JvmStatic
    fun setGson(gson: Gson) {
        // Replaces any earlier instance; gson is null until this is called.
        this.gson = gson
    }
}
