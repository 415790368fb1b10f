package com.brivofen.ui.util

/** App log: one line per message, with its level, on System.err (and so in the log file). */
object UiLog {
    fun d(message: String) = line("D", message)

    fun w(message: String) = line("W", message)

    fun e(throwable: Throwable, message: String) {
        line("E", message)
        throwable.printStackTrace(System.err)
    }

    private fun line(level: String, message: String) = System.err.println("$level $message")
}
