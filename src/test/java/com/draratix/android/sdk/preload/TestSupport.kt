/*
 * Test helpers that pump Robolectric's paused main Looper until a condition holds and run
 * coroutines on Dispatchers.Main through it. They also build engines loaded with the script, and
 * run a local HTTP server whose answers can be counted, held back or cut short.
 */
package com.draratix.android.sdk.preload

import android.os.Looper
import com.draratix.android.sdk.core.js.JsEngine
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the main Looper's tasks until [done], as work on Dispatchers.Main needs.
 */
internal fun idleMainUntil(done: () -> Boolean) {
    // 1000 rounds of 10 ms sleeps give about ten seconds; the sleeps let server and download
    // threads move on between passes.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        // The check comes after the idle, so idleMainUntil { true } drains the queue once.
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out waiting on the main Looper")
}

/**
 * Runs [block] on Dispatchers.Main and returns its result.
 */
internal fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
    val job = CoroutineScope(Dispatchers.Main).async(block = block)
    idleMainUntil { job.isCompleted }
    // The job has finished by now, so await returns at once with the result or rethrows the
    // block's exception.
    return runBlocking { job.await() }
}

/**
 * A JsEngine holding the ad server's stand-in script.
 */
internal fun jsEngineWithServerScript() = JsEngine().apply { evaluate(File("stubs/ad-server.js").readText()) }

/**
 * JSON text of a JavaScript value.
 */
internal fun JsEngine.json(expression: String) = evaluate("JSON.stringify($expression)").toString()

/**
 * Serves [bodies] by path on 127.0.0.1 and counts the requests of each path; other paths get 404.
 * A path with a latch in [gates] is answered once the latch opens; one in [cutOff] breaks off
 * before the length it announces.
 */
internal class MediaServer(private val bodies: Map<String, ByteArray>) : Closeable {
    val requests = ConcurrentHashMap<String, AtomicInteger>()
    val gates = ConcurrentHashMap<String, CountDownLatch>()
    val cutOff: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // Counted before waiting on a gate, so a held request already shows in requests.
            requests.getOrPut(path) { AtomicInteger() }.incrementAndGet()
            gates[path]?.await()
            val body = bodies[path]
            // For a cut-off path the header announces 100 bytes more than are written (107 for
            // "video b"), so the client sees the stream end early; -1 sends the 404 with no body.
            val length = body?.let { it.size + if (path in cutOff) 100L else 0L } ?: -1
            exchange.sendResponseHeaders(if (body == null) 404 else 200, length)
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}
