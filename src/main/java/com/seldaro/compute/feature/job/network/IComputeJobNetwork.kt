/*
 * Sets out the compute-job network calls. Each request-style call is a suspend function that
 * passes its result to a callback instead of returning it, and the callback receives a nullable
 * response. Job logs come back as a Flow of strings instead.
 */
package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobResponse
import com.seldaro.compute.feature.job.model.CancelComputeJobRequest
import com.seldaro.compute.feature.job.model.ComputeStatsResponse
import com.seldaro.compute.feature.job.model.ListComputeJobsRequest
import com.seldaro.compute.feature.job.model.ListComputeJobsResponse
import com.seldaro.compute.feature.job.model.RetrieveComputeJobRequest
import com.seldaro.compute.feature.job.model.RetrieveComputeJobResponse
import com.seldaro.compute.feature.job.model.RetryComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse

import kotlinx.coroutines.flow.Flow

interface IComputeJobNetwork {
    /**
     * The callback takes a nullable type, so every caller must handle a null response.
     */
    suspend fun submitJob(request: SubmitComputeJobRequest, onResult: (SubmitComputeJobResponse?) -> Unit)
    suspend fun bulkSubmitJob(request: BulkSubmitComputeJobRequest, onResult: (BulkSubmitComputeJobResponse?) -> Unit)
    suspend fun retrieveJob(request: RetrieveComputeJobRequest, onResult: (RetrieveComputeJobResponse?) -> Unit)
    /**
     * Uses the submit response type, so the result carries a status, a message and an optional
     * job.
     */
    suspend fun cancelJob(request: CancelComputeJobRequest, onResult: (SubmitComputeJobResponse?) -> Unit)
    suspend fun retryJob(request: RetryComputeJobRequest, onResult: (SubmitComputeJobResponse?) -> Unit)
    suspend fun listJobs(request: ListComputeJobsRequest, onResult: (ListComputeJobsResponse?) -> Unit)
    /**
     * Takes no request object, only the callback.
     */
    suspend fun getStats(onResult: (ComputeStatsResponse?) -> Unit)
    /**
     * Not a suspend function, so it can be called outside a coroutine. Log lines are received by
     * collecting the returned Flow.
     */
    fun streamJobLogs(jobId: String): Flow<String>
}
