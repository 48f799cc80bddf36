/*
 * Holds the app's shared preferences for background and admin code.
 */
package stores

import android.content.SharedPreferences

object AppStores {
    /** The app's preferences, set when HttpServerService is created. */
    lateinit var store: SharedPreferences
}
