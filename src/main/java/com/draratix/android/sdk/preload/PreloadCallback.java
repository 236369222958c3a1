/*
 * A single-method Java interface, so Kotlin callers can supply it as a lambda.
 */
package com.draratix.android.sdk.preload;

/**
 * Told the state of a cached VAST ad, as JSON text.
 */
public interface PreloadCallback {
    void updateVastCacheState(String adState);
}
