/*
 * Starts the service under Robolectric, prints the admin page address with the current token, and
 * then blocks so the server keeps answering.
 */
package admin

import com.openvision.come.services.HttpServerService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import support.TokenStore

/**
 * The start: runs HttpServerService under Robolectric and keeps it serving until stopped
 * (`mvn test -Dtest=ServeAdmin`). Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class ServeAdmin {
    @Test
    fun serve() {
        Robolectric.buildService(HttpServerService::class.java).create()
        println("Admin server: http://127.0.0.1:${AdminServer.PORT}/admin token=${TokenStore.token}")
        // A sleep of Long.MAX_VALUE ms never ends in practice, so serving stops only when the
        // process is stopped.
        Thread.sleep(Long.MAX_VALUE)
    }
}
