package com.draratix.android.sdk.preload

import com.draratix.android.sdk.api.data.CachedAsset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This class runs a coroutine which downloads the [asset] unless it is already downloaded.
 * The download result is then stored with the [cacheController] inside its scope.
 */
internal class StartVideoDownloadCoroutine(
    private val asset: CachedAsset,
    private val cacheController: CacheController
) {

    /**
     * Perform task described in class doc.
     */
    suspend operator fun invoke() {
        // An asset already on disk skips the network entirely.
        if (asset.isComplete) return
        // The blocking download runs on the IO dispatcher, off the caller's thread.
        val result = withContext(Dispatchers.IO) {
            cacheController.downloader.downloadAsset(asset.url)
        }
        // Storing runs in the controller's scope context so cache updates share that context.
        withContext(cacheController.scope.coroutineContext) {
            result.storeVideoAsset(asset, cacheController)
        }
    }
}
