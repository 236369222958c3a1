package com.draratix.android.sdk.annotation

/**
 * Marks a method that the JavaScript calls by name, so its signature must stay as it is.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
internal annotation class RetainMethodSignature
