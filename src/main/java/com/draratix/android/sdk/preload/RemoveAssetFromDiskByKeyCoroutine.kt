/*
 * Deletes one disk cache entry by its key and logs the attempt; a failed delete is reported rather
 * than thrown.
 */
package com.draratix.android.sdk.preload

import android.util.Log
import com.draratix.android.sdk.utility.HYPRErrorType
import com.draratix.android.sdk.utility.DraraTixLog

/**
 * Delete entry from DiskLruCache.
 */
internal class RemoveAssetFromDiskByKeyCoroutine(
    private val cacheController: CacheController,
    private val assetKey: String
) {
    /**
     * Removes the asset from the cache on disk with the given identifier.
     */
    suspend operator fun invoke() {
        DraraTixLog.d("Removing asset from disk with key: $assetKey")
        // When delete returns false, the key is logged as an error and reported at INFO level, and
        // the method still returns normally.
        if (!cacheController.diskLruCacheHelper.delete(assetKey)) {
            val errorMessage = "There was an error removing the asset with assetKey: $assetKey"

            DraraTixLog.e(errorMessage)
            cacheController.clientErrorController.reportError(
                HYPRErrorType.HYPRErrorTypeCacheJournal,
                errorMessage,
                Log.INFO
            )
        }
    }
}
