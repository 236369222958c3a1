/*
 * Fetches a media asset over HTTP and writes it into the file store under the SHA-256 hash of its
 * url, reporting a failure to both the log and the error controller. The returned DownloadResult
 * then updates the asset's record, so the download and the record update are two steps that the
 * caller runs in order.
 */
package com.draratix.android.sdk.utility

import android.content.Context
import android.util.Log
import com.draratix.android.sdk.analytics.ErrorController
import com.draratix.android.sdk.api.data.CachedAsset
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.preload.PreloadCache
import com.draratix.android.sdk.preload.PreloadFileStore
import kotlinx.coroutines.CoroutineScope
import java.io.IOException

/**
 * Downloads media assets into the disk store, under the hash of their url.
 */
internal class CacheDownloader(
    context: Context,
    private val errorController: ErrorController,
    private val networkController: NetworkController,
    private val diskCache: PreloadFileStore,
    scope: CoroutineScope
) {
    suspend fun downloadAsset(url: String): DownloadResult {
        val saved = try {
            // An IOException from the request, such as one for a non-2xx status, is caught here,
            // while writeStream signals its own failures by returning false.
            diskCache.writeStream(url.hash(), networkController.get(url))
        } catch (e: IOException) {
            DraraTixLog.e("Unable to download $url", e)
            false
        }
        if (!saved) {
            errorController.reportError(
                HYPRErrorType.HYPRErrorTypeCacheJournal,
                "There was an error downloading the asset at $url",
                Log.INFO
            )
        }
        return DownloadResult(saved)
    }

    class DownloadResult(private val downloaded: Boolean) {
        /**
         * Marks the asset complete, or counts one more failure, and stores its record.
         */
        suspend fun storeVideoAsset(asset: CachedAsset, cacheController: PreloadCache) {
            if (downloaded) {
                asset.isComplete = true
            } else {
                // Each failed attempt adds one, and the count reaches the JavaScript as
                // media_download_failures through CachedAd.getParameters.
                asset.mediaDownloadFailures++
            }
            cacheController.storeAsset(asset.url, asset)
        }
    }
}
