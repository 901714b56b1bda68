// Stand-in for the maker's core library (com.seldaro.core), which no registry serves.
package com.seldaro.core.app

import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * The base of the view models: a coroutine scope, a count of requests in flight, and the search
 * hooks a view model may override.
 */
abstract class AppViewModel {
    val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("AppViewModel"))

    private val loadingCount = MutableStateFlow(0)

    fun startLoading() {
        loadingCount.update { it + 1 }
    }

    fun stopLoading() {
        loadingCount.update { (it - 1).coerceAtLeast(0) }
    }

    open fun changeSearchQuery(value: String) {}

    open fun performSearch(value: String) {}
}
