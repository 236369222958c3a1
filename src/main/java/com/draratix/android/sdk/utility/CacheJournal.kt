/*
 * Saves, reads and deletes one whole text in a file under the app's files folder. A failed read or
 * write is logged, reported to the error controller at ERROR, and becomes false or null.
 */
package com.draratix.android.sdk.utility

import android.content.Context
import android.util.Log
import com.draratix.android.sdk.analytics.ErrorController
import java.io.File
import java.io.IOException

/**
 * A cache journal: one text file named [fileName] in the app's files folder.
 */
internal class CacheJournal(
    private val fileName: String,
    private val errorController: ErrorController
) : CacheSerializer {

    private fun file(context: Context) = File(context.filesDir, fileName)

    override fun saveToStorage(context: Context, text: String): Boolean = try {
        // Replaces the whole file on every save; nothing is appended.
        file(context).writeText(text)
        true
    } catch (e: IOException) {
        report("Unable to write the cache journal $fileName", e)
        false
    }

    override fun readFromStorage(context: Context): String? {
        val file = file(context)
        // An absent file is not an error and is not reported; only a failed read is.
        if (!file.exists()) return null
        return try {
            file.readText()
        } catch (e: IOException) {
            report("Unable to read the cache journal $fileName", e)
            null
        }
    }

    override fun deleteFromStorage(context: Context): Boolean {
        val file = file(context)
        // True when the file was deleted or never existed.
        return file.delete() || !file.exists()
    }

    private fun report(message: String, e: IOException) {
        DraraTixLog.e(message, e)
        errorController.reportError(HYPRErrorType.HYPRErrorTypeCacheJournal, "$message: ${e.message}", Log.ERROR)
    }
}
