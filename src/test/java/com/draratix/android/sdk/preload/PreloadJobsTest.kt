/*
 * Drives the preload controller end to end through the JavaScript bridge. Each test evaluates
 * HYPRCacheListener calls in a JsEngine and lets Robolectric's main Looper run the controller's
 * work. It then reads the journal files and cached media from disk and asks the script what it now
 * holds. Downloads come from a local MediaServer that counts the requests for each path.
 */
package com.draratix.android.sdk.preload

import com.draratix.android.sdk.core.js.JsEngine
import com.draratix.android.sdk.utility.hash
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * The jobs of the preload part, run from its start as the ad server's JavaScript calls them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
class PreloadJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Started on construction, so each test instance has its own server on a fresh port; paths not
     * listed here answer 404.
     */
    private val server = MediaServer(
        mapOf("/a.mp4" to "video a".toByteArray(), "/b.mp4" to "video b".toByteArray(), "/i.png" to "image".toByteArray(), "/j.png" to "j".toByteArray())
    )
    private val urlA = server.url("/a.mp4")
    private val urlB = server.url("/b.mp4")
    private lateinit var js: JsEngine
    private lateinit var controller: PreloadController

    @Before
    fun start() {
        js = jsEngineWithServerScript()
        controller = onMain { startPreload(context, js) }
    }

    @After
    fun stop() = server.close()

    /** The journal as it stands, or null where there is none; one being written reads as null. */
    private fun journal(name: String) = File(context.filesDir, "draratix_cache_journal_internal_$name")
        .takeIf { it.exists() }?.let { runCatching { JSONObject(it.readText()) }.getOrNull() }

    private fun asset(url: String) = journal("asset")?.optJSONObject(url.hash())

    private fun stored(url: String) = File(context.filesDir, "draratix_cache/${url.hash()}.0")

    /**
     * Tests match substrings of this text, so they depend on the key order the script writes, as
     * in the failures-then-preloaded check below.
     */
    private fun states() = js.json("HYPRRequestParameterManager.vastCacheStates")

    /**
     * Ids and URLs go inside single quotes in the script; cancel goes in bare, so the script gets
     * a boolean.
     */
    private fun cacheAsset(adId: String, url: String, cancel: Boolean = false) =
        js.evaluate("HYPRCacheListener.cacheVastAssetForOffer('$adId', '$url', $cancel)")

    /**
     * adState is JSON text passed as a JavaScript string, so it must not contain a single quote.
     */
    private fun commit(adState: String, adId: String) =
        js.evaluate("HYPRCacheListener.commitVastOffer('$adState', '$adId')")

    @Test
    fun startSendsTheScreenAndLoadsTheJournalsIntoTheJavaScript() {
        // The expected 411 by 731 matches the dp size in the Config qualifiers rather than the
        // xxhdpi pixel count.
        assertEquals("[411,731]", js.json("[HYPRPreloadController.width, HYPRPreloadController.height]"))
        commit("""{"identifier":"ad1","tag_parse_failures":1,"tag_download_failures":2}""", "ad1")
        idleMainUntil { journal("vast")?.has("ad1") == true }

        // A second engine started over the same context reads the journal written above; the media
        // failures and preloaded flag it lacks come back as 0 and false.
        val restarted = jsEngineWithServerScript()
        onMain { startPreload(context, restarted) }
        assertEquals(
            """[{"identifier":"ad1","tag_parse_failures":1,"tag_download_failures":2,"media_download_failures":0,"preloaded":false}]""",
            restarted.json("HYPRRequestParameterManager.vastCacheStates")
        )
    }

    @Test
    fun commitVastOfferStoresTheOfferAndItsAssetRecord() {
        commit("""{"identifier":"ad1","tag_parse_failures":0,"tag_download_failures":0,"mediaAssetURL":"$urlA","media_download_failures":2}""", "ad1")
        idleMainUntil { asset(urlA) != null }
        // The vast journal keeps each offer as JSON text under its id, hence parsing the string
        // again.
        assertEquals(urlA, JSONObject(journal("vast")!!.getString("ad1")).getString("mediaAssetURL"))
        assertEquals(2, asset(urlA)!!.getInt("media_download_failures"))
        assertTrue(states().contains("\"identifier\":\"ad1\""))
    }

    @Test
    fun aMalformedOfferStoresNothingAndTheControllerGoesOn() {
        commit("{not json", "bad")
        // Seeing ad1 stored after this shows that the bad offer did not stop the controller.
        commit("""{"identifier":"ad1","tag_parse_failures":0,"tag_download_failures":0}""", "ad1")
        idleMainUntil { journal("vast")?.has("ad1") == true }
        assertFalse(journal("vast")!!.has("bad"))
    }

    @Test
    fun retrieveVastOfferStoresANewTagAndAlwaysAnswersTheJavaScript() {
        js.evaluate("""HYPRCacheListener.retrieveVastOffer('{"id":"ad1","vast_tag_url":"http://tags/1"}')""")
        // This call has no tag URL, yet the expected directives show it is still answered, with
        // the URL stored by the first call.
        js.evaluate("""HYPRCacheListener.retrieveVastOffer('{"id":"ad1"}')""")
        // The length is parsed from text, so the check holds whether the engine returns an integer
        // or a double.
        idleMainUntil { js.evaluate("HYPRPreloadController.directives.length").toString().toDouble() == 2.0 }
        assertEquals("http://tags/1", JSONObject(journal("vast")!!.getString("ad1")).getString("url"))
        assertEquals(
            """[["ad1","http://tags/1"],["ad1","http://tags/1"]]""",
            js.json("HYPRPreloadController.directives.map(function (d) { return [d.directive.id, d.cachedAd.url]; })")
        )
    }

    @Test
    fun cacheVastAssetForOfferDownloadsOnceAndTellsTheJavaScript() {
        commit("""{"identifier":"ad1","tag_parse_failures":0,"tag_download_failures":0}""", "ad1")
        cacheAsset("ad1", urlA)
        cacheAsset("ad2", urlA)
        idleMainUntil { asset(urlA)?.getBoolean("is_complete") == true && states().contains("\"preloaded\":true") }
        assertEquals(1, server.requests["/a.mp4"]!!.get())
        assertEquals("video a", stored(urlA).readText())
    }

    @Test
    fun aFailedOrBrokenOffDownloadCountsAFailure() {
        val missing = server.url("/missing.mp4")
        commit("""{"identifier":"ad1","tag_parse_failures":0,"tag_download_failures":0}""", "ad1")
        // This path answers 404, which must count one failure and leave no stored file.
        cacheAsset("ad1", missing)
        idleMainUntil { asset(missing)?.getInt("media_download_failures") == 1 }
        assertFalse(asset(missing)!!.getBoolean("is_complete"))
        assertFalse(stored(missing).exists())
        assertTrue(states().contains("\"media_download_failures\":1,\"preloaded\":false"))

        server.cutOff.add("/b.mp4")
        cacheAsset("ad2", urlB)
        // Waiting on either outcome lets a truncated file wrongly marked complete fail the
        // assertion below instead of timing out.
        idleMainUntil { asset(urlB)?.let { it.getBoolean("is_complete") || it.getInt("media_download_failures") == 1 } == true }
        assertFalse(asset(urlB)!!.getBoolean("is_complete"))
        assertFalse(stored(urlB).exists())
    }

    @Test
    fun cancelStopsTheAdsRunningDownload() {
        // The latch holds the answer for a.mp4 until countDown, so that download is still running
        // when the cancel arrives.
        val gate = CountDownLatch(1).also { server.gates["/a.mp4"] = it }
        cacheAsset("ad1", urlA)
        idleMainUntil { server.requests["/a.mp4"] != null }
        cacheAsset("ad1", urlB, cancel = true)
        // One pass of the Looper lets the cancel be handled while a.mp4 is still held.
        idleMainUntil { true }
        gate.countDown()
        idleMainUntil { asset(urlB)?.getBoolean("is_complete") == true }
        assertFalse(asset(urlA)!!.getBoolean("is_complete"))
        // A cancelled download is expected neither to complete nor to count a failure.
        assertEquals(0, asset(urlA)!!.getInt("media_download_failures"))
    }

    @Test
    fun removeVastOfferDropsTheOfferAndAssetsNoOtherAdUses() {
        js.evaluate("""HYPRCacheListener.retrieveVastOffer('{"id":"ad1","vast_tag_url":"http://tags/1"}')""")
        cacheAsset("ad1", urlA)
        cacheAsset("ad2", urlA)
        cacheAsset("ad1", urlB)
        idleMainUntil { asset(urlB)?.getBoolean("is_complete") == true && journal("vast")?.has("ad1") == true }

        js.evaluate("HYPRCacheListener.removeVastOffer('ad1')")
        idleMainUntil { asset(urlB) == null && journal("vast")?.has("ad1") == false }
        assertFalse(journal("vast")!!.has("ad1"))
        assertFalse(stored(urlB).exists())
        assertTrue(stored(urlA).exists())
        // Only ad2 stays listed on the shared asset, so its record and file survive.
        assertEquals("[\"ad2\"]", asset(urlA)!!.getJSONArray("ad_ids").toString())
    }

    @Test
    fun resetVastCacheClearsEverythingAndLaterDownloadsStillRun() {
        commit("""{"identifier":"ad1","tag_parse_failures":0,"tag_download_failures":0}""", "ad1")
        cacheAsset("ad1", urlA)
        idleMainUntil { asset(urlA)?.getBoolean("is_complete") == true }

        // No wait follows, because the journals and file are expected gone as soon as the call
        // returns true.
        assertEquals(true, js.evaluate("HYPRCacheListener.resetVastCache()"))
        assertNull(journal("vast"))
        assertNull(journal("asset"))
        assertFalse(stored(urlA).exists())

        cacheAsset("ad1", urlB)
        idleMainUntil { asset(urlB)?.getBoolean("is_complete") == true }
        assertNull(asset(urlA))
    }

    @Test
    fun preloadedImagesLandInTheImageFolderOnce() {
        val image = server.url("/i.png")
        js.evaluate("HYPRCacheListener.preloadUIImage('$image', 10, 10, null, null, null, null)")
        // Images go under cacheDir, not filesDir, named by the URL's hash with no suffix.
        val file = File(context.cacheDir, "draratix_images/${image.hash()}")
        idleMainUntil { file.exists() && file.readText() == "image" }
        val second = server.url("/j.png")
        js.evaluate("HYPRCacheListener.preloadPortraitImage('$image', 10, 10, true)")
        js.evaluate("HYPRCacheListener.preloadPortraitImage('$second', 10, 10, true)")
        idleMainUntil { File(context.cacheDir, "draratix_images/${second.hash()}").exists() }
        // Read once j.png has landed, after the repeat for i.png was sent ahead of it; a count of
        // 1 means the repeat used the stored image.
        assertEquals(1, server.requests["/i.png"]!!.get())
    }

    @Test
    fun aPreloadedWebViewIsHandedOutOnce() {
        js.evaluate("HYPRCacheListener.storeInstance('view1')")
        idleMainUntil { true }
        // The stored view is handed out once and then forgotten, so the second call gets null.
        assertEquals("view1", controller.getPreloadedWebView("view1")!!.viewModelIdentifier)
        assertNull(controller.getPreloadedWebView("view1"))
        js.evaluate("HYPRCacheListener.removeInstance('view2')")
        // view1 is expected here even though only view2 went through removeInstance, and view2 was
        // never stored.
        assertEquals("[\"view1\",\"view2\"]", js.json("HYPRPreloadController.removed"))
    }
}
