/*
 * Writes preferences in the background: kind 2 removes both debug overrides, and any other kind
 * saves DomainManager's current domain.
 */
package jobs

import admin.AdminServer
import core.DomainManager
import kotlinx.coroutines.CoroutineScope
import stores.AppStores

/** Kind 2 removes both debug overrides; kind 5 saves DomainManager's current domain. */
class ResetTask(private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val editor = AppStores.store.edit()
        if (kind == 2) {
            editor.remove(AdminServer.KEY_DOMAIN_OVERRIDE).remove(AdminServer.KEY_ENTRY_URL_OVERRIDE)
        } else {
            editor.putString(DomainManager.KEY_CURRENT_DOMAIN, DomainManager.currentDomain)
        }
        // apply updates the in-memory preferences at once and writes to disk later, so the file
        // may lag when invoke returns.
        editor.apply()
    }
}
