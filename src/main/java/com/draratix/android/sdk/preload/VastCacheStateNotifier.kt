/*
 * Forwards each VAST cache state update to the JS engine as an evaluated script call.
 */
package com.draratix.android.sdk.preload

import com.draratix.android.sdk.core.js.JsEngine

internal class VastCacheStateNotifier(
    private val jsEngine: JsEngine
) : PreloadObserver {
    override fun updateVastCacheState(adState: String) {
        jsEngine.evaluate("HYPRRequestParameterManager.updateVastCacheState($adState);")
    }
}
