/*
 * Declares the VAST preloading calls: storing, retrieving, committing and removing cached offers,
 * caching an offer's assets, preloading images, and storing or removing instances by view-model
 * identifier. Every method carries RetainMethodSignature.
 */
package com.draratix.android.sdk.preload;

import com.draratix.android.sdk.annotation.RetainMethodSignature;

public interface VastPreloadApi {
    @RetainMethodSignature
    void commitVastOffer(String adState, String adId);

    /**
     * The only method here that returns a value and declares the checked InterruptedException, so
     * callers must handle or rethrow it.
     */
    @RetainMethodSignature
    boolean resetVastCache() throws InterruptedException;

    @RetainMethodSignature
    void removeInstance(String viewModelIdentifier);

    @RetainMethodSignature
    void cacheVastAssetForOffer(String adId, String assetURL, boolean cancelExistingDownloads);

    /**
     * The boxed Float, Boolean and Integer parameters can be passed as null, unlike the primitive
     * target sizes.
     */
    @RetainMethodSignature
    void preloadUIImage(String url, int targetWidth, int targetHeight, Float maxSize, Boolean useCache,
                        Integer animationDuration, Integer animationDelay);

    @RetainMethodSignature
    void preloadPortraitImage(String portraitUrl, int targetWidth, int targetHeight, Boolean preload);

    @RetainMethodSignature
    void retrieveVastOffer(String adToPreload);

    @RetainMethodSignature
    void removeVastOffer(String adId);

    @RetainMethodSignature
    void storeInstance(String viewModelIdentifier);
}
