/*
 * Writes each tracked event and its value as one info line in the Android log.
 */
package core

import android.util.Log

/**
 * Stand-in: no analytics service is part of this project, so each event is recorded in the
 * Android log.
 */
object Analytics {
    fun track(event: String, value: String) {
        Log.i("Analytics", "$event $value")
    }
}
