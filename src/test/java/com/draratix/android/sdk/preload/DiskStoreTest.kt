/*
 * Checks the media file store through its interface on a real folder. Written files count their
 * bytes, a delete succeeds only once, and the contents survive a close and reopen. A closed store
 * is expected to refuse reads and writes.
 */
package com.draratix.android.sdk.preload

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The disk store that holds the media files, as PreloadFileStore.
 */
@RunWith(RobolectricTestRunner::class)
class DiskStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun open(): PreloadFileStore = DiskLruCacheHelperImpl(context).also { runBlocking { it.initialize() } }

    @Test
    fun filesAreWrittenReadDeletedClearedAndSurviveAReopen() = runBlocking {
        val store = open()
        assertTrue(store.writeStream("k1", "12345".byteInputStream()))
        assertTrue(store.writeStream("k2", "678".byteInputStream()))
        assertTrue(store.contains("k1"))
        assertEquals(5L, store.getFileSize("k1"))
        // 5 bytes for k1 plus 3 for k2.
        assertEquals(8L, store.totalSize)
        assertEquals("12345", File(store.getFilePath(context, "k1")).readText())
        assertTrue(store.delete("k2"))
        // The second delete finds nothing and returns false.
        assertFalse(store.delete("k2"))
        store.close()

        val reopened = open()
        assertTrue(reopened.contains("k1"))
        assertFalse(reopened.contains("k2"))
        // Only the 5 bytes of k1 remain after the reopen.
        assertEquals(5L, reopened.totalSize)
        assertTrue(reopened.clearAllCache())
        assertFalse(reopened.contains("k1"))
        assertEquals(0L, reopened.totalSize)
    }

    @Test
    fun aClosedStoreTakesNothingAndIsReopenedNotCleared() = runBlocking {
        val store = open()
        store.writeStream("k1", "12345".byteInputStream())
        store.close()
        assertFalse(store.contains("k1"))
        assertFalse(store.writeStream("k2", "678".byteInputStream()))
        assertEquals(0L, store.getFileSize("k1"))

        // On a closed store, clearAllCache returns false yet leaves the store usable with k1 still
        // in it, as the next line checks.
        assertFalse(store.clearAllCache())
        assertTrue(store.contains("k1"))
    }
}
