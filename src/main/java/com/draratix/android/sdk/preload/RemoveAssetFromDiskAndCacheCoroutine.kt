package com.draratix.android.sdk.preload

import com.draratix.android.sdk.api.data.CachedAsset
import com.draratix.android.sdk.utility.hash

/**
 * Removes the given asset from disk and memory cache.
 */
internal class RemoveAssetFromDiskAndCacheCoroutine(
    private val asset: CachedAsset,
    private val cacheController: CacheController
) {

    /**
     * Remove passed asset from disk and memory cache.
     */
    suspend operator fun invoke() {
        cacheController.removeAssetFromDisk(asset.url)
        // Entries in assetCacheMap are keyed by the URL hash, so removing by the raw URL would
        // miss them.
        cacheController.assetCacheMap.remove(asset.url.hash())
        // Persists the shrunken map so the removal also holds on disk.
        cacheController.writeAssetsToDisk()
    }
}
