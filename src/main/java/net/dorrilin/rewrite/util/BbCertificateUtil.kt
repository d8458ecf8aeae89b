/*
 * Copies a raw resource, by default the one given by caAssetId, into local storage as a file named
 * after the resource entry plus ".pem". The two-argument copy finds that path with getDestCaFile
 * and writes only when no file is there yet. The three-argument copy opens the resource and a file
 * stream, moves the bytes through the private buffered loop, and closes both streams whatever
 * happens.
 */
package net.dorrilin.rewrite.util

import android.content.Context
import android.content.res.Resources
import com.NY19000966.schoolwires.mobile.R
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import net.dorrilin.rewrite.StorageUtil

object BbCertificateUtil {
    private const val CERTIFICATE_EXTENSION = ".pem"

    val caAssetId: Int
        get() = R.raw.cacert

       fun getDestCaFile(context: Context, assetId: Int): File {
           val resource : Resources = context.getResources()
           // For example, an entry named cacert becomes cacert.pem. The destination depends only
           // on the entry name, so each asset maps to one fixed file.
           val resourceName = resource.getResourceEntryName(assetId) + CERTIFICATE_EXTENSION
           return File(StorageUtil.getLocalStoragePath(context), resourceName)
       }
    @Throws(IOException::class)
    fun copy(context: Context, assetId: Int): File {
        val destCaFile = getDestCaFile(context, assetId)

        // An existing file is returned as it is, so later calls skip the copy.
        if (!destCaFile.exists()) {
            copy(context, assetId, destCaFile)
        }

        return destCaFile
    }

    @Throws(IOException::class)
    fun copy(context: Context, assetId: Int, caDest: File) {
        var input: InputStream? = null
        var out: OutputStream? = null
        try {
            input = context.getResources().openRawResource(assetId)
            out = FileOutputStream(caDest)
            copy(input, out)
        } finally {
            // Each stream is closed on its own, so a failure closing the input still lets the
            // output close.
            closeQuietly(input)
            closeQuietly(out)
        }
    }

    private fun copy(input: InputStream, out: OutputStream) {
        val buffer = ByteArray(8192)
        var result: Int
        // read returns -1 only at end of stream. Each pass writes just the bytes it read, so a
        // short last chunk is not padded.
        while (input.read(buffer).also { result = it } != -1) {
            out.write(buffer, 0, result)
        }
    }

    private fun closeQuietly(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (shhh: IOException) {
                shhh.printStackTrace()
            }
        }
    }
}
