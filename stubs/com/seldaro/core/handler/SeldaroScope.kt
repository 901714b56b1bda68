// Stand-in for the maker's core library (com.seldaro.core), which no registry serves.
package com.seldaro.core.handler

import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineExceptionHandler

object SeldaroScope {
    /** Logs a coroutine's uncaught failure under [tag] instead of letting it crash the thread. */
    fun loggingExceptionHandler(tag: String): CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, throwable ->
            SeldaroLogger.e(tag, "Uncaught coroutine failure: ${throwable.message}", throwable)
        }
}
