package unnamed

import android.util.Log

/** The app's log: one tag per part, errors at error level. */
object AppLog {
    fun log(tag: String, message: String, isError: Boolean) {
        if (isError) Log.e(tag, message) else Log.i(tag, message)
    }

    /** "ClassName: message", for log lines about a failure. */
    fun describe(error: Throwable): String =
        error.message?.let { "${error.javaClass.simpleName}: $it" } ?: error.javaClass.simpleName
}
