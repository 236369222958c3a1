package com.draratix.android.sdk.preload;

import android.content.Context;

import java.io.Closeable;
import java.io.InputStream;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Closeable store for preloaded files. getTotalSize is its only call without a Continuation; the
 * others follow the coroutine convention of result or suspension marker.
 */
public interface PreloadFileStore extends Closeable {
    Object clear(Continuation<? super Unit> continuation);

    long getTotalSize();

    Object delete(String fileName, Continuation<? super Boolean> continuation);

    Object contains(String fileName, Continuation<? super Boolean> continuation);

    Object writeStream(String fileName, InputStream stream, Continuation<? super Boolean> continuation);

    Object downloadFile(Context context, String urlString, Continuation<? super String> continuation);

    Object getFileSize(String fileName, Continuation<? super Long> continuation);

    Object isEmpty(Continuation<? super Boolean> continuation);
}
