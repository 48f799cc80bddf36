package routing

import com.google.gson.GsonBuilder
import httpd.HttpMethod
import httpd.HttpRequest
import httpd.HttpResponse
import httpd.HttpStatus
import fi.iki.elonen.NanoHTTPD

/**
 * Routes keyed by method, then by exact URI. Every response carries the CORS headers.
 */
class UriRouter(private val capacity: Int) {

    val routes = HashMap<HttpMethod, HashMap<String, (HttpRequest) -> HttpResponse>>()
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    fun get(uri: String, handler: (HttpRequest) -> HttpResponse) = add(HttpMethod.GET, uri, handler)

    fun post(uri: String, handler: (HttpRequest) -> HttpResponse) = add(HttpMethod.POST, uri, handler)

    private fun add(method: HttpMethod, uri: String, handler: (HttpRequest) -> HttpResponse) {
        routes.getOrPut(method) { HashMap(capacity) }[uri] = handler
    }

    fun response(status: HttpStatus, mimeType: String, body: String?): HttpResponse =
        NanoHTTPD.newFixedLengthResponse(status, mimeType, body).apply {
            addHeader("Access-Control-Allow-Origin", "*")
            addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
            addHeader("Access-Control-Allow-Headers", "x-admin-token, content-type")
        }

    fun textResponse(status: HttpStatus, text: String): HttpResponse = response(status, "text/plain", text)

    fun errorResponse(data: Any?, code: Int, message: String, status: HttpStatus): HttpResponse =
        response(status, JSON, gson.toJson(mapOf("code" to code, "message" to message, "data" to data)))

    companion object {
        private const val JSON = "application/json"

        fun jsonResponse(router: UriRouter, value: Any?): HttpResponse =
            router.response(HttpStatus.OK, JSON, router.gson.toJson(value))
    }
}
