package com.draratix.android.sdk.preload;

import androidx.appcompat.app.AppCompatActivity;

import com.draratix.android.sdk.api.data.CachedAd;
import com.draratix.android.sdk.api.data.CachedAsset;

import java.io.Closeable;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Closeable cache for ad data and assets. Methods taking a Continuation follow the Kotlin
 * coroutine convention: the returned Object is the result, or the suspension marker if the call
 * suspends.
 */
public interface PreloadCache extends Closeable {

    Object storeData(String adId, CachedAd data, Continuation continuation);

    Object storeItem(String url, CachedAsset assetData, Continuation continuation);

    Object clearAll(Continuation<? super Unit> continuation);

    void setListener(PreloadObserver observer);

    Object isPreloadComplete(Continuation<? super Boolean> continuation);

    Object awaitPreload(Continuation continuation);

    Map getAssets();

    /**
     * Returns without suspending, unlike loadData.
     */
    CachedAd getData(String adId);

    Object loadData(String adId, Continuation continuation);

    CachedAsset getItem(String assetId);

    Object loadItem(String assetId, Continuation continuation);

    Unit remove(String assetId);

    Object saveAsset(String assetId, String assetValue, Continuation continuation);

    Object fetchAsset(String assetId, Continuation continuation);

    CachedAsset hasAsset(String assetId);

    Object loadAd(AppCompatActivity activity, String adId, Continuation<? super String> continuation);
}
