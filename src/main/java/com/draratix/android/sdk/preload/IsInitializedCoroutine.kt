package com.draratix.android.sdk.preload

/**
 * Tells whether the disk cache is open.
 */
internal class IsInitializedCoroutine(
    private val helper: DiskLruCacheHelperImpl
) {
    suspend fun invoke(): Boolean {
        // A missing or closed cache counts as not initialized.
        return helper.diskCache?.run {
            synchronized(this) {
                this.journalWriter != null
            }
        } ?: false
    }
}
