/*
 * Lists executions for a job or for a node through ComputeExecutionNetwork and stores them in
 * ComputeExecutionRepository. Both methods share one flow, allExecutions, so it shows whichever
 * reply's write ran last. Calling listByJob and then listByNode leaves the node's list if that
 * reply is written second.
 */
package com.seldaro.compute.feature.execution.viewModel

import com.seldaro.compute.feature.execution.model.ComputeExecution
import com.seldaro.compute.feature.execution.model.ListExecutionsByJobRequest
import com.seldaro.compute.feature.execution.model.ListExecutionsByNodeRequest
import com.seldaro.compute.feature.execution.network.ComputeExecutionNetwork
import com.seldaro.compute.feature.execution.repository.ComputeExecutionRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ComputeExecutionViewModel : AppViewModel() {
    companion object {
        private const val TAG = "ComputeExecutionViewModel"
    }

    val repository: ComputeExecutionRepository = SeldaroKoin.get()

    val allExecutions: StateFlow<List<ComputeExecution>> get() = repository.allExecutions
    val executionIsLoading: StateFlow<Boolean> get() = repository.isLoading
    val error: StateFlow<String?> get() = repository.error

    /**
     * Inside the launched coroutine, loading is set and the error cleared before the request. The
     * reply clears loading, calls callBack, then launches the payload write, so callBack fires
     * before allExecutions changes.
     */
    fun listByJob(request: ListExecutionsByJobRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeExecutionNetwork.shared().listByJob(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // A non-null payload is success and replaces the list wholesale.
                response?.payload?.let { payload ->
                    callBack(true)
                    scope.launch { repository.emitAllExecutions(payload) }
                } ?: run {
                    SeldaroLogger.e(TAG, "listByJob: null response")
                    // The fixed text is used only when response is null; otherwise the reply's own
                    // message is stored.
                    scope.launch { repository.emitError(response?.message ?: "Failed to list executions") }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Same flow as listByJob, and a successful reply overwrites the executions listByJob stored.
     */
    fun listByNode(request: ListExecutionsByNodeRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeExecutionNetwork.shared().listByNode(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                response?.payload?.let { payload ->
                    callBack(true)
                    scope.launch { repository.emitAllExecutions(payload) }
                } ?: run {
                    SeldaroLogger.e(TAG, "listByNode: null response")
                    scope.launch { repository.emitError(response?.message ?: "Failed to list executions") }
                    callBack(false)
                }
            }
        }
    }
}
