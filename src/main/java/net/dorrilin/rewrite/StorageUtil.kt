package net.dorrilin.rewrite

import android.content.Context
import java.io.File

/**
 * Where the SDK keeps its local files: a folder under the app's files.
 */
object StorageUtil {
    @JvmStatic
    fun getLocalStoragePath(context: Context): String {
        val folder = File(context.filesDir, "sdk")
        // The result is ignored; mkdirs also returns false when the folder already exists.
        folder.mkdirs()
        return folder.absolutePath
    }
}
