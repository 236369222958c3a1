/*
 * Serializes every entry of the controller's ad cache map into one JSON object, using the map's
 * keys and each value's toJson form. It then saves that text through the ad cache serializer with
 * the app context. A failed save is logged and reported instead of thrown.
 */
package com.draratix.android.sdk.preload

import android.util.Log
import com.draratix.android.sdk.utility.HYPRErrorType
import com.draratix.android.sdk.utility.DraraTixLog
import org.json.JSONObject

/**
 * Saves the ad cache journal to disk.
 */
internal class WriteAdsToDiskCoroutine(
    private val cacheController: CacheController
) {
    /**
     * Write the cached ads to disk as a JSON journal.
     */
    suspend operator fun invoke() {
        val journal = JSONObject()
        cacheController.adCacheMap.forEach {
            val campaignObject = it.value.toJson()
            journal.put(it.key, campaignObject)
        }

        val journalJson = journal.toString()
        cacheController.assert.runningOnBackgroundThread()

        val journalSaved =
            cacheController.adCacheSerializer.saveToStorage(cacheController.appContext, journalJson)
        // saveToStorage signals success only through its boolean; on false the error goes to the
        // log and is reported at INFO level, and nothing is retried.
        if (journalSaved) {
            DraraTixLog.d("Cache Journal saved to file")
        } else {
            val errorMessage = "There was an error saving the Ad cache journal"
            DraraTixLog.e(errorMessage)
            cacheController.clientErrorController.reportError(
                HYPRErrorType.HYPRErrorTypeCacheJournal,
                errorMessage,
                Log.INFO
            )
        }
    }
}
