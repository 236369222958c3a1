package com.draratix.android.sdk.preload;

import com.draratix.android.sdk.annotation.RetainMethodSignature;
import com.draratix.android.sdk.webview.AdWebView;

public interface VastPreloader extends VastPreloadApi {
    void clearCache();
    @Override
    @RetainMethodSignature
    void removeInstance(String assetId);
    @Override
    @RetainMethodSignature
    void removeVastOffer(String adId);
    @Override
    @RetainMethodSignature
    void retrieveVastOffer(String handle);
    @Override
    @RetainMethodSignature
    boolean resetVastCache() throws InterruptedException;
    @Override
    @RetainMethodSignature
    void commitVastOffer(String adId, String content);
    @Override
    @RetainMethodSignature
    void cacheVastAssetForOffer(String adId, String assetId, boolean largeAsset);
    /**
     * Parameter names here differ from VastPreloadApi's. Java binds arguments by position, so the
     * parent's order still applies.
     */
    @Override
    @RetainMethodSignature
    void preloadUIImage(String url, int width, int height, Float cornerRadius, Boolean isUrl,
                        Integer assetId, Integer preloadId);
    @Override
    @RetainMethodSignature
    void preloadPortraitImage(String placement, int width, int height, Boolean isOverlay);
    @Override
    @RetainMethodSignature
    void storeInstance(String adContentString);
    AdWebView createWebView(String handle);
}
