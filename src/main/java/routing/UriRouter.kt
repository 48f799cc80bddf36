/*
 * Stores HTTP handlers in a map from method to exact URI, and builds fixed-length responses that
 * all carry permissive CORS headers. get and post register handlers through add, and callers look
 * up a handler as routes[method][uri]. errorResponse and jsonResponse serialize with the shared
 * Gson; errors always take the form of an object of code, message and data.
 */
package routing

import com.google.gson.GsonBuilder
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status

/**
 * Routes keyed by method, then by exact URI. Every response carries the CORS headers.
 */
class UriRouter(private val capacity: Int) {

    val routes = HashMap<Method, HashMap<String, (IHTTPSession) -> Response>>()
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    fun get(uri: String, handler: (IHTTPSession) -> Response) = add(Method.GET, uri, handler)

    fun post(uri: String, handler: (IHTTPSession) -> Response) = add(Method.POST, uri, handler)

    private fun add(method: Method, uri: String, handler: (IHTTPSession) -> Response) {
        // capacity only sizes each method's map. A second handler for the same method and URI
        // replaces the first.
        routes.getOrPut(method) { HashMap(capacity) }[uri] = handler
    }

    fun response(status: Status, mimeType: String, body: String?): Response =
        NanoHTTPD.newFixedLengthResponse(status, mimeType, body).apply {
            addHeader("Access-Control-Allow-Origin", "*")
            addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
            addHeader("Access-Control-Allow-Headers", "x-admin-token, content-type")
        }

    fun textResponse(status: Status, text: String): Response = response(status, "text/plain", text)

    fun errorResponse(data: Any?, code: Int, message: String, status: Status): Response =
        response(status, JSON, gson.toJson(mapOf("code" to code, "message" to message, "data" to data)))

    companion object {
        private const val JSON = "application/json"

        fun jsonResponse(router: UriRouter, value: Any?): Response =
            router.response(Status.OK, JSON, router.gson.toJson(value))
    }
}
