/*
 * Holds one media asset's cache record and converts it to and from a JSON object, listing the ids
 * of the ads that share the asset.
 */
package com.draratix.android.sdk.api.data

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * The cache record of one media asset. [adIds] holds every ad that uses this url.
 */
internal class CachedAsset(var url: String) {
    /**
     * A concurrent set, so ids can be added and removed from several coroutines; removeAdFromDisk
     * removes the asset once its last id goes.
     */
    val adIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    var isComplete = false
    var mediaDownloadFailures = 0

    companion object {
        fun toJson(asset: CachedAsset): JSONObject = JSONObject()
            .put("url", asset.url)
            .put("ad_ids", JSONArray(asset.adIds))
            .put("is_complete", asset.isComplete)
            .put("media_download_failures", asset.mediaDownloadFailures)

        /**
         * Duplicate ids in the array collapse into one, because adIds is a set.
         */
        fun fromJson(json: JSONObject): CachedAsset = CachedAsset(json.getString("url")).apply {
            val ids = json.getJSONArray("ad_ids")
            for (i in 0 until ids.length()) {
                adIds.add(ids.getString(i))
            }
            isComplete = json.getBoolean("is_complete")
            mediaDownloadFailures = json.getInt("media_download_failures")
        }
    }
}
