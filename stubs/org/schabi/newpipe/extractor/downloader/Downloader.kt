// Stand-in for NewPipe Extractor's HTTP abstraction (org.schabi.newpipe.extractor.downloader).
package org.schabi.newpipe.extractor.downloader

abstract class Downloader {
    abstract fun execute(request: Request): Response
}

class Request(
    private val httpMethod: String,
    private val url: String,
    private val headers: Map<String, List<String>>,
    private val dataToSend: ByteArray?
) {
    fun httpMethod() = httpMethod
    fun url() = url
    fun headers() = headers
    fun dataToSend() = dataToSend
}

/**
 * Drops the message, headers and latest URL, which NewPipe's Response exposes.
 */
class Response(
    val responseCode: Int,
    responseMessage: String,
    responseHeaders: Map<String, List<String>>,
    val responseBody: String?,
    latestUrl: String
)
