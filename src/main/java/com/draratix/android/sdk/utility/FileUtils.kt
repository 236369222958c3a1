/*
 * Removes a folder tree bottom-up through Kotlin's deleteRecursively and returns its result.
 */
package com.draratix.android.sdk.utility

import java.io.File

internal object FileUtils {
    /**
     * Deletes [directory] and everything in it.
     */
    fun deleteDirectory(directory: File): Boolean = directory.deleteRecursively()
}
