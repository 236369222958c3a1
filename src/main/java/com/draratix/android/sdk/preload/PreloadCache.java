/*
 * Declares a closeable cache of preloaded ads, keyed by ad id, and of their assets, keyed by URL.
 * Most methods use the Java shape of a Kotlin suspending function: a trailing Continuation and an
 * Object result, which holds either the value or the coroutine-suspended marker. The methods
 * without a Continuation return at once.
 */
package com.draratix.android.sdk.preload;

import androidx.appcompat.app.AppCompatActivity;

import com.draratix.android.sdk.api.data.CachedAd;
import com.draratix.android.sdk.api.data.CachedAsset;

import java.io.Closeable;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface PreloadCache extends Closeable {

    Object storeAd(String adId, CachedAd ad, Continuation continuation);

    Object storeAsset(String url, CachedAsset asset, Continuation continuation);

    Object loadCacheStateFromDisk(Continuation<? super Unit> continuation);

    void setListener(PreloadObserver observer);

    Object clearCache(Continuation<? super Boolean> continuation);

    Object getPreloadStates(Continuation continuation);

    /**
     * Raw Map with no type arguments, so callers must cast its keys and values themselves.
     */
    Map getAds();

    /**
     * Returns without suspending.
     */
    CachedAd getAd(String adId);

    Object removeAd(String adId, Continuation continuation);

    CachedAsset getAssetForAd(String adId);

    Object markAssetIncomplete(String url, Continuation continuation);

    /**
     * Returns Kotlin's Unit rather than void, and takes no Continuation, so it does not suspend.
     */
    Unit cancelDownloads(String adId);

    Object downloadAsset(String url, String adId, Continuation continuation);

    Object removeAssetFromDisk(String url, Continuation continuation);

    CachedAsset getAsset(String url);

    Object getAssetFilePath(AppCompatActivity activity, String url, Continuation<? super String> continuation);
}
