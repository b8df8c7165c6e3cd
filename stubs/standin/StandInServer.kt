// Stand-in for the outside servers the app calls: a NanoHTTPD loopback server that serves only
// what it is given (text bodies, files with or without byte ranges) and records each request.
package standin

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StandInServer : NanoHTTPD("127.0.0.1", 0) {
    data class Request(val path: String, val query: String?, val headers: Map<String, String>)

    val routes = ConcurrentHashMap<String, (IHTTPSession) -> Response>()
    private val seen = CopyOnWriteArrayList<Request>()

    val requests: List<Request> get() = seen
    val base: String get() = "http://127.0.0.1:$listeningPort"

    fun text(path: String, body: String, contentType: String = "text/plain", status: Int = 200) {
        routes[path] = { newFixedLengthResponse(statusOf(status), contentType, body) }
    }

    fun file(path: String, bytes: ByteArray, ranges: Boolean = true, contentType: String = "application/octet-stream") {
        routes[path] = { session -> if (ranges) ranged(session, bytes, contentType) else whole(bytes, contentType) }
    }

    override fun serve(session: IHTTPSession): Response {
        if (session.method == Method.POST || session.method == Method.PUT) session.parseBody(HashMap())
        seen += Request(session.uri, session.queryParameterString?.takeIf { session.parameters.isNotEmpty() }, HashMap(session.headers))
        val route = routes[session.uri] ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found")
        // A HEAD answer keeps its headers (Content-Length, Accept-Ranges) and sends no body.
        return route(session).apply { if (session.method == Method.HEAD) data = ByteArrayInputStream(ByteArray(0)) }
    }

    /**
     * NanoHTTPD by default gzips text responses when the client accepts gzip, but this server
     * never compresses, so bodies and Content-Length arrive exactly as given.
     */
    override fun useGzipWhenAccepted(r: Response) = false

    private fun whole(bytes: ByteArray, type: String) =
        newFixedLengthResponse(Response.Status.OK, type, ByteArrayInputStream(bytes), bytes.size.toLong())

    private fun ranged(session: IHTTPSession, bytes: ByteArray, type: String): Response {
        val total = bytes.size.toLong()
        // Only a single range matches here, so a multi-range header such as bytes=0-1,4-5 fails
        // the regex and gets the whole file with status 200.
        val range = session.headers["range"]?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        val response = if (range == null) whole(bytes, type) else {
            val (a, b) = range.destructured
            val start = if (a.isEmpty()) maxOf(0, total - (b.toLongOrNull() ?: 0)) else a.toLong()
            val end = if (a.isEmpty() || b.isEmpty()) total - 1 else minOf(b.toLong(), total - 1)
            if (a.isEmpty() && b.isEmpty() || start > end) {
                newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "")
                    .apply { addHeader("Content-Range", "bytes */$total") }
            } else {
                newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, type,
                    ByteArrayInputStream(bytes, start.toInt(), (end - start + 1).toInt()), end - start + 1)
                    .apply { addHeader("Content-Range", "bytes $start-$end/$total") }
            }
        }
        return response.apply { addHeader("Accept-Ranges", "bytes") }
    }

    private fun statusOf(code: Int): Response.IStatus = Response.Status.lookup(code) ?: object : Response.IStatus {
        override fun getDescription() = "$code Status"
        override fun getRequestStatus() = code
    }
}
