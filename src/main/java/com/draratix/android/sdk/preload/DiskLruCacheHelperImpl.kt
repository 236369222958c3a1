/*
 * Wraps a DiskLruCache kept in the draratix_cache folder under the app's files directory, for use
 * as a preload file store. Each suspend operation except initialize takes one shared Mutex and
 * then runs on Dispatchers.IO, so those calls run one at a time. Until initialize opens the cache,
 * lookups return 0 or false and clearAllCache only initializes. writeStream copies a stream into
 * an editor and then commits it or removes the key, and clearAllCache deletes the folder and
 * reopens an empty cache.
 */
package com.draratix.android.sdk.preload

import android.content.Context
import com.draratix.android.sdk.utility.DiskLruCache
import com.draratix.android.sdk.utility.FileUtils
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Implementation of [PreloadFileStore], used as a wrapper around the DiskLruCache cache.
 */
internal class DiskLruCacheHelperImpl(
    private val context: Context
) : PreloadFileStore {

    /**
     * Stays null until initialize opens the cache, and is set back to null if opening throws; each
     * locked operation checks this first.
     */
    var diskCache: DiskLruCache? = null
    /**
     * Kotlin's Mutex is not reentrant, so code under withLock must not call another locked method
     * of this class; initialize takes no lock, which lets clearAllCache call it while holding the
     * lock.
     */
    private val mutex = Mutex()

    private suspend fun isInitialized(): Boolean = withContext(Dispatchers.IO) {
        diskCache != null
    }

    override suspend fun getFilePath(
        context: Context,
        assetKey: String
    ): String = mutex.withLock {
        withContext(Dispatchers.IO) {
            GetFilePathDiskCacheBlock(this@DiskLruCacheHelperImpl, context, assetKey)()
        }
    }

    override suspend fun clearAllCache(): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) {
            // With no cache open, nothing is cleared: the cache is opened and false is returned.
            if (!IsInitializedCoroutine(this@DiskLruCacheHelperImpl).invoke()) {
                initialize()
                return@withContext false
            }

            try {
                diskCache?.let { cache ->
                    synchronized(cache) {
                        if (cache.journalWriter == null) {
                            throw IllegalStateException("cache is closed")
                        }
                        if (cache.trimNeeded) {
                            while (cache.size > cache.maxSize) {
                                val toRemove = cache.lruEntries.entries.iterator().next()
                                cache.remove(toRemove.key)
                            }
                        }
                        cache.journalWriter.flush()
                    }
                }
                diskCache?.let {
                    it.close()
                    // Closing first, then deleting the whole directory, removes every entry and
                    // the journal from disk.
                    FileUtils.deleteDirectory(it.directory)
                }
                diskCache?.close()
                DraraTixLog.d("DiskLRUCache cleared")
                // Reopens the same folder as an empty cache, so the store stays usable after a
                // clear.
                initialize()
                return@withContext true
            } catch (e: IOException) {
                DraraTixLog.e("Exception clearing DiskLruCache", e)
                // Even after a failed clear, the cache is reopened before false is returned.
                initialize()
                return@withContext false
            }
        }
    }

    /**
     * Takes no mutex and only locks the cache object, so it can be called from non-suspending
     * code; it returns 0 when no cache is open.
     */
    override fun getTotalSize(): Long {
        diskCache?.let { cache ->
            synchronized(cache) {
                return cache.size
            }
        } ?: return 0
    }

    /**
     * Returns the length of value 0 in the snapshot, or 0 when no cache is open, the key is
     * missing, or get throws; use closes the snapshot.
     */
    override suspend fun getFileSize(key: String): Long = mutex.withLock {
        withContext(Dispatchers.IO) {
            if (!IsInitializedCoroutine(this@DiskLruCacheHelperImpl).invoke()) return@withContext 0L

            var fileSize: Long = 0
            var snapshot: DiskLruCache.Snapshot? = null
            try {
                snapshot = diskCache?.get(key)
            } catch (e: Exception) {
                DraraTixLog.e("Failed to get key, " + key + ", from DiskLruCache", e)
            }
            snapshot?.use {
                fileSize = it.getLength(0)
            }
            return@withContext fileSize
        }
    }

    override suspend fun writeStream(key: String, inputStream: InputStream): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) {
            // use closes the caller's stream on every path, including the early returns.
            inputStream.use { stream ->
                if (!IsInitializedCoroutine(this@DiskLruCacheHelperImpl).invoke()) return@withContext false

                var editor: DiskLruCache.Editor? = null
                var copied = false
                return@withContext try {
                    // A null editor from edit ends the write with false, and finally has nothing
                    // to complete.
                    editor = diskCache?.edit(key) ?: return@withContext false
                    BufferedOutputStream(editor.newOutputStream()).use {
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var bytesRead: Int
                        // Copies until read returns -1 or the coroutine is cancelled.
                        while (stream.read(buffer).also { bytesRead = it } >= 0 && isActive) {
                            it.write(buffer, 0, bytesRead)
                        }
                    }
                    // A copy that stopped because of cancellation counts as failed, even if some
                    // bytes were written; for example, if it is cancelled after two buffers, the
                    // result is false and finally removes the key.
                    copied = isActive
                    copied
                } catch (e: Exception) {
                    DraraTixLog.e("Unable to finish writing to DiskLruCache with exception: " + e.message)
                    false
                } finally {
                    try {
                        // Commit the edit; a failed or unfinished copy drops the stale entry.
                        editor?.let {
                            // A failed edit, or a copy that was cancelled or whose source threw,
                            // is completed as unsuccessful and its key is removed, so no partial
                            // entry stays readable.
                            if (it.hasErrors() || !copied) {
                                DiskLruCache.completeEdit(it, false)
                                it.diskLruCache.remove(it.entry.key)
                            } else {
                                DiskLruCache.completeEdit(it, true)
                            }
                        }
                        // Checked again after completion, so an editor with errors gives false
                        // even though the copy finished.
                        if (editor?.hasErrors() == true) {
                            DraraTixLog.e("There was an error during writing to the disk. key: $key")
                            return@withContext false
                        }
                    } catch (e: Exception) {
                        DraraTixLog.e("Unable to put to DiskLruCache with exception: " + e.message)
                        try {
                            // If completing or removing the edit throws, the editor is aborted and
                            // false is returned.
                            editor?.abort()
                        } catch (e1: IOException) {
                            // ignore
                        }
                        return@withContext false
                    }
                }
            }
        }
    }

    override suspend fun contains(key: String): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) {
            if (!IsInitializedCoroutine(this@DiskLruCacheHelperImpl).invoke()) return@withContext false
            var snapshot: DiskLruCache.Snapshot? = null
            try {
                snapshot = diskCache?.get(key)
            } catch (e: Exception) {
                DraraTixLog.e("Failed to get from DiskLruCache: " + e.message)
                return@withContext false
            }
            // The snapshot is only used to test for presence and is closed straight away.
            val returnValue = snapshot != null
            snapshot?.close()
            return@withContext returnValue
        }
    }

    override suspend fun delete(key: String): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) {
            if (!IsInitializedCoroutine(this@DiskLruCacheHelperImpl).invoke()) return@withContext false
            var result = false
            try {
                // Returns what remove reports, or false on an IOException or when no cache is
                // open.
                result = diskCache?.remove(key) ?: false
            } catch (e: IOException) {
                DraraTixLog.e("Exception removing $key from disk cache", e)
            }
            return@withContext result
        }
    }

    override suspend fun initialize() {
        withContext(Dispatchers.IO) {
            val cacheFolder = File(context.filesDir.path + File.separator + "draratix_cache")
            try {
                // On failure the field stays null, so later operations return false or 0 until a
                // later initialize succeeds.
                diskCache = DiskLruCache.open(cacheFolder)
            } catch (e: IOException) {
                DraraTixLog.e("Unable to create DiskLruCache", e)
                diskCache = null
            }

            diskCache?.let {
                DraraTixLog.d("DiskLRUCache created successfully")
            }
        }
    }

    override fun close() {
        // Takes no mutex and leaves diskCache set.
        diskCache?.close()
    }
}
