package com.draratix.android.sdk.preload

import com.draratix.android.sdk.core.js.JsEngine
import org.json.JSONObject

/**
 * Forwards preload events to the JavaScript engine.
 */
internal class PreloadJsBridge(private val jsEngine: JsEngine) : PreloadEventListener {
    /**
     * Used by the JS Bridge to notify the JavaScript of the screen real estate.
     *
     * @param width - the width to be notified of
     * @param height - the height to be notified of
     */
    override fun sendScreenSize(width: Int, height: Int) {
        // The sizes are pasted in as integers, giving for example "new PreloadController(411,
        // 731)".
        jsEngine.sendEvent(
            "HYPRPreloadController",
            "new PreloadController($width, $height)"
        )
    }

    /**
     * Used to pass an object to the JavaScript under "HYPRCacheListener".
     *
     * @param obj - object to be forwarded to the Bridge
     */
    override fun bindCacheListener(obj: Any) {
        jsEngine.sendEvent("HYPRCacheListener", obj)
    }

    /**
     * Notifies the JavaScript that the preloaded instance was removed.
     *
     * @param viewModelIdentifier - view identifier
     */
    override fun notifyPreloadRemoved(viewModelIdentifier: String) {
        // The identifier is quoted as a JS string literal so it cannot break out of the call.
        jsEngine.evaluate("HYPRPreloadController.nativePreloadDidRemove(${JSONObject.quote(viewModelIdentifier)})")
    }

    /**
     * Used to communicate new preload events to the Bridge.
     *
     * @param cachedAdJSON - ad data
     * @param adToPreload - event data
     */
    override fun sendCachedVastOffer(cachedAdJSON: String, adToPreload: JSONObject) {
        // adToPreload renders as a JSON object literal; cachedAdJSON is inserted as given, so it
        // must already be valid JSON text for the call to parse.
        jsEngine.evaluate("HYPRPreloadController.cachedVastOfferWithDirective($adToPreload, $cachedAdJSON)")
    }
}
