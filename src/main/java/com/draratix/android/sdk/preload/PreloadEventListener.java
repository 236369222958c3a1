package com.draratix.android.sdk.preload;

import org.json.JSONObject;

/**
 * Tells the JavaScript the screen size, the cache listener, a removed preloaded view and a cached
 * VAST offer with its directive.
 */
public interface PreloadEventListener {
    public void sendScreenSize(int width, int height);

    public void bindCacheListener(Object obj);

    public void notifyPreloadRemoved(String viewModelIdentifier);

    public void sendCachedVastOffer(String cachedAdJSON, JSONObject adToPreload);
}
