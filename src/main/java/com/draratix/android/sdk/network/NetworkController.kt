package com.draratix.android.sdk.network

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The SDK's HTTP client.
 */
internal class NetworkController {
    /**
     * GETs [url] and returns the body; a status outside 2xx throws an IOException.
     */
    @Throws(IOException::class)
    fun get(url: String): InputStream {
        val connection = URL(url).openConnection() as HttpURLConnection
        val status = connection.responseCode
        if (status !in 200..299) {
            connection.disconnect()
            throw IOException("GET $url failed with status $status")
        }
        return connection.inputStream
    }
}
