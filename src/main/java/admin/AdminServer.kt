/*
 * Runs a loopback-only HTTP admin server whose constructor registers static asset pages and
 * token-guarded API handlers in a method-keyed route table. Each request goes through serve, which
 * looks up a handler by method and exact URI, while withToken checks the shared TokenStore before
 * running an action. Each API action is a task object whose result withToken casts to a Response.
 * Handlers read inputs through param, which prefers the query string and falls back to a JSON
 * body.
 */
package admin

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.openvision.come.services.HttpServerService
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import routing.UriRouter
import support.TokenStore

/**
 * 本地管理后台 HTTP Server
 *
 * 特点：
 * - 基于自定义 [UriRouter] 路由分发
 * - 内置 Token 鉴权拦截
 * - 统一响应 OPTIONS 预检请求
 */
class AdminServer(val context: HttpServerService) : NanoHTTPD("127.0.0.1", PORT) {

    // 纯粹的路由器
    val router = UriRouter(20)
    /**
     * Shared Gson instance used by param to decode JSON request bodies into a Map.
     */
    val gson = Gson()

    init {
        // 1. 注入任务调度器
        setAsyncRunner(DefaultAsyncRunner())

        // 2. 注册路由
        router.get("/admin", ::handleAdminPage)
        // URI matching is exact, so the trailing-slash form needs its own entry.
        router.get("/admin/", ::handleAdminPage)
        router.get("/admin.js", ::handleAdminScript)
        router.get("/admin.css", ::handleAdminStyle)

        // API：包含鉴权逻辑的封装
        router.get("/api/status", ::handleStatus)
        router.get("/api/logs", ::handleLogs)
        router.post("/api/token/refresh", ::handleRefreshToken)
        router.post("/api/config/domain", ::handleDomainOverride)
        router.post("/api/config/entry-url", ::handleEntryUrlOverride)
        router.post("/api/reload", ::handleReload)
        router.post("/api/reset", ::handleReset)

        router.post("/upload", ::handleUploadRequest)
    }

    /**
     * 核心服务入口：接管请求并转发给 Router
     */
    override fun serve(session: IHTTPSession): Response {
        // 1. 全局 CORS 预检处理
        if (Method.OPTIONS == session.method) {
            // Preflight requests get 200 with no body for every path, before route lookup or any
            // token check.
            return router.response(Status.OK, "text/plain", null)
        }

        // 2. 路由分发
        val methodRoutes = router.routes[session.method]
        // Lookup is by exact URI string, so a query string does not affect which handler is
        // chosen.
        val handler = methodRoutes?.get(session.uri)

        return if (handler != null) {
            try {
                // 执行 Handler
                handler(session)
            } catch (e: Exception) {
                // Any exception escaping a handler, including a missing asset or a failed cast in
                // withToken, becomes a 500 carrying the exception message.
                router.textResponse(Status.INTERNAL_ERROR, "Handler Error: ${e.message}")
            }
        } else {
            // 3. 404 或 405 处理
            if (router.routes.isNotEmpty() && router.routes.any { it.value.containsKey(session.uri) }) {
                // A URI registered under some other method gives 405; for example a GET to
                // /api/reset is rejected this way rather than with 404.
                router.textResponse(Status.METHOD_NOT_ALLOWED, "Method Not Allowed")
            } else {
                router.textResponse(Status.NOT_FOUND, "Not Found")
            }
        }
    }

    private fun handleAdminPage(session: IHTTPSession): Response =
        serveAsset("admin/index.html", "text/html")

    private fun handleAdminScript(session: IHTTPSession): Response =
        serveAsset("admin/admin.js", "application/javascript")

    private fun handleAdminStyle(session: IHTTPSession): Response =
        serveAsset("admin/admin.css", "text/css")

    private fun handleStatus(session: IHTTPSession): Response =
        withToken(session, DebugAdminTask(this, 4))

    private fun handleLogs(session: IHTTPSession): Response =
        withToken(session, DebugAdminTask(this, 1))

    private fun handleRefreshToken(session: IHTTPSession): Response =
        withToken(session, DebugAdminTask(this, 3))

    private fun handleDomainOverride(session: IHTTPSession): Response =
        withToken(session, OverrideTask(this, session, 1))

    private fun handleEntryUrlOverride(session: IHTTPSession): Response =
        withToken(session, OverrideTask(this, session, 0))

    private fun handleReload(session: IHTTPSession): Response =
        withToken(session, DebugAdminTask(this, 2))

    private fun handleReset(session: IHTTPSession): Response =
        withToken(session, DebugAdminTask(this, 0))

    /**
     * Checks the token and then answers with an empty JSON object; the upload body is not read
     * here.
     */
    private fun handleUploadRequest(session: IHTTPSession): Response =
        withToken(session) { UriRouter.jsonResponse(router, emptyMap<String, Any?>()) }

    /**
     * 管理后台 Token 鉴权装饰器
     */
    fun withToken(request: IHTTPSession, action: () -> Any?): Response {
        // The header takes precedence; the token query parameter is used only when no header is
        // present, and then only its first value.
        val token = request.headers["x-admin-token"] ?: request.parameters["token"]?.firstOrNull()

        // Token 需非空、与当前 Token 一致且未过期
        val now = System.currentTimeMillis()
        var valid = false
        if (token != null && !token.isBlank()) {
            // Token and expiry are read together under the store lock so a concurrent refresh
            // cannot pair one token with another expiry.
            synchronized(TokenStore.lock) {
                // Expiry is strict: a token whose expiresAt equals the current millisecond is
                // already rejected.
                if (token == TokenStore.token && now < TokenStore.expiresAt) {
                    valid = true
                }
            }
        }
        if (!valid) {
            return router.errorResponse(null, 401, "Invalid or expired token", Status.UNAUTHORIZED)
        }
        return try {
            // The action must return a Response, or the cast throws and serve answers 500.
            // Only IllegalArgumentException is mapped to 400.
            action() as Response
        } catch (e: IllegalArgumentException) {
            router.errorResponse(null, 400, e.message ?: "Bad request", Status.BAD_REQUEST)
        }
    }

    /**
     * 统一参数解析：支持 Query 参数和 Body JSON 中的同名字段
     */
    fun param(request: IHTTPSession, name: String): String {
        // A present query parameter wins even when empty, so "?domain=" returns an empty string
        // without reading the body.
        val queryValue = request.parameters[name]?.firstOrNull()
        if (queryValue != null) return queryValue

        val files = HashMap<String, String>()
        // With NanoHTTPD, a non-multipart body is placed in the map under the postData key.
        request.parseBody(files)
        val body = files["postData"].orEmpty()
        if (body.isBlank()) return ""

        // Gson maps JSON numbers to Double here, so a body value of 5 comes back as "5.0"; a
        // missing key gives an empty string.
        val payload = gson.fromJson(body, TypeToken.get(Map::class.java))
        return payload[name]?.toString().orEmpty()
    }

    fun serveAsset(path: String, mimeType: String): Response {
        // The whole asset is read into memory as text; a missing asset makes open throw and serve
        // turns that into a 500.
        val content = context.assets.open(path).bufferedReader().use { it.readText() }
        return router.response(Status.OK, mimeType, content)
    }

    internal companion object {
        /**
         * Preference keys that DebugAdminTask reads to report current overrides.
         */
        const val KEY_DOMAIN_OVERRIDE = "debug_admin_domain_override"
        const val KEY_ENTRY_URL_OVERRIDE = "debug_admin_entry_url_override"
        const val DEFAULT_DEBUG_DOMAIN = "site-test.example"
        const val PORT = 8765
    }
}
