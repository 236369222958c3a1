package com.draratix.android.sdk.preload

import android.content.Context
import com.draratix.android.sdk.annotation.RetainMethodSignature
import com.draratix.android.sdk.core.js.JsEngine
import com.draratix.android.sdk.utility.DisplayUtils
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.ImageCacheManager
import com.draratix.android.sdk.utility.getNullableString
import com.draratix.android.sdk.webview.AdWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Serves as delegator between web request for preloading and native preload processes.
 */
internal class PreloadController(
    jsEngine: JsEngine,
    private val cacheController: PreloadCache,
    private val imageCacheManager: ImageCacheManager,
    private val applicationContext: Context,
    private val preloadedWebViewMap: MutableMap<String, AdWebView>,
    private val coroutineScope: CoroutineScope,
    private val preloadControllerSharedInterface: PreloadEventListener
) : VastPreloader,
    PreloadEventListener by preloadControllerSharedInterface,
    CoroutineScope by coroutineScope {

    /**
     * Default constructor using preloadedWebViewMap = mutableMapOf<String, AdWebView>()
     * and preloadControllerSharedInterface = PreloadJsBridge(jsEngine).
     */
    constructor(
        jsEngine: JsEngine,
        cacheController: PreloadCache,
        imageCacheManager: ImageCacheManager,
        applicationContext: Context,
        coroutineScope: CoroutineScope
    ) : this(
        jsEngine,
        cacheController,
        imageCacheManager,
        applicationContext,
        mutableMapOf<String, AdWebView>(),
        coroutineScope,
        PreloadJsBridge(jsEngine)
    )

    /**
     * Hands this controller itself to the JavaScript under "HYPRCacheListener" as soon as it is
     * built, before any other method can run.
     */
    init {
        bindCacheListener(this)
    }

    /**
     * Returns the preloaded AdWebView for this identifier and removes it from the map.
     *
     * @param viewModelIdentifier - view identifier
     * @return the preloaded AdWebView for this identifier, or null if none exists
     */
    override fun getPreloadedWebView(viewModelIdentifier: String): AdWebView? {
        DraraTixLog.d("getPreloadedWebView for $viewModelIdentifier")
        // Map values are non-null AdWebView, so once the key is present the lookup below always
        // returns a view.
        return if (preloadedWebViewMap.containsKey(viewModelIdentifier)) {
            DraraTixLog.d("Preloaded WebView found for $viewModelIdentifier")
            val preLoadedWebView = preloadedWebViewMap[viewModelIdentifier]
            // Taking the view removes it and also notifies the JavaScript through
            // notifyPreloadRemoved, so a second call for the same identifier returns null.
            removeInstance(viewModelIdentifier)
            preLoadedWebView
        } else {
            null
        }
    }

    /**
     * Cache an asset for the adId.
     *
     * @param adId - ad identifier
     * @param assetURL - assets url
     * @param cancelExistingDownloads - set to true to cancel the ad's running download first
     */
    @RetainMethodSignature
    override fun cacheVastAssetForOffer(
        adId: String,
        assetURL: String,
        cancelExistingDownloads: Boolean
    ) {
        DraraTixLog.d("cacheVastAssetForOffer adId=$adId cancelExistingDownloads=$cancelExistingDownloads")
        // Runs as a coroutine in the given scope, so the call returns before the asset is saved;
        // the Deferred is not kept.
        async {
            // The cancelled download gives up the download lock, so downloadAsset starts this one
            // next.
            if (cancelExistingDownloads) {
                cacheController.cancelDownloads(adId)
            }

            cacheController.downloadAsset(assetURL, adId)
        }
    }

    /**
     * Cache an ad.
     *
     * @param adState - the json data for this ad
     * @param adId - the unique ad identifier
     */
    @RetainMethodSignature
    override fun commitVastOffer(adState: String, adId: String) {
        DraraTixLog.d("commitVastOffer offerState=$adState adId=$adId")
        async {
            // The stored record is updated in place with the fields from adState and written back
            // below.
            val offerState = cacheController.getAd(adId)
            offerState.run {
                // A malformed adState, or a missing "identifier", "tag_parse_failures" or
                // "tag_download_failures", throws here and nothing is stored; the other fields may
                // be absent and become null.
                val offerStateJson = JSONObject(adState)
                this.identifier = offerStateJson.getString("identifier")
                this.url = getNullableString("url", offerStateJson)
                this.lastParseDate = getNullableString("last_parse_date", offerStateJson)
                this.tagParseFailures = offerStateJson.getInt("tag_parse_failures")
                this.tagDownloadFailures = offerStateJson.getInt("tag_download_failures")
                this.vastJsonString = getNullableString("vastJSONString", offerStateJson)
                this.mediaAssetUrl = getNullableString("mediaAssetURL", offerStateJson)

                // Looked up with the identifier just read from adState, not with adId.
                val currentState = this.assetCache.getAssetForAd(this.identifier)
                currentState?.apply {
                    val mediaAssetUrl = getNullableString("mediaAssetURL", offerStateJson)
                    if (mediaAssetUrl != null) {
                        this.url = mediaAssetUrl
                    }

                    // A missing "media_download_failures" resets the count to 0.
                    this.mediaDownloadFailures = offerStateJson.optInt("media_download_failures", 0)
                }
            }
            cacheController.storeAd(adId, offerState)

            // With no media asset url the offer is still stored, and only the asset record is
            // skipped.
            val assetUrl = offerState.mediaAssetUrl ?: return@async
            val assetState = cacheController.getAsset(assetUrl)
            val offerJson = JSONObject(adState)
            assetState.run {
                // optInt without a default also gives 0 when the key is missing.
                this.mediaDownloadFailures = offerJson.optInt("media_download_failures")
                val mediaAssetUrl = getNullableString("mediaAssetURL", offerJson)
                if (mediaAssetUrl != null) {
                    this.url = mediaAssetUrl
                }
            }
            cacheController.storeAsset(assetUrl, assetState)
        }
    }

    /**
     * Used to cache an image for portrait placements.
     * Only the url is used; the other arguments are ignored.
     *
     * @param portraitUrl - the portrait image url
     */
    @RetainMethodSignature
    override fun preloadPortraitImage(
        portraitUrl: String,
        targetWidth: Int,
        targetHeight: Int,
        preload: Boolean?
    ) {
        async {
            imageCacheManager.cacheImage(portraitUrl)
        }
    }

    /**
     * Used to cache an image for UI elements.
     * Only the url is used; the other arguments are ignored.
     *
     * @param url - the image to be preloaded
     */
    @RetainMethodSignature
    override fun preloadUIImage(
        url: String,
        targetWidth: Int,
        targetHeight: Int,
        maxSize: Float?,
        useCache: Boolean?,
        animationDuration: Int?,
        animationDelay: Int?
    ) {
        async {
            imageCacheManager.cacheImage(url)
        }
    }

    /**
     * Used to remove pre-loaded instances of AdWebView and notify the JavaScript.
     *
     * @param viewModelIdentifier - view identifier
     */
    override fun removeInstance(viewModelIdentifier: String) {
        DraraTixLog.d("removeInstance for $viewModelIdentifier")
        preloadedWebViewMap.remove(viewModelIdentifier)
        // Notifies the JavaScript even when no view was stored under this identifier.
        preloadControllerSharedInterface.notifyPreloadRemoved(viewModelIdentifier)
    }

    /**
     * Used to remove an ad from the preloaded cache.
     *
     * @param adId - ad identifier
     */
    @RetainMethodSignature
    override fun removeVastOffer(adId: String) {
        async {
            cacheController.removeAd(adId)
        }
    }

    /**
     * Resets the VAST cache, blocking the calling thread until it finishes.
     *
     * @return the result reported by the cache controller.
     */
    override fun resetVastCache(): Boolean {
        DraraTixLog.d("resetVastCache")
        // Blocks the calling thread until the cache call returns; calling this from the main
        // thread stalls it for that time.
        return runBlocking(Dispatchers.IO) {
            cacheController.clearCache()
        }
    }

    /**
     * Used to retrieve the preloaded ad.
     *
     * @param adToPreload - the ad to be retrieved
     */
    @RetainMethodSignature
    override fun retrieveVastOffer(adToPreload: String) {
        async {
            val jsonData = JSONObject(adToPreload)
            val id = jsonData.getString("id")
            val preloadData = cacheController.getAd(id)
            // optString gives "" for a missing key, so the empty check also covers an absent
            // "vast_tag_url".
            val newVastTag = jsonData.optString("vast_tag_url")
            // Writes only when the tag url changed; an equal or empty url leaves the stored record
            // as it was.
            if (newVastTag.isNotEmpty() && newVastTag != preloadData.url) {
                preloadData.url = newVastTag
                cacheController.storeAd(id, preloadData)
            }
            // Always notifies the JavaScript, whether or not the url was updated.
            preloadControllerSharedInterface.sendCachedVastOffer(preloadData.toJson(), jsonData)
        }
    }

    /**
     * Pre-loads a webview instance and adds it to a map so that it can
     * later be retrieved with getPreloadedWebView.
     *
     * @param viewModelIdentifier - view identifier
     */
    override fun storeInstance(viewModelIdentifier: String) {
        DraraTixLog.d("storeInstance for $viewModelIdentifier")
        async {
            // The view is built inside the coroutine, so it is created on whatever thread the
            // scope's dispatcher uses.
            val preloadWebView = AdWebView(applicationContext)
            preloadWebView.load(viewModelIdentifier, null)
            // The entry appears only after load returns; getPreloadedWebView called before then
            // gets null.
            preloadedWebViewMap[viewModelIdentifier] = preloadWebView
        }
    }

    /**
     * Forwards obj to the shared interface.
     *
     * @param obj - object to be forwarded
     */
    override fun bindCacheListener(obj: Any) {
        preloadControllerSharedInterface.bindCacheListener(obj)
    }

    /**
     * Forwards the removal of a preloaded instance to the shared interface.
     *
     * @param viewModelIdentifier - view identifier
     */
    override fun notifyPreloadRemoved(viewModelIdentifier: String) {
        preloadControllerSharedInterface.notifyPreloadRemoved(viewModelIdentifier)
    }

    /**
     * Forwards the cached ad json string and the ad to preload to the shared interface.
     *
     * @param cachedAdJSON - cached ad data
     * @param adToPreload - the ad to preload
     */
    override fun sendCachedVastOffer(cachedAdJSON: String, adToPreload: JSONObject) {
        preloadControllerSharedInterface.sendCachedVastOffer(cachedAdJSON, adToPreload)
    }

    /**
     * Sends the screen width and height in dp to the shared interface.
     */
    override fun sendScreenSize() {
        // Read from the current display metrics, so the values follow the orientation at the
        // moment of the call.
        val maxWidth = DisplayUtils.pxToDp(applicationContext.resources.displayMetrics.widthPixels, applicationContext)
        val maxHeight = DisplayUtils.pxToDp(applicationContext.resources.displayMetrics.heightPixels, applicationContext)
        preloadControllerSharedInterface.sendScreenSize(maxWidth, maxHeight)
    }
}
