/*
 * Downloads an image on the IO dispatcher into a cache folder, naming the file by the SHA-256 hash
 * of its url, and skips the download when that file already exists.
 */
package com.draratix.android.sdk.utility

import android.content.Context
import com.draratix.android.sdk.network.NetworkController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

/**
 * Keeps downloaded images in a folder of the app's cache, each under the hash of its url.
 */
internal class ImageCacheManager(
    private val context: Context,
    private val networkController: NetworkController
) {
    suspend fun cacheImage(url: String) {
        withContext(Dispatchers.IO) {
            val file = File(File(context.cacheDir, IMAGE_FOLDER), url.hash())
            // An existing file is kept as it is, so each url is fetched at most once while its
            // file lasts.
            if (file.exists()) return@withContext
            file.parentFile?.mkdirs()
            try {
                networkController.get(url).use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
            } catch (e: IOException) {
                // Deletes any partial file, so the exists check above does not take it for a
                // finished image next time.
                file.delete()
                DraraTixLog.e("Unable to cache the image $url", e)
            }
        }
    }

    companion object {
        const val IMAGE_FOLDER = "draratix_images"
    }
}
