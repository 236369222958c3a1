/*
 * Compares the current thread with the main looper's thread; each check fails with a message
 * naming the thread it expected.
 */
package com.draratix.android.sdk.assert_

import android.os.Looper

/**
 * Throws an IllegalStateException when code runs on the wrong thread.
 */
internal class ThreadAssert {
    fun runningOnMainThread() {
        check(isMainThread()) { "Expected to run on the main thread" }
    }

    fun runningOnBackgroundThread() {
        check(!isMainThread()) { "Expected to run off the main thread" }
    }

    private fun isMainThread() = Looper.getMainLooper().thread == Thread.currentThread()
}
