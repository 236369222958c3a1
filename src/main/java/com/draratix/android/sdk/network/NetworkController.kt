/*
 * Sends an HTTP GET, rejects a status outside 2xx, and hands back a stream that counts the bytes
 * read, so a body cut short of its declared length fails instead of ending quietly.
 */
package com.draratix.android.sdk.network

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The SDK's HTTP client.
 */
internal class NetworkController {
    /**
     * GETs [url] and returns the body; a status outside 2xx, or a body that ends before its
     * Content-Length, throws an IOException.
     */
    @Throws(IOException::class)
    fun get(url: String): InputStream {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Reading responseCode sends the request; a 404, for example, disconnects and throws
        // before any body is read.
        val status = connection.responseCode
        if (status !in 200..299) {
            connection.disconnect()
            throw IOException("GET $url failed with status $status")
        }
        // This is -1 when the server sends no Content-Length, which turns the length check off.
        val length = connection.contentLengthLong
        return object : FilterInputStream(connection.inputStream) {
            private var count = 0L

            override fun read(): Int = super.read().also { if (it >= 0) count++ else checkEnd() }

            override fun read(b: ByteArray, off: Int, len: Int): Int =
                super.read(b, off, len).also { if (it >= 0) count += it else checkEnd() }

            private fun checkEnd() {
                // Checked only at end of stream: with length 100 and the stream ending after 60
                // bytes, the read throws instead of returning -1.
                if (length >= 0 && count < length) throw IOException("GET $url ended after $count of $length bytes")
            }
        }
    }
}
