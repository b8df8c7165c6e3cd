/*
 * Implements the NewPipe extractor's Downloader by running each Request synchronously through one
 * shared OkHttp client. The result is converted into NewPipe's Response, including the final URL
 * after redirects.
 */
package com.tortevik.kineflixplayer

import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import java.util.ArrayList
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.TimeUnit

object NewPipeDownloader : Downloader() {
    /**
     * A single client is reused by every call, with 20-second connect and read timeouts.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    override fun execute(request: Request): Response {
        val requestBuilder = okhttp3.Request.Builder().url(request.url())

        // Add headers
        for ((headerName, headerValues) in request.headers()) {
            for (headerValue in headerValues) {
                requestBuilder.addHeader(headerName, headerValue)
            }
        }

        // Set request body
        val httpMethod = request.httpMethod() ?: "GET"
        val dataToSend = request.dataToSend()?.toRequestBody()
        // GET never gets a body, because OkHttp rejects a body on GET; other methods send
        // dataToSend, which may be null.
        requestBuilder.method(httpMethod, if (httpMethod == "GET") null else dataToSend)

        // execute blocks the calling thread until the response arrives, so it must not run on
        // Android's main thread.
        val response = client.newCall(requestBuilder.build()).execute()
        val responseCode = response.code
        val responseMessage = response.message
        val responseHeaders = response.headers
        // The whole body is read into a string; a missing body gives null.
        val responseBody = response.body?.string()
        val latestUrl = response.request.url.toString()  // final URL after redirects

        // Convert response headers to map (headers map ignores case)
        val headersMap = TreeMap<String, MutableList<String>>(String.CASE_INSENSITIVE_ORDER)
        for (i in 0 until responseHeaders.size) {
            val headerName = responseHeaders.name(i).lowercase(Locale.US)
            val headerValue = responseHeaders.value(i)
            // Names are lowercased and repeated headers accumulate, so two Set-Cookie lines become
            // one key with two values.
            headersMap.getOrPut(headerName) { ArrayList(2) }.add(headerValue)
        }

        return Response(responseCode, responseMessage, headersMap, responseBody, latestUrl)
    }
}
