/*
 * Holds one ad's cache record and converts it to and from the JSON that the ad journal stores,
 * using that journal's key names. fromJson rebuilds a record from text that toJson wrote.
 * getParameters combines the record's failure counts with its asset's download state, which it
 * looks up through the asset cache on every call.
 */
package com.draratix.android.sdk.api.data

import com.draratix.android.sdk.preload.PreloadCache
import com.draratix.android.sdk.utility.getNullableString
import org.json.JSONObject

/**
 * The cache record of one ad offer; its media asset is looked up in [assetCache].
 */
internal class CachedAd(adId: String, val assetCache: PreloadCache) {
    /**
     * fromJson reads this back with getString, so a journal entry without it throws JSONException.
     */
    var identifier: String = adId
    var url: String? = null
    var lastParseDate: String? = null
    var tagParseFailures = 0
    var tagDownloadFailures = 0
    var vastJsonString: String? = null
    var mediaAssetUrl: String? = null

    /**
     * JSON text of this record; a null field is left out.
     */
    fun toJson(): String = JSONObject()
        .put("identifier", identifier)
        .put("url", url)
        .put("last_parse_date", lastParseDate)
        .put("tag_parse_failures", tagParseFailures)
        .put("tag_download_failures", tagDownloadFailures)
        .put("vastJSONString", vastJsonString)
        .put("mediaAssetURL", mediaAssetUrl)
        .toString()

    /**
     * What the JavaScript's request parameters need of this ad and its asset.
     */
    fun getParameters(): JSONObject {
        // Looked up on every call, so the result follows the asset's current state; with no asset
        // yet, media failures count as 0 and preloaded is false.
        val asset = assetCache.getAssetForAd(identifier)
        return JSONObject()
            .put("identifier", identifier)
            .put("tag_parse_failures", tagParseFailures)
            .put("tag_download_failures", tagDownloadFailures)
            .put("media_download_failures", asset?.mediaDownloadFailures ?: 0)
            .put("preloaded", asset?.isComplete ?: false)
    }

    companion object {
        fun fromJson(jsonText: String, assetCache: PreloadCache): CachedAd {
            val json = JSONObject(jsonText)
            return CachedAd(json.getString("identifier"), assetCache).apply {
                url = getNullableString("url", json)
                lastParseDate = getNullableString("last_parse_date", json)
                // The counts use getInt, so an entry without them throws JSONException, while the
                // nullable fields may be absent.
                tagParseFailures = json.getInt("tag_parse_failures")
                tagDownloadFailures = json.getInt("tag_download_failures")
                vastJsonString = getNullableString("vastJSONString", json)
                mediaAssetUrl = getNullableString("mediaAssetURL", json)
            }
        }
    }
}
