/*
 * Lets the cache journals be saved, read and deleted through one interface, wherever the text is
 * kept.
 */
package com.draratix.android.sdk.utility

import android.content.Context

/**
 * Keeps one text in the app's storage.
 */
internal interface CacheSerializer {
    /**
     * True when the text was stored.
     */
    fun saveToStorage(context: Context, text: String): Boolean

    /**
     * The saved text, or null where there is none.
     */
    fun readFromStorage(context: Context): String?

    /**
     * True when no file is left.
     */
    fun deleteFromStorage(context: Context): Boolean
}
