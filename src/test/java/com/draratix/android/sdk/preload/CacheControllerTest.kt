/*
 * Drives one CacheController through its lifecycle against a local media server. An ad is stored,
 * its asset is downloaded and found on disk, it is marked incomplete, it survives a close and
 * reload, and it is finally removed. Calls that touch the controller's state run on the main
 * thread through onMain.
 */
package com.draratix.android.sdk.preload

import androidx.appcompat.app.AppCompatActivity
import com.draratix.android.sdk.analytics.ErrorController
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.network.NetworkController
import kotlinx.coroutines.MainScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The CacheController calls that the rest of the SDK makes.
 */
@RunWith(RobolectricTestRunner::class)
class CacheControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MediaServer(mapOf("/a.mp4" to "video a".toByteArray()))
    private val url = server.url("/a.mp4")
    /**
     * Real error, network and thread-check objects, so the download really goes through the HTTP
     * server and the thread checks are live.
     */
    private val cache = CacheController(ErrorController(), context, NetworkController(), MainScope(), ThreadAssert())

    @After
    fun stop() = server.close()

    @Test
    fun cachedAssetsAreFoundMarkedForDownloadClosedAndDeleted() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).get()
        onMain { cache.loadCacheStateFromDisk() }
        // getAd hands out a record without storing it, as the empty getAds below shows; storeAd is
        // what adds it.
        val ad = cache.getAd("ad1").apply {
            url = server.url("/vast.xml")
            mediaAssetUrl = this@CacheControllerTest.url
        }
        assertTrue(onMain { cache.getAds() }.isEmpty())

        onMain {
            cache.storeAd("ad1", ad)
            cache.downloadAsset(url, "ad1")
        }
        assertEquals(mapOf("ad1" to true), onMain { cache.getPreloadStates() })
        // The asset found by url and the asset found through the ad are the same object.
        assertSame(cache.getAsset(url), cache.getAssetForAd("ad1"))
        assertEquals("video a", File(onMain { cache.getAssetFilePath(activity, url) }!!).readText())

        onMain { cache.markAssetIncomplete(url) }
        assertEquals(mapOf("ad1" to false), onMain { cache.getPreloadStates() })

        // Closed off the main thread; after this no path is given until the state is loaded again,
        // and the reload finds the file once more.
        cache.close()
        assertNull(onMain { cache.getAssetFilePath(activity, url) })
        onMain { cache.loadCacheStateFromDisk() }
        assertTrue(onMain { cache.getAssetFilePath(activity, url) } != null)

        // Unlike close, removal drops the path for good.
        onMain { cache.removeAssetFromDisk(url) }
        assertNull(onMain { cache.getAssetFilePath(activity, url) })
    }
}
