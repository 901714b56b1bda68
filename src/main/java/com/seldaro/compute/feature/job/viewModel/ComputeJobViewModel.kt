/*
 * Exposes compute-job state held by a shared repository as read-only flows, and runs job
 * operations (submit, bulk submit, retrieve, cancel, retry, list, stats) through callback-based
 * calls on ComputeJobNetwork. Most request methods follow the same order: start loading, then
 * inside a coroutine set the repository loading flag and clear the error, send the request, and on
 * the response stop loading, call the caller's callback and launch a separate coroutine that
 * writes the success or failure result. Live log streaming keeps at most one collecting coroutine
 * in streamingJob, and each new stream replaces the previous one.
 */
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.CancelComputeJobRequest
import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.job.model.ComputeStatsResponse
import com.seldaro.compute.feature.job.model.ListComputeJobsRequest
import com.seldaro.compute.feature.job.model.RetrieveComputeJobRequest
import com.seldaro.compute.feature.job.model.RetryComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.network.ComputeJobNetwork
import com.seldaro.compute.feature.job.repository.ComputeJobRepository
import com.seldaro.compute.feature.job.repository.PaginationState
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ComputeJobViewModel : AppViewModel() {

    companion object {
        private const val TAG = "ComputeJobViewModel"
        /**
         * Reconnect backoff bounds in milliseconds: 1_000 is one second and 30_000 is thirty
         * seconds. They are internal, so other code in the same module can read them.
         */
        internal const val STREAM_RECONNECT_MIN_BACKOFF_MS = 1_000L
        internal const val STREAM_RECONNECT_MAX_BACKOFF_MS = 30_000L
    }

    val json = AppJson.json

    /**
     * Resolved once from Koin when the view model is built. The property's declared type selects
     * which binding is returned.
     */
    val repository: ComputeJobRepository = SeldaroKoin.get()
    /**
     * A getter, so repository.allJobs is read again on every access, unlike allUnFilteredJobs
     * below, which is captured once at construction.
     */
    val allJobs: StateFlow<List<ComputeJob?>> get() = repository.allJobs
    val allUnFilteredJobs: StateFlow<List<ComputeJob?>> = repository.allUnFilteredJobs

    val currentJob: StateFlow<ComputeJob?> get() = repository.currentJob

    val searchQuery: StateFlow<String?> get() = repository.searchQuery

    val liveLogs: StateFlow<List<String>> get() = repository.liveLogs

    val stats: StateFlow<ComputeStatsResponse?> get() = repository.stats
    val jobIsLoading: StateFlow<Boolean?> get() = repository.isLoading
    val error: StateFlow<String?> get() = repository.error
    val pagination: StateFlow<PaginationState?> get() = repository.pagination


    /**
     * The query emit and the search run in two separately launched coroutines, so neither is
     * ordered before the other. That is why performSearch receives the value directly rather than
     * reading searchQuery.
     */
    override fun changeSearchQuery(value: String) {
        scope.launch { repository.emitSearchQuery(value) }
        performSearch(value)
    }

    override fun performSearch(value: String) {
        scope.launch { PerformSearchEmit(this@ComputeJobViewModel, value)() }
    }

    fun submitJob(
        request: SubmitComputeJobRequest,
        callBack: (Boolean) -> Unit,
    ) {

        // startLoading runs on the calling thread before the coroutine starts. The repository
        // loading flag and error are reset inside the coroutine, so a previous error is cleared
        // before the request is sent.
        startLoading()

        scope.launch {

            repository.emitIsLoading(true)
            repository.emitError(null)

            ComputeJobNetwork.shared().submitJob(request) { response ->
                stopLoading()

                // Clearing the submit-specific loading state is launched on its own, so it may
                // finish after the callback below has already run.
                scope.launch {
                    stopSubmitLoading()
                }

                val createdJob = response?.payload
                // Success requires a non-null payload with a non-empty jobId. A null payload makes
                // jobId null, and a jobId of "" is also empty, so both take the failure branch.
                if (!createdJob?.jobId.isNullOrEmpty()) {

                    // callBack is called before the launched emitSubmittedJob is known to have
                    // finished. A caller should not assume the repository flows already hold the
                    // new job.
                    callBack(true)

                    scope.launch {
                        emitSubmittedJob(
                            createdJob = createdJob
                        )

                    }
                } else {

                    // The same message is logged whether the response, the payload or only its
                    // jobId was missing.
                    SeldaroLogger.e(TAG, "submitJob: null response or payload")
                    scope.launch {
                        SubmitJobFailureEmitter(
                            viewModel = this@ComputeJobViewModel,
                            response = response
                        ).emit()
                    }
                    // Called right after the failure emitter is launched, so the error flow may
                    // not yet hold the new error when the caller reacts to false.
                    callBack(false)
                }
            }
        }
    }


    fun bulkSubmitJobs(
        request: BulkSubmitComputeJobRequest,
        callBack: (Boolean) -> Unit,
    ) {

        startLoading()

        scope.launch {

            repository.emitIsLoading(true)
            repository.emitError(null)

            // Same order as submitJob, but the payload here is a list of created jobs.
            ComputeJobNetwork.shared().bulkSubmitJob(request) { response ->
                stopLoading()

                scope.launch {
                    bulkSubmitJobsStopLoading()
                }

                val createdJobs = response?.payload
                // An empty list of created jobs takes the failure branch, the same as a null
                // response or payload.
                if (!createdJobs.isNullOrEmpty()) {

                    callBack(true)

                    // Launched after callBack(true), so the job list may still lack the new jobs
                    // when the caller is notified.
                    scope.launch {
                        bulkSubmitJobsUpdateList(
                            createdJobs = createdJobs
                        )
                    }
                } else {

                    SeldaroLogger.e(TAG, "bulkSubmitJobs: null response or payload")
                    scope.launch {
                        bulkSubmitJobsEmitError(
                            response = response
                        )
                    }
                    callBack(false)
                }
            }
        }
    }

    fun retrieveJob(
        request: RetrieveComputeJobRequest,
        callBack: (Boolean) -> Unit,
    ) {

        startLoading()

        scope.launch {

            repository.emitIsLoading(true)
            repository.emitError(null)

            ComputeJobNetwork.shared().retrieveJob(request) { response ->
                stopLoading()

                scope.launch {
                    // Helpers like this one are constructed with the view model and then invoked
                    // with () inside the launched coroutine.
                    RetrieveJobStopLoading(this@ComputeJobViewModel)()
                }

                val fetchedJob = response?.payload
                // Uses the same jobId rule as submitJob: a null payload or an empty jobId counts
                // as a failure.
                if (!fetchedJob?.jobId.isNullOrEmpty()) {

                    callBack(true)

                    scope.launch {
                        RetrieveJobEmit(
                            viewModel = this@ComputeJobViewModel,
                            job = fetchedJob
                        )()
                    }
                } else {

                    SeldaroLogger.e(TAG, "retrieveJob: null response or payload")
                    scope.launch {
                        RetrieveJobError(
                            viewModel = this@ComputeJobViewModel,
                            response = response
                        )()
                    }
                    callBack(false)
                }
            }
        }
    }


    fun cancelJob(
        request: CancelComputeJobRequest,
        callBack: (Boolean) -> Unit,
    ) {

        startLoading()

        scope.launch {

            repository.emitIsLoading(true)
            repository.emitError(null)

            ComputeJobNetwork.shared().cancelJob(request) { response ->
                stopLoading()

                scope.launch {
                    cancelJobStopLoading()
                }

                val responseJob = response?.payload
                // Success depends only on the returned job having a non-empty jobId. The request
                // itself is not compared with the result.
                if (!responseJob?.jobId.isNullOrEmpty()) {

                    callBack(true)

                    scope.launch {
                        // Updates the list with the job as returned by the server after
                        // cancellation.
                        cancelJobUpdateList(
                            cancelledJob = responseJob,
                        )
                    }
                } else {

                    SeldaroLogger.e(TAG, "cancelJob: null response or payload")
                    scope.launch {
                        cancelJobEmitError(
                            response = response
                        )
                    }
                    callBack(false)
                }
            }
        }
    }

    fun retryJob(
        request: RetryComputeJobRequest,
        callBack: (Boolean) -> Unit,
    ) {

        startLoading()

        scope.launch {

            repository.emitIsLoading(true)
            repository.emitError(null)

            ComputeJobNetwork.shared().retryJob(request) { response ->
                stopLoading()

                scope.launch {
                    stopRetryLoading()
                }

                val retriedJob = response?.payload
                // A retried job counts as valid only with a non-empty jobId, by the same rule as
                // submit and cancel.
                if (!retriedJob?.jobId.isNullOrEmpty()) {

                    callBack(true)

                    scope.launch {
                        emitRetriedJobs(
                            retriedJob = retriedJob
                        )
                    }
                } else {

                    SeldaroLogger.e(TAG, "retryJob: null response or payload")
                    scope.launch {
                        emitRetryError(
                            response = response
                        )
                    }
                    callBack(false)
                }
            }
        }
    }


    fun listJobs(
        request: ListComputeJobsRequest,
        callBack: (Boolean) -> Unit,
    ) {

        startLoading()

        scope.launch {

            repository.emitIsLoading(true)
            repository.emitError(null)

            ComputeJobNetwork.shared().listJobs(request) { response ->
                stopLoading()

                scope.launch {
                    listJobsStopLoading()
                }

                val payload = response?.payload
                // Only a null payload counts as failure here, so an empty page of jobs is still a
                // success and reaches ListJobsEmitResults.
                if (payload != null) {

                    callBack(true)

                    scope.launch {
                        // The whole response is passed along with its payload, so the helper can
                        // read fields beyond the job list.
                        ListJobsEmitResults(
                            viewModel = this@ComputeJobViewModel,
                            jobs = payload,
                            response = response
                        )()
                    }
                } else {

                    SeldaroLogger.e(TAG, "listJobs: null response or payload")
                    scope.launch {
                        ListJobsEmitError(
                            viewModel = this@ComputeJobViewModel,
                            response = response
                        )()
                    }
                    callBack(false)
                }
            }
        }
    }


    /**
     * Unlike the other requests, this method touches neither loading state nor the error flow.
     */
    fun refreshStats(
        callBack: (Boolean) -> Unit,
    ) {

        scope.launch {

            ComputeJobNetwork.shared().getStats() { response ->

                if (response != null) {

                    scope.launch {
                        RefreshStatsEmit(
                            viewModel = this@ComputeJobViewModel,
                            response = response,


                            )()
                    }
                    // Called after the stats emit is launched, so the stats flow may still hold
                    // the previous value.
                    callBack(true)
                } else {

                    SeldaroLogger.e(TAG, "refreshStats: null response")
                    callBack(false)
                }
            }
        }
    }


    fun clearLiveLogs() {
        repository.clearLogs()
    }

    fun appendLiveLogs(lines: List<String>) {
        repository.appendLogs(lines)
    }

    /**
     * Coroutine collecting the live logs started by [streamLogs].
     * Call [stopStreaming] to cancel it.
     */
    private var streamingJob: Job? = null

    /**
     * The previous stream is cancelled and the logs are cleared before the new coroutine starts,
     * so lines from an earlier job are not kept under the new jobId.
     */
    fun streamLogs(jobId: String) {
        stopStreaming()
        clearLiveLogs()

        // The reference is kept so that stopStreaming, or the next streamLogs call, can cancel
        // this collection.
        streamingJob = scope.launch {
            streamJobLogs(jobId)
        }
    }

    fun stopStreaming() {
        // Cancellation is cooperative, so the coroutine stops at its next suspension point.
        // Setting the field to null makes a repeated call a no-op.
        streamingJob?.cancel()
        streamingJob = null
    }

}
