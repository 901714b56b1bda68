// Stand-in for the maker's core library (com.seldaro.core), which no registry serves.
package com.seldaro.core.log

/**
 * Writes tagged log lines: errors to standard error, debug lines to standard output.
 */
object SeldaroLogger {
    fun e(tag: String, message: String) {
        System.err.println("E/$tag: $message")
    }

    fun e(tag: String, message: String, throwable: Throwable) {
        System.err.println("E/$tag: $message (${throwable::class.simpleName})")
    }

    fun d(tag: String, message: String) {
        println("D/$tag: $message")
    }
}
