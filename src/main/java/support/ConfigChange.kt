/*
 * Saves a setting in the background: kind 0 saves the domain override, kind 1 the entry-URL
 * override, and any other kind DomainManager's current domain.
 */
package support

import admin.AdminServer
import core.DomainManager
import kotlinx.coroutines.CoroutineScope
import stores.AppStores

/**
 * Saves [value]: kind 0 as the domain override, 1 as the entry-URL override, 5 as
 * DomainManager's current domain.
 */
class ConfigChange(
    private val value: String,
    private val kind: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val key = when (kind) {
            0 -> AdminServer.KEY_DOMAIN_OVERRIDE
            1 -> AdminServer.KEY_ENTRY_URL_OVERRIDE
            else -> DomainManager.KEY_CURRENT_DOMAIN
        }
        // apply writes to memory at once and to disk later.
        AppStores.store.edit().putString(key, value).apply()
    }
}
