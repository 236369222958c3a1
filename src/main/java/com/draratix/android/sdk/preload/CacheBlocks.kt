/*
 * Builds the cache's jobs as suspend blocks with a CoroutineScope receiver, which callers launch.
 * The jobs tell the listener each ad's state, detach an ad from its assets, and load the ad and
 * asset journals into maps. Each block reads the controller's maps and serializers when it runs,
 * not when it is built.
 */
package com.draratix.android.sdk.preload

import android.content.Context
import com.draratix.android.sdk.api.data.CachedAd
import com.draratix.android.sdk.api.data.CachedAsset
import com.draratix.android.sdk.utility.CacheSerializer
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Hands [adState], an ad's parameters as JSON text, to the cache listener.
 */
internal fun notifyAdState(cacheController: CacheController, adState: String): suspend CoroutineScope.() -> Unit = {
    cacheController.listener?.updateVastCacheState(adState)
}

/**
 * Tells the cache listener the state of each cached ad.
 */
internal fun notifyCacheReady(cacheController: CacheController): suspend CoroutineScope.() -> Unit = {
    cacheController.adCacheMap.values.forEach {
        // Runs the inner block at once in this same scope, so the states reach the listener one
        // after another.
        notifyAdState(cacheController, it.getParameters().toString())(this)
    }
}

/**
 * Drops [adId] from every asset; an asset that no ad uses any more leaves disk and memory.
 */
internal fun removeAdFromDisk(cacheController: CacheController, adId: String): suspend CoroutineScope.() -> Unit = {
    for (asset in cacheController.assetCacheMap.values) {
        // remove returns true only if the asset held the id, so only the call that takes the last
        // id removes the asset: with ids {ad1, ad2}, removing ad1 keeps the asset and then
        // removing ad2 removes it.
        if (asset.adIds.remove(adId) && asset.adIds.isEmpty()) {
            RemoveAssetFromDiskAndCacheCoroutine(asset, cacheController)()
        }
    }
}

/**
 * The ads as the ad journal holds them, by ad id.
 */
internal fun readAdCacheFromDisk(cacheController: CacheController): suspend CoroutineScope.() -> Map<String, CachedAd> = {
    readJournal(cacheController.adCacheSerializer, cacheController.appContext) {
        // The controller serves as the asset cache in which each rebuilt ad looks up its asset.
        CachedAd.fromJson(getString(it), cacheController)
    }
}

/**
 * The assets as the asset journal holds them, by url hash.
 */
internal fun readAssetCacheFromDisk(cacheController: CacheController): suspend CoroutineScope.() -> Map<String, CachedAsset> = {
    readJournal(cacheController.assetCacheSerializer, cacheController.appContext) {
        CachedAsset.fromJson(getJSONObject(it))
    }
}

/**
 * Reads each key of a journal's JSON object; an absent journal is an empty map.
 */
private fun <T> readJournal(
    serializer: CacheSerializer,
    context: Context,
    read: JSONObject.(String) -> T
): Map<String, T> {
    // A null read, from an absent or unreadable journal, gives an empty map; text that is not a
    // JSON object throws JSONException.
    val journal = JSONObject(serializer.readFromStorage(context) ?: return emptyMap())
    return journal.keys().asSequence().associateWith { journal.read(it) }
}
