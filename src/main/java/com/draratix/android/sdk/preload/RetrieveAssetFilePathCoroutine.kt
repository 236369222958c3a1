package com.draratix.android.sdk.preload

import android.content.Context
import com.draratix.android.sdk.utility.hash

/**
 * Looks up the path of a cached asset on disk.
 */
internal class RetrieveAssetFilePathCoroutine(
    private val url: String,
    private val cacheController: CacheController,
    private val context: Context
) {
    /**
     * Retrieve the file path for the asset at [url] from disk, as cached by the SDK,
     * or null if that content isn't on disk.
     */
    suspend operator fun invoke(): String? {
        // Disk cache keys are URL hashes, matching the keys used in assetCacheMap.
        val key = url.hash()
        return try {
            // Make sure the asset is in the cache, if not return null
            if (!cacheController.diskLruCacheHelper.contains(key)) return null

            // Grab the file path from the cache
            cacheController.diskLruCacheHelper.getFilePath(context, key)
        } catch (e: Exception) {
            // Any lookup failure is treated as not cached, so callers only ever see a path or
            // null.
            null
        }
    }
}
