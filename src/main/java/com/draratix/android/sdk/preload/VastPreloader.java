/*
 * Extends VastPreloadApi with two members of its own: a no-argument sendScreenSize and
 * getPreloadedWebView, which returns an AdWebView. It redeclares all nine inherited methods with
 * Override and RetainMethodSignature, without changing any signature.
 */
package com.draratix.android.sdk.preload;

import com.draratix.android.sdk.annotation.RetainMethodSignature;
import com.draratix.android.sdk.webview.AdWebView;

public interface VastPreloader extends VastPreloadApi {
    /**
     * Takes no size, unlike PreloadEventListener.sendScreenSize(width, height), so the width and
     * height come from the implementer rather than the caller.
     */
    void sendScreenSize();
    @Override
    @RetainMethodSignature
    void removeInstance(String viewModelIdentifier);
    @Override
    @RetainMethodSignature
    void removeVastOffer(String adId);
    @Override
    @RetainMethodSignature
    void retrieveVastOffer(String adToPreload);
    @Override
    @RetainMethodSignature
    boolean resetVastCache() throws InterruptedException;
    @Override
    @RetainMethodSignature
    void commitVastOffer(String adState, String adId);
    @Override
    @RetainMethodSignature
    void cacheVastAssetForOffer(String adId, String assetURL, boolean cancelExistingDownloads);
    @Override
    @RetainMethodSignature
    void preloadUIImage(String url, int targetWidth, int targetHeight, Float maxSize, Boolean useCache,
                        Integer animationDuration, Integer animationDelay);
    @Override
    @RetainMethodSignature
    void preloadPortraitImage(String portraitUrl, int targetWidth, int targetHeight, Boolean preload);
    @Override
    @RetainMethodSignature
    void storeInstance(String viewModelIdentifier);
    /**
     * Keyed by the same kind of viewModelIdentifier string that storeInstance and removeInstance
     * take.
     */
    AdWebView getPreloadedWebView(String viewModelIdentifier);
}
