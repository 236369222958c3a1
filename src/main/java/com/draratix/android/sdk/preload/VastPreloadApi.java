package com.draratix.android.sdk.preload;

import com.draratix.android.sdk.annotation.RetainMethodSignature;

public interface VastPreloadApi {
    @RetainMethodSignature
    void commitVastOffer(String adId, String baseUrl);

    /**
     * Callers must handle InterruptedException. The boolean reports the reset outcome.
     */
    @RetainMethodSignature
    boolean resetVastCache() throws InterruptedException;

    @RetainMethodSignature
    void removeInstance(String assetId);

    @RetainMethodSignature
    void cacheVastAssetForOffer(String adId, String assetId, boolean useNoCors);

    @RetainMethodSignature
    void preloadUIImage(String imageId, int width, int height, Float cornerRadius, Boolean useNoCor,
                        Integer widthSp, Integer heightSp);

    @RetainMethodSignature
    void preloadPortraitImage(String imageId, int width, int height, Boolean removeFromCache);

    @RetainMethodSignature
    void retrieveVastOffer(String adId);

    @RetainMethodSignature
    void removeVastOffer(String adId);

    @RetainMethodSignature
    void storeInstance(String adId);
}
