/*
 * Validates and lower-cases DNS host names.
 */
package net

import java.util.Locale

object HostUtils {
    private val HOST_NAME = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)*")

    /** The trimmed, lower-cased host, or null when it is blank or not a valid host name. */
    fun normalizeHost(value: String): String? {
        val host = value.trim().lowercase(Locale.ROOT)
        // " Mirror.Example " becomes "mirror.example". "bad host", an empty string, or a label
        // that starts or ends with a hyphen gives null.
        return host.takeIf { it.length <= 253 && HOST_NAME.matches(it) }
    }
}
