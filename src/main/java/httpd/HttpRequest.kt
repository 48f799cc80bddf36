package httpd

import fi.iki.elonen.NanoHTTPD

class HttpRequest(private val session: NanoHTTPD.IHTTPSession) {
    val method: HttpMethod get() = session.method
    val uri: String get() = session.uri
    val headers: Map<String, String> get() = session.headers
    val params: Map<String, List<String>> get() = session.parameters

    /** A body that is neither form nor multipart lands in [files] under "postData". */
    fun parseBody(files: MutableMap<String, String>) = session.parseBody(files)
}
