/*
 * Issues random UUID admin tokens that stay valid for twelve hours. refresh swaps the token and
 * its expiry together under lock, so the old token is forgotten.
 */
package support

import java.util.UUID

/** The admin token; [token] and [expiresAt] change together under [lock]. */
object TokenStore {
    /**
     * 12 h equals 43,200,000 ms.
     */
    private const val LIFETIME_MS = 12 * 60 * 60 * 1000L

    val lock = Any()

    @Volatile
    var token: String? = null

    @Volatile
    var expiresAt = 0L

    class Issued(val token: String, val expiresAtMs: Long)

    /** Issues a new random token; the old one stops working. */
    fun refresh(): Issued = synchronized(lock) {
        val issued = Issued(UUID.randomUUID().toString(), System.currentTimeMillis() + LIFETIME_MS)
        token = issued.token
        expiresAt = issued.expiresAtMs
        issued
    }
}
