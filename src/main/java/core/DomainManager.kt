/*
 * Keeps the current domain, a domain list and per-domain failure counters, plus an IO scope for
 * background work. The current domain comes from the saved preference, or from the debug default
 * when none is saved.
 */
package core

import admin.AdminServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import stores.AppStores
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The app's current domain and its candidates, first one first. */
object DomainManager {
    const val KEY_CURRENT_DOMAIN = "domain_manager_current_domain"

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * This is read when DomainManager is first used, so AppStores.store must already be set by
     * then.
     */
    @Volatile
    var currentDomain: String =
        AppStores.store.getString(KEY_CURRENT_DOMAIN, null) ?: AdminServer.DEFAULT_DEBUG_DOMAIN

    @Volatile
    var domains: List<String> = listOf(currentDomain)

    val failureCounts = ConcurrentHashMap<String, AtomicInteger>()
}
