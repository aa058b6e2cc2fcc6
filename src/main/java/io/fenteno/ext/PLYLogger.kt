package io.fenteno.ext

import android.util.Log

internal enum class LogLevel { DEBUG, INFO, WARN, ERROR }

/** The library's log, written to android.util.Log under one tag. */
internal object PLYLogger {
    private const val TAG = "Fenteno"

    fun internalLog(message: String, throwable: Throwable? = null, level: LogLevel = LogLevel.DEBUG) {
        when (level) {
            LogLevel.DEBUG -> Log.d(TAG, message, throwable)
            LogLevel.INFO -> Log.i(TAG, message, throwable)
            LogLevel.WARN -> Log.w(TAG, message, throwable)
            LogLevel.ERROR -> Log.e(TAG, message, throwable)
        }
    }

    fun d(message: String) = internalLog(message, level = LogLevel.DEBUG)

    fun i(message: String) = internalLog(message, level = LogLevel.INFO)

    fun e(message: String) = internalLog(message, level = LogLevel.ERROR)
}
