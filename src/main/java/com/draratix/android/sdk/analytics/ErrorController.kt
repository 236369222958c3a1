/*
 * Writes each reported error to the Android log under one tag, as its type followed by its
 * message, at the priority the caller passes.
 */
package com.draratix.android.sdk.analytics

import android.util.Log
import com.draratix.android.sdk.utility.HYPRErrorType

/**
 * Reports the SDK's errors; [severity] is an android.util.Log priority.
 */
internal class ErrorController {
    fun reportError(type: HYPRErrorType, message: String, severity: Int) {
        Log.println(severity, "DraraTixError", "$type: $message")
    }
}
