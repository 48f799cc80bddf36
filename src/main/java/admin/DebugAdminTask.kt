/*
 * Carries out the token-guarded admin actions chosen by an integer kind: reset overrides, collect
 * logs, report the reload target, refresh the admin token, and, for any other value, report build
 * and domain status. AdminServer builds one task per request and passes it to withToken, which
 * invokes it after the token check and casts the JSON Response it returns. The actions read and
 * update shared DomainManager, TokenStore, AdminLog and preference state.
 */
package admin

import buildinfo.BuildInfo
import core.Analytics
import core.DomainManager
import jobs.ResetTask
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import routing.UriRouter
import stores.AppStores
import support.AdminLog
import support.TokenStore
import util.UrlUtils

internal class DebugAdminTask(
    private val server: AdminServer,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            // runBlocking holds the request thread until this task finishes, so the domain changes
            // below happen only after it completes.
            runBlocking(block = ResetTask(2))
            AdminLog.log("AdminPanel", "debug overrides cleared")
            // 恢复默认域名，并排到候选列表首位
            DomainManager.currentDomain = AdminServer.DEFAULT_DEBUG_DOMAIN
            // Puts the default first, drops its other copies and keeps ten at most; for example
            // [a, site-test.example, b] becomes [site-test.example, a, b].
            DomainManager.domains = (listOf(AdminServer.DEFAULT_DEBUG_DOMAIN) +
                DomainManager.domains.filter { it != AdminServer.DEFAULT_DEBUG_DOMAIN }).distinct().take(10)
            AdminLog.log("DomainManager", "Debug domain override cleared, current=${DomainManager.currentDomain}")
            // Launched on the domain manager's scope and not awaited, so the response can be sent
            // before this task finishes.
            DomainManager.scope.launch(block = ResetTask(5))
            val resolvedEntry = UrlUtils.join("https://", DomainManager.currentDomain)
            Analytics.track("admin_reset", resolvedEntry)
            UriRouter.jsonResponse(
                server.router,
                mapOf(
                    "entryUrl" to resolvedEntry
                )
            )
        }
        1 -> {
            // Copies the entries under the log lock so later logging cannot change the list being
            // serialized.
            val adminLogs = synchronized(AdminLog.lock) { AdminLog.entries.toList() }
            // Evaluates to 300, which already lies inside the 50 to 1000 range.
            val lineCount = 300.coerceIn(50, 1000)
            val logcat = try {
                // -d dumps and exits, -t limits output to the last lineCount lines, and --pid
                // keeps only this app's process.
                val process = Runtime.getRuntime().exec(
                    arrayOf(
                        "logcat",
                        "-d",
                        "-t",
                        lineCount.toString(),
                        "--pid",
                        android.os.Process.myPid().toString()
                    )
                )
                // The process is destroyed, which closes its streams, whether or not the reads
                // succeed.
                try {
                    // Standard output is read to the end before standard error, then the exit is
                    // awaited.
                    val output = process.inputStream.bufferedReader().readLines()
                    val error = process.errorStream.bufferedReader().readText()
                    process.waitFor()
                    when {
                        output.isNotEmpty() -> output
                        error.isNotBlank() -> listOf("logcat unavailable: $error")
                        else -> emptyList()
                    }
                } finally {
                    process.destroy()
                }
            } catch (error: Throwable) {
                // Any failure, including a failed exec, becomes a single explanatory line so the
                // response still returns 200.
                listOf("logcat unavailable: ${error.javaClass.simpleName}: ${error.message}")
            }
            UriRouter.jsonResponse(server.router, mapOf("admin" to adminLogs, "logcat" to logcat))
        }
        2 -> {
            // A stored override that is blank after trimming counts as absent.
            val entryOverride = AppStores.store.getString(AdminServer.KEY_ENTRY_URL_OVERRIDE, null)
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            val target = entryOverride ?: UrlUtils.join("https://", DomainManager.currentDomain)
            Analytics.track("admin_manual_reload", target)
            UriRouter.jsonResponse(server.router, mapOf("entryUrl" to target))
        }
        3 -> {
            // The returned token and its expiry go back to the client so it can send the new value
            // on later calls.
            val token = TokenStore.refresh()
            AdminLog.log("HttpServer", "admin token refreshed expiresAt=${token.expiresAtMs}")
            UriRouter.jsonResponse(server.router, mapOf("token" to token.token, "expiresAtMs" to token.expiresAtMs))
        }
        else -> {
            val entryOverride = AppStores.store.getString(AdminServer.KEY_ENTRY_URL_OVERRIDE, null)
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            val domain = DomainManager.currentDomain
            val resolvedEntry = UrlUtils.join("https://", domain)
            UriRouter.jsonResponse(
                server.router,
                mapOf(
                    "applicationId" to BuildInfo.applicationId,
                    "versionName" to BuildInfo.versionName,
                    "displayVersionName" to BuildInfo.displayVersionName(),
                    "versionCode" to BuildInfo.versionCode,
                    "env" to "qa",
                    "channel" to "normal",
                    "siteCode" to "site-test",
                    "debug" to false,
                    "adminAllowed" to true,
                    "productionRelease" to "qa".equals("prod", ignoreCase = false),
                    "currentDomain" to domain,
                    "domainOverride" to AppStores.store.getString(AdminServer.KEY_DOMAIN_OVERRIDE, null)?.trim()?.takeIf { it.isNotBlank() }.orEmpty(),
                    "entryUrl" to (entryOverride ?: resolvedEntry),
                    "entryUrlOverride" to entryOverride.orEmpty(),
                    "tokenExpiresAtMs" to TokenStore.expiresAt
                )
            )
        }
    }
}
