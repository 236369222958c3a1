/*
 * Runs the whole preload flow against a local HTTP server. The JavaScript calls the controller's
 * methods by name, and the test waits on the main looper until the video and image are cached. It
 * then reads back what the JavaScript received and where the files are. The results are printed,
 * not asserted.
 */
package com.draratix.android.sdk.preload

import com.draratix.android.sdk.utility.hash
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The README's example, outside the default test run: it does the app's and the ad server's part
 * around the preload SDK. It serves a video and an image on 127.0.0.1, starts the SDK with the
 * server's stand-in script, drives it through JavaScript and prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class PreloadExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // The video is 256 KiB of bytes counting 0 to 255 over and over, because toByte wraps; the
        // image is 2048 zero bytes.
        MediaServer(mapOf("/ad.mp4" to ByteArray(256 * 1024) { it.toByte() }, "/logo.png" to ByteArray(2048))).use { server ->
            val js = jsEngineWithServerScript()
            // startPreload loads its disk state on the main thread, so it is started through
            // onMain.
            val controller = onMain { startPreload(context, js) }
            val video = server.url("/ad.mp4")
            val image = server.url("/logo.png")
            val imageFile = File(context.cacheDir, "draratix_images/${image.hash()}")

            js.evaluate(
                """
                HYPRCacheListener.commitVastOffer('{"identifier":"ad1","tag_parse_failures":0,"tag_download_failures":0,"mediaAssetURL":"$video"}', 'ad1');
                HYPRCacheListener.retrieveVastOffer('{"id":"ad1","vast_tag_url":"${server.url("/vast.xml")}"}');
                HYPRCacheListener.cacheVastAssetForOffer('ad1', '$video', false);
                HYPRCacheListener.preloadUIImage('$image', 64, 64, null, null, null, null);
                HYPRCacheListener.storeInstance('view1');
                """
            )
            // Waits until ad1's reported state says it is preloaded and the image file exists,
            // because both downloads finish in the background.
            idleMainUntil {
                js.json("HYPRRequestParameterManager.vastCacheStates").contains("\"preloaded\":true") && imageFile.exists()
            }

            println("Screen sent to the JavaScript: " + js.json("[HYPRPreloadController.width, HYPRPreloadController.height]"))
            println("Directives the JavaScript got: " + js.json("HYPRPreloadController.directives"))
            println("Ad states the JavaScript got: " + js.json("HYPRRequestParameterManager.vastCacheStates"))
            // A second store on the same folder finds the video under the hash of its url, which
            // is the key CacheDownloader uses.
            val store = DiskLruCacheHelperImpl(context)
            val videoPath = runBlocking {
                store.initialize()
                store.getFilePath(context, video.hash())
            }
            println("Video cached at $videoPath (${File(videoPath).length()} bytes)")
            println("Image cached at $imageFile (${imageFile.length()} bytes)")
            val webView = controller.getPreloadedWebView("view1")
            // The second call shows what the controller gives for an id it has already handed out.
            println("Web view handed out: ${webView?.javaClass?.simpleName} for ${webView?.viewModelIdentifier}; again: ${controller.getPreloadedWebView("view1")}")
            println("Removals the JavaScript got: " + js.json("HYPRPreloadController.removed"))
        }
    }
}
