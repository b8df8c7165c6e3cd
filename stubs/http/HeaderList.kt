// Stand-in for the header list: OkHttp's Headers
package http

typealias HeaderList = okhttp3.Headers
fun HeaderList(namesAndValues: Array<out String>) = okhttp3.Headers.headersOf(*namesAndValues)
