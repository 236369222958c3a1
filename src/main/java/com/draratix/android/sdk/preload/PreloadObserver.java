/*
 * Adds nothing to PreloadCallback; it is the type that PreloadCache.setListener accepts.
 */
package com.draratix.android.sdk.preload;

public interface PreloadObserver extends PreloadCallback {}
