/*
 * Records admin log lines with an ISO-8601 timestamp in a locked in-memory list, and also writes
 * them to the Android log.
 */
package support

import android.util.Log
import java.time.Instant

/** The admin panel's own log, kept in memory and written to the Android log. */
object AdminLog {
    val lock = Any()
    val entries = ArrayList<String>()

    fun log(tag: String, message: String) {
        synchronized(lock) { entries.add("${Instant.now()} $tag: $message") }
        Log.i(tag, message)
    }
}
