/*
 * The kinds of error the SDK reports; the cache journal kind is the only one.
 */
package com.draratix.android.sdk.utility

internal enum class HYPRErrorType {
    HYPRErrorTypeCacheJournal
}
