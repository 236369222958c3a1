package com.draratix.android.sdk.utility

import java.security.MessageDigest

/**
 * The lowercase hex SHA-256 digest of this string, usable as a disk cache key.
 */
internal fun String.hash(): String =
    MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }
