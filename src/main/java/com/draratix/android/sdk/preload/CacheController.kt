/*
 * Keeps an in-memory cache of ads and downloaded assets, mirrors it to two journals and a disk
 * file store, and runs asset downloads on its own coroutine scope. Ads are keyed by ad id and
 * assets by the hash of their url. Each change updates a ConcurrentHashMap first and then rewrites
 * the matching journal from the whole map. Work runs as children of a supervisor job, so it can
 * all be cancelled at once, and each download is also recorded per ad id so it can be cancelled
 * alone. Some methods assert the main thread, so callers must respect the context each one
 * expects.
 */
package com.draratix.android.sdk.preload

import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.draratix.android.sdk.analytics.ErrorController
import com.draratix.android.sdk.api.data.CachedAd
import com.draratix.android.sdk.api.data.CachedAsset
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.CacheDownloader
import com.draratix.android.sdk.utility.CacheJournal
import com.draratix.android.sdk.utility.CacheSerializer
import com.draratix.android.sdk.utility.HYPRErrorType
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.hash
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

/**
 * Implements PreloadCache and is itself a CoroutineScope, so coroutines started on the controller
 * run on IO under supervisorJob.
 */
internal class CacheController(
    val clientErrorController: ErrorController,
    val appContext: Context,
    networkController: NetworkController,
    val diskLruCacheHelper: PreloadFileStore,
    val adCacheSerializer: CacheSerializer,
    val assetCacheSerializer: CacheSerializer,
    scope: CoroutineScope,
    val assert: ThreadAssert,
    private val supervisorJob: Job
) : PreloadCache, CoroutineScope {

    // Runs on its own supervisor job instead of the job of the given scope
    val scope: CoroutineScope = CoroutineScope(scope.coroutineContext + supervisorJob + Dispatchers.IO)

    /**
     * Delegating to scope means `this` as a scope shares supervisorJob, so cancelDownloads(null)
     * reaches anything started through it.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Builds the defaults: a DiskLruCacheHelperImpl, two CacheJournal serializers with distinct
     * names for ads and assets, and a fresh SupervisorJob.
     */
    internal constructor(
        errorController: ErrorController,
        context: Context,
        networkController: NetworkController,
        scope: CoroutineScope,
        threadAssert: ThreadAssert
    ) : this(
        clientErrorController = errorController,
        appContext = context,
        networkController = networkController,
        diskLruCacheHelper = DiskLruCacheHelperImpl(context),
        adCacheSerializer = CacheJournal("draratix_cache_journal_internal_vast", errorController),
        assetCacheSerializer = CacheJournal("draratix_cache_journal_internal_asset", errorController),
        scope = scope,
        assert = threadAssert,
        supervisorJob = SupervisorJob()
    )

    /**
     * Built with the same disk store and the supervisor-backed scope as the controller.
     */
    val downloader: CacheDownloader =
        CacheDownloader(
            context = appContext,
            errorController = clientErrorController,
            networkController = networkController,
            diskCache = diskLruCacheHelper,
            scope = this.scope
        )

    /**
     * Held for the whole of downloadAsset, so lookup, registration and download start happen for
     * one call at a time.
     */
    private val mutex: Mutex = Mutex()

    // Not thread safe
    internal var listener: PreloadObserver? = null
    /**
     * Maps an ad id to the job of its latest downloadAsset call; a later call for the same id
     * replaces the entry.
     */
    private val downloadJobs = ConcurrentHashMap<String, Job>()

    // Thread-safe maps
    val adCacheMap = ConcurrentHashMap<String, CachedAd>()
    /**
     * Keyed by url.hash(), not by the url itself, so every lookup must hash first.
     */
    val assetCacheMap = ConcurrentHashMap<String, CachedAsset>()

    /**
     * Stores the asset and rewrites the asset journal on IO, then on Main runs notifyAdState for
     * every cached ad with that ad's parameters as a string.
     */
    override suspend fun storeAsset(url: String, asset: CachedAsset) {
        withContext(Dispatchers.IO) {
            assetCacheMap[url.hash()] = asset

            writeAssetsToDisk()
        }

        // getAds asserts the main thread, so the ad rewrite must run on Main.
        withContext(Dispatchers.Main) {
            getAds().values.forEach {
                withContext(Dispatchers.Main, notifyAdState(this@CacheController, it.getParameters().toString()))
            }
        }
    }

    /**
     * non-blocking for main thread: is fine to call from main thread.
     */
    override suspend fun clearCache() : Boolean {
        // Clears the whole cache. Downloads are cancelled first so none can put entries back after
        // the maps are emptied. The empty maps are then written out before the journal files are
        // deleted.
        return withContext(Dispatchers.IO) {
            DraraTixLog.d("clearCache")

            cancelDownloads(null)

            adCacheMap.clear()
            assetCacheMap.clear()

            // Both maps are already empty here, so the ad and asset journals are rewritten with no
            // entries.
            withContext(scope.coroutineContext) { WriteAdsToDiskCoroutine(this@CacheController)() }
            writeAssetsToDisk()

            // The return value comes only from clearing the disk store; failures to delete the
            // journals are logged but do not change it.
            val ret = diskLruCacheHelper.clearAllCache()

            if (!adCacheSerializer.deleteFromStorage(appContext)) {
                DraraTixLog.e("Error deleting file in internal storage")
            }

            if (!assetCacheSerializer.deleteFromStorage(appContext)) {
                DraraTixLog.e("Error deleting file in internal storage")
            }

            ret
        }
    }

    /**
     * Returns a read-only view of the live map, not a copy, so later stores and removals show
     * through it.
     */
    override fun getAds() : Map<String, CachedAd> {
        assert.runningOnMainThread()
        return Collections.unmodifiableMap(adCacheMap)
    }

    @Throws(IOException::class)
    override fun close() {
        diskLruCacheHelper.close()
    }

    /**
     * An unknown id yields a new CachedAd that is not put into the map.
     */
    override fun getAd(adId: String): CachedAd {
        return adCacheMap.getOrElse(adId, { CachedAd(adId, this) })
    }

    /**
     * Serializes the whole asset map as a JSON object keyed by url hash, indented by 2, and saves
     * it. A failed save is logged and reported, not thrown. The block runs under supervisorJob, so
     * cancelDownloads(null) also cancels a write in progress.
     */
    suspend fun writeAssetsToDisk() {
        withContext(scope.coroutineContext) {
            val assetCacheString = JSONObject().apply {
                for ((key, value) in assetCacheMap) {
                    put(key, CachedAsset.toJson(value))
                }
            }.toString(2)
            DraraTixLog.d("writing the following to asset cache $assetCacheString")
            if (assetCacheSerializer.saveToStorage(appContext, assetCacheString)) {
                DraraTixLog.d("Cache Journal saved to file")
            } else {
                DraraTixLog.e("There was an error saving the Asset cache journal")
                clientErrorController.reportError(
                    HYPRErrorType.HYPRErrorTypeCacheJournal,
                    "There was an error saving the Asset cache journal",
                    Log.INFO
                )
            }
        }
    }

    /**
     * Returns the first asset whose adIds holds the id. ConcurrentHashMap has no fixed order, so
     * if several assets list the id, which one is returned is not defined.
     */
    override fun getAssetForAd(adId: String): CachedAsset? {
        // Linear scan over all cached assets
        assetCacheMap.values.forEach {
            if (it.adIds.contains(adId)) {
                return it
            }
        }
        return null
    }

    /**
     * Cancels all outstanding downloads, or only the one that downloadAsset runs for [adId]
     */
    override fun cancelDownloads(adId: String?) {
        if (adId == null) {
            DraraTixLog.d("cancelDownloads()")
            DraraTixLog.d("Jobs being cancelled:")
            supervisorJob.children.forEach {
                DraraTixLog.d(it.toString())
            }
            // Cancels only the children; supervisorJob stays active, so new downloads and writes
            // can still start afterwards.
            supervisorJob.cancelChildren()
        } else {
            // An id with no recorded job is ignored.
            downloadJobs[adId]?.cancel()
        }
    }

    /**
     * Like getAd, the fallback object is not stored in the map.
     */
    override fun getAsset(url: String): CachedAsset {
        // Unknown urls return a file cache that could populate with isComplete false
        return assetCacheMap.getOrElse(url.hash(), { CachedAsset(url) })
    }

    override suspend fun downloadAsset(url: String, adId: String) {
        coroutineScope {
            mutex.withLock {
                withContext(Dispatchers.IO) {
                    val urlHash = url.hash()

                    // putIfAbsent keeps whichever instance was inserted first, so racing callers
                    // end up sharing one asset object.
                    val asset = assetCacheMap[urlHash]
                        ?: CachedAsset(url).let { new ->
                            assetCacheMap.putIfAbsent(urlHash, new) ?: new
                        }

                    // Ads that use the same url share one asset, so its adIds collects every such
                    // ad id; getAssetForAd reads this set.
                    asset.adIds.add(adId)

                    // Started while the mutex is held, so concurrent downloadAsset calls start
                    // their downloads one at a time.
                    withContext(scope.coroutineContext) {
                        // The job recorded is that of this withContext block, a child of
                        // supervisorJob, so cancelDownloads(adId) cancels this download.
                        downloadJobs[adId] = coroutineContext.job
                        StartVideoDownloadCoroutine(asset, this@CacheController)()
                    }
                }
            }
        }
    }

    /**
     * getAds asserts the main thread, so this must run on Main. Each ad id maps to its asset's
     * isComplete; for example, an ad whose url was never downloaded gets the flag of a fresh
     * CachedAsset.
     */
    override suspend fun getPreloadStates(): Map<String, Boolean> {
        return getAds().mapValues {
            // Ads without a media asset url count as not preloaded.
            it.value.mediaAssetUrl?.run {
                getAsset(this).isComplete
            } ?: false
        }
    }

    override suspend fun removeAd(adId: String) {
        withContext(Dispatchers.IO) {
            DraraTixLog.d("remove ad with id $adId")
            adCacheMap.remove(adId)
            // The disk entry is removed before both journals are rewritten. The asset map is left
            // unchanged, so its journal is written back as it stands.
            withContext(scope.coroutineContext, removeAdFromDisk(this@CacheController, adId))
            writeAssetsToDisk()

            withContext(scope.coroutineContext) { WriteAdsToDiskCoroutine(this@CacheController)() }
        }

    }

    override fun setListener(listener: PreloadObserver) {
        this.listener = listener
    }

    /**
     * An unknown url changes nothing and writes nothing.
     */
    override suspend fun markAssetIncomplete(url: String) {
        assetCacheMap[url.hash()]?.let {
            it.isComplete = false
            writeAssetsToDisk()
        }
    }

    override suspend fun storeAd(adId: String, ad: CachedAd) {
        // Must be called on Main. The map is updated before the ad journal is written and before
        // observers are notified.
        assert.runningOnMainThread()
        adCacheMap[adId] = ad
        withContext(scope.coroutineContext) { WriteAdsToDiskCoroutine(this@CacheController)() }
        withContext(Dispatchers.Main, notifyAdState(this@CacheController, ad.getParameters().toString()))
    }

    override suspend fun loadCacheStateFromDisk() {
        // The disk store is opened first, then both journals are read back into memory.
        diskLruCacheHelper.initialize()

        // Both journals are read before either map is touched, so a failed read leaves the current
        // maps as they are.
        val adCache = withContext(scope.coroutineContext, readAdCacheFromDisk(this@CacheController))
        val assetCache = withContext(scope.coroutineContext, readAssetCacheFromDisk(this@CacheController))

        // After withContext the code resumes on the caller's dispatcher, so the caller itself must
        // be on Main.
        assert.runningOnMainThread()
        DraraTixLog.d("setCacheStateToMemory")
        // The maps are refilled in place, so views returned by getAds stay current.
        adCacheMap.clear()
        adCacheMap.putAll(adCache)
        assetCacheMap.clear()
        assetCacheMap.putAll(assetCache)

        // Observers are told the cache is ready only after both maps have been refilled.
        withContext(Dispatchers.IO, notifyCacheReady(this@CacheController))
    }

    override suspend fun removeAssetFromDisk(url: String) {
        // Uses the same hashed key as assetCacheMap, but the map entry itself is not removed here.
        withContext(scope.coroutineContext) { RemoveAssetFromDiskByKeyCoroutine(this@CacheController, url.hash())() }
    }

    /**
     * The path lookup runs on the controller's scope and uses the given activity.
     */
    override suspend fun getAssetFilePath(activity: AppCompatActivity, url: String) =
        withContext(scope.coroutineContext) { RetrieveAssetFilePathCoroutine(url, this@CacheController, activity)() }

}
