/*
 * Declares a closeable, key-addressed file store for preloaded content, with calls to write from a
 * stream, look up, size, delete and wipe entries. All of its methods except getTotalSize are
 * Kotlin suspending functions seen from Java.
 */
package com.draratix.android.sdk.preload;

import android.content.Context;

import java.io.Closeable;
import java.io.InputStream;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface PreloadFileStore extends Closeable {
    Object initialize(Continuation<? super Unit> continuation);

    /**
     * Plain long with no Continuation, so it can be read without a coroutine.
     */
    long getTotalSize();

    Object delete(String key, Continuation<? super Boolean> continuation);

    Object contains(String key, Continuation<? super Boolean> continuation);

    Object writeStream(String key, InputStream stream, Continuation<? super Boolean> continuation);

    Object getFilePath(Context context, String key, Continuation<? super String> continuation);

    Object getFileSize(String key, Continuation<? super Long> continuation);

    Object clearAllCache(Continuation<? super Boolean> continuation);
}
