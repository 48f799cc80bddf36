/*
 * Validates and applies admin overrides for the entry URL (kind 0) or the site domain (any other
 * kind), taking the value from the request via AdminServer.param. Invalid input throws
 * IllegalArgumentException, which withToken turns into a 400 response. A valid value is applied
 * through a blocking ConfigChange before the reply echoes what was stored.
 */
package admin

import android.net.Uri
import core.Analytics
import core.DomainManager
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.HostUtils
import routing.UriRouter
import support.AdminLog
import support.ConfigChange
import java.util.Locale

internal class OverrideTask(
    private val server: AdminServer,
    private val request: IHTTPSession,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val value = server.param(request, "entryUrl")
            val trimmed = value.trim()
            // 补全协议后只接受带主机名的 http/https 地址
            val entryUrl = if (!trimmed.isBlank()) {
                val withScheme = if (!trimmed.contains("://")) "https://$trimmed" else trimmed
                val uri = Uri.parse(withScheme)
                val scheme = uri.scheme?.lowercase(Locale.ROOT)
                val host = uri.host
                if ((scheme != "http" && scheme != "https") || host == null || host.isBlank()) null else withScheme
            } else {
                null
            } ?: throw IllegalArgumentException("Entry URL must start with http:// or https://")
            runBlocking(block = ConfigChange(entryUrl, 1))
            AdminLog.log("AdminPanel", "entry url override set to $entryUrl")
            Analytics.track("admin_entry_url_override", entryUrl)
            UriRouter.jsonResponse(server.router, mapOf("entryUrl" to entryUrl))
        }
        else -> {
            val value = server.param(request, "domain")
            val host = HostUtils.normalizeHost(value)
                ?: throw IllegalArgumentException("Domain must be a valid host")
            runBlocking(block = ConfigChange(host, 0))
            AdminLog.log("AdminPanel", "domain override set to $host")
            // 将覆盖域名设为当前域名，并排到候选列表首位
            val normalized = HostUtils.normalizeHost(host)
            if (normalized != null) {
                DomainManager.currentDomain = normalized
                // Putting the host first and then applying distinct drops its older position; the
                // list is capped at ten.
                DomainManager.domains = (listOf(normalized) + DomainManager.domains).distinct().take(10)
                // Clears the failure count only when the host is already tracked.
                DomainManager.failureCounts[normalized]?.set(0)
                AdminLog.log("DomainManager", "Debug domain override applied: $normalized")
                DomainManager.scope.launch(block = ConfigChange(normalized, 5))
            }
            Analytics.track("admin_domain_override", "https://$host")
            UriRouter.jsonResponse(server.router, mapOf("domain" to host))
        }
    }
}
