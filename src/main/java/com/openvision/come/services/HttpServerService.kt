/*
 * Starts the admin server when the service is created and stops it when destroyed. Creation first
 * sets the shared preferences and issues a fresh admin token.
 */
package com.openvision.come.services

import admin.AdminServer
import android.app.Service
import android.content.Intent
import android.os.IBinder
import stores.AppStores
import support.AdminLog
import support.TokenStore

/** Runs the debug admin server while the service lives. */
class HttpServerService : Service() {
    private var server: AdminServer? = null

    override fun onCreate() {
        super.onCreate()
        // This must come first, because DomainManager and the preference tasks read
        // AppStores.store, which throws until it is set.
        AppStores.store = getSharedPreferences("app", MODE_PRIVATE)
        val token = TokenStore.refresh()
        AdminLog.log("HttpServer", "admin token=${token.token} expiresAt=${token.expiresAtMs}")
        server = AdminServer(this).also { it.start() }
    }

    override fun onDestroy() {
        server?.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
