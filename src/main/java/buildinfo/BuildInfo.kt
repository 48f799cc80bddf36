/*
 * Holds fixed build constants; displayVersionName gives "1.0 (1)".
 */
package buildinfo

object BuildInfo {
    const val applicationId = "com.openvision.come"
    const val versionName = "1.0"
    const val versionCode = 1

    fun displayVersionName() = "$versionName ($versionCode)"
}
