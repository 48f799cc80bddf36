/*
 * Joins a scheme and host by direct concatenation, inserting no separator.
 */
package util

object UrlUtils {
    fun join(scheme: String, host: String) = scheme + host
}
