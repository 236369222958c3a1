/*
 * Wires the preload objects together in the order they depend on each other, and they share one
 * network client and one main-thread coroutine scope.
 */
package com.draratix.android.sdk.preload

import android.content.Context
import com.draratix.android.sdk.analytics.ErrorController
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.core.js.JsEngine
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.ImageCacheManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext

/**
 * Creates the preload part of the SDK and sets it going: [jsEngine] already holds the ad server's
 * script. The controller is bound in the JavaScript as HYPRCacheListener, the screen size is sent,
 * and the cache state is loaded from disk on the main thread before this returns.
 */
internal suspend fun startPreload(context: Context, jsEngine: JsEngine): PreloadController {
    val errorController = ErrorController()
    val networkController = NetworkController()
    // MainScope dispatches on the main thread; the cache and preload controllers both launch their
    // work in this one scope.
    val scope = MainScope()
    val cacheController = CacheController(errorController, context, networkController, scope, ThreadAssert())
    // Set before the disk load below, so the listener is in place before any cache state is
    // loaded.
    cacheController.setListener(VastCacheStateNotifier(jsEngine))
    val imageCacheManager = ImageCacheManager(context, networkController)
    val preloadController = PreloadController(jsEngine, cacheController, imageCacheManager, context, scope)
    preloadController.sendScreenSize()
    // Suspends until the load finishes on the main thread, whatever dispatcher the caller is on.
    withContext(Dispatchers.Main) { cacheController.loadCacheStateFromDisk() }
    return preloadController
}
