package httpd

import fi.iki.elonen.NanoHTTPD
import scheduling.TaskScheduler

typealias HttpResponse = NanoHTTPD.Response
typealias HttpStatus = NanoHTTPD.Response.Status
typealias HttpMethod = NanoHTTPD.Method

/**
 * NanoHTTPD bound to 127.0.0.1 on [PORT]; subclasses answer an [HttpRequest].
 */
abstract class HttpServerBase : NanoHTTPD("127.0.0.1", PORT) {

    var scheduler: TaskScheduler? = null
        set(value) {
            field = value
            setAsyncRunner(value)
        }

    abstract fun serve(session: HttpRequest): HttpResponse

    override fun serve(session: IHTTPSession): HttpResponse = serve(HttpRequest(session))

    companion object {
        const val PORT = 8765
    }
}
