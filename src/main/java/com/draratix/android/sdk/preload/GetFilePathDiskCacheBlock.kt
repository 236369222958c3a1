package com.draratix.android.sdk.preload

import android.content.Context
import java.io.File

/**
 * Builds the path of the cache file stored for [assetKey].
 */
internal class GetFilePathDiskCacheBlock(
    private val helper: DiskLruCacheHelperImpl,
    private val context: Context,
    private val assetKey: String
) {
    suspend operator fun invoke(): String {
        // With key "abc" this gives <filesDir>/draratix_cache/abc.0, the file for value 0 of that
        // entry.
        return File(
            context.filesDir.path +
                    File.separator +
                    "draratix_cache"
        ).toString() + File.separator + assetKey + ".0"
    }
}
