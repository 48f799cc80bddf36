/*
 * Starts HttpServerService under Robolectric before each test, destroys it after, and talks to the
 * real admin server over HTTP on localhost. call sends the token as the x-admin-token header by
 * default, posts JSON bodies, and reads error bodies for codes of 400 or more. The tests cover
 * token checks, status and logs, token refresh, domain and entry-URL overrides, reset, routing and
 * the token-free admin page. TokenStore, DomainManager and the preferences are process-wide
 * singletons, so expected values are read from them rather than fixed.
 */
package admin

import com.google.gson.Gson
import com.openvision.come.services.HttpServerService
import core.DomainManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import stores.AppStores
import support.TokenStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AdminServerTest {
    private lateinit var service: ServiceController<HttpServerService>

    private class Answer(val code: Int, val type: String?, val allowOrigin: String?, val body: String) {
        fun json(): Map<*, *> = Gson().fromJson(body, Map::class.java)
    }

    @Before
    fun start() {
        service = Robolectric.buildService(HttpServerService::class.java).create()
    }

    @After
    fun stop() {
        service.destroy()
    }

    /**
     * token defaults to TokenStore.token, read anew at each call, so it follows refreshes. Pass
     * null to send no header.
     */
    private fun call(method: String, path: String, token: String? = TokenStore.token, body: String? = null): Answer {
        val connection = URL("http://127.0.0.1:${AdminServer.PORT}$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("x-admin-token", it) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("content-type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        // HttpURLConnection throws on inputStream for error codes, so those bodies must come from
        // errorStream. A null stream gives an empty body.
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return Answer(
            code,
            connection.contentType,
            connection.getHeaderField("Access-Control-Allow-Origin"),
            stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        )
    }

    @Test
    fun tokenComesFromHeaderOrQueryAndMustBeCurrent() {
        val missing = call("GET", "/api/status", token = null)
        assertEquals(401, missing.code)
        assertEquals("Invalid or expired token", missing.json()["message"])
        assertEquals(401, call("POST", "/upload", token = "wrong").code)
        assertEquals(200, call("GET", "/api/status?token=${TokenStore.token}", token = null).code)
        // The test expects a wrong header to fail even when the query carries a valid token.
        assertEquals(401, call("GET", "/api/status?token=${TokenStore.token}", token = "wrong").code)
        // Setting the expiry to now makes the current token count as expired without issuing a new
        // one.
        TokenStore.expiresAt = System.currentTimeMillis()
        assertEquals(401, call("GET", "/api/status").code)
    }

    @Test
    fun statusReportsBuildDomainAndToken() {
        val status = call("GET", "/api/status").json()
        assertEquals("com.openvision.come", status["applicationId"])
        assertEquals(DomainManager.currentDomain, status["currentDomain"])
        assertEquals("https://${DomainManager.currentDomain}", status["entryUrl"])
        assertEquals(TokenStore.expiresAt.toDouble(), status["tokenExpiresAtMs"])
    }

    @Test
    fun logsHoldAdminEntriesAndTheAppLog() {
        val logs = call("GET", "/api/logs").json()
        assertTrue((logs["admin"] as List<*>).any { "admin token=" in it.toString() })
        // Expects the logcat list to hold the service's token line in brief Android log format.
        assertTrue((logs["logcat"] as List<*>).any { "I/HttpServer: admin token=" in it.toString() })
    }

    @Test
    fun tokenRefreshRetiresTheOldToken() {
        val old = TokenStore.token
        val fresh = call("POST", "/api/token/refresh").json()
        assertEquals(TokenStore.token, fresh["token"])
        assertEquals(TokenStore.expiresAt.toDouble(), fresh["expiresAtMs"])
        assertEquals(401, call("GET", "/api/status", token = old).code)
        assertEquals(200, call("GET", "/api/status").code)
    }

    @Test
    fun domainOverrideBecomesTheCurrentDomain() {
        val answer = call("POST", "/api/config/domain", body = """{"domain":" Mirror.Example "}""")
        assertEquals("mirror.example", answer.json()["domain"])
        val status = call("GET", "/api/status").json()
        assertEquals("mirror.example", status["domainOverride"])
        assertEquals("mirror.example", status["currentDomain"])
        assertEquals("mirror.example", DomainManager.domains.first())
        // ConfigChange runs on DomainManager.scope. Joining its child jobs lets the saved
        // preference be read only after the write finishes.
        runBlocking { DomainManager.scope.coroutineContext[Job]!!.children.forEach { it.join() } }
        assertEquals("mirror.example", AppStores.store.getString(DomainManager.KEY_CURRENT_DOMAIN, null))
        assertEquals("other.example", call("POST", "/api/config/domain?domain=other.example").json()["domain"])
        assertEquals(400, call("POST", "/api/config/domain", body = """{"domain":"bad host"}""").code)
        // Sending neither a body nor a domain query parameter gives 400, while a JSON array body
        // gives 500.
        assertEquals(400, call("POST", "/api/config/domain").code)
        assertEquals(500, call("POST", "/api/config/domain", body = "[1]").code)
    }

    @Test
    fun entryUrlOverrideIsWhatReloadOpens() {
        assertEquals("https://${DomainManager.currentDomain}", call("POST", "/api/reload").json()["entryUrl"])
        val answer = call("POST", "/api/config/entry-url?entryUrl=app.example/start")
        assertEquals("https://app.example/start", answer.json()["entryUrl"])
        assertEquals("https://app.example/start", call("POST", "/api/reload").json()["entryUrl"])
        assertEquals(400, call("POST", "/api/config/entry-url", body = """{"entryUrl":"ftp://app.example"}""").code)
    }

    @Test
    fun resetClearsOverridesAndRestoresTheDefaultDomain() {
        call("POST", "/api/config/domain?domain=mirror.example")
        call("POST", "/api/config/entry-url?entryUrl=https://app.example")
        // Expects reset to drop both overrides and fall back to site-test.example as both the
        // entry URL and the current domain.
        assertEquals("https://site-test.example", call("POST", "/api/reset").json()["entryUrl"])
        val status = call("GET", "/api/status").json()
        assertEquals("", status["domainOverride"])
        assertEquals("", status["entryUrlOverride"])
        assertEquals("site-test.example", status["currentDomain"])
        // The default domain moves to the front of the list, while the earlier override stays
        // second.
        assertEquals(listOf("site-test.example", "mirror.example"), DomainManager.domains.take(2))
    }

    @Test
    fun routerAnswersUploadPreflightAndUnknownRoutes() {
        assertEquals("{}", call("POST", "/upload").body)
        // A preflight needs no token and still gets the CORS origin header.
        val preflight = call("OPTIONS", "/anything", token = null)
        assertEquals(200, preflight.code)
        assertEquals("*", preflight.allowOrigin)
        assertEquals(404, call("GET", "/nothing").code)
        // 405 means the URI exists, but only for another method.
        assertEquals(405, call("GET", "/api/reset").code)
    }

    @Test
    fun adminPageAndAssetsNeedNoToken() {
        val assets = mapOf(
            "/admin" to ("text/html" to "index.html"),
            "/admin/" to ("text/html" to "index.html"),
            "/admin.js" to ("application/javascript" to "admin.js"),
            "/admin.css" to ("text/css" to "admin.css")
        )
        for ((path, asset) in assets) {
            val answer = call("GET", path, token = null)
            assertEquals(200, answer.code)
            assertEquals(asset.first, answer.type)
            // Reads each asset from a path relative to the working directory, so the tests must
            // run from the directory holding src.
            assertEquals(File("src/main/assets/admin/${asset.second}").readText(), answer.body)
        }
    }
}
