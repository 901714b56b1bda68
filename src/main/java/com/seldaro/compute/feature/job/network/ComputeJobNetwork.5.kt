package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.ComputeStatsResponse
import com.seldaro.compute.feature.job.model.ListComputeJobsRequest
import com.seldaro.compute.feature.job.model.ListComputeJobsResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.firestore
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive

class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {

    override suspend fun listJobs(
        request: ListComputeJobsRequest,
        onResult: (ListComputeJobsResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/compute", "/jobs/list")
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                // A new key is generated on every call, so each invocation counts as a distinct
                // request.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeJobNetwork", "listJobs: HTTP ${response.status.value}")
                onResult(null); return
            }
            // A successful response with an empty body is reported as null rather than passed to
            // the decoder.
            if (body.isBlank()) { onResult(null); return }
            onResult(decoder.decodeFromString<ListComputeJobsResponse?>(body))
        } catch (e: Throwable) {
            // Cancellation is rethrown so the caller's coroutine stops instead of the cancellation
            // being reported as a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeJobNetwork", "listJobs failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun getStats(
        onResult: (ComputeStatsResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/compute", "/jobs/stats")
        try {
            val response = seldaroClient.get(url)
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeJobNetwork", "getStats: HTTP ${response.status.value}")
                onResult(null); return
            }
            if (body.isBlank()) { onResult(null); return }
            onResult(decoder.decodeFromString<ComputeStatsResponse?>(body))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeJobNetwork", "getStats failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Polls the job's log document and emits each line not yet emitted;
     * the Flow ends once the document's `status` field reads "succeeded".
     */
    override fun streamJobLogs(jobId: String): Flow<String> = flow {
        val logsDoc = Firebase.firestore
            .collection("compute_job_logs")
            .document(jobId)

        // Counts the lines already emitted. For example, if the list grew from 3 to 5 entries,
        // only indices 3 and 4 are emitted.
        var cursor: Int = 0
        while (currentCoroutineContext().isActive) {
            val snapshot = logsDoc.get()
            val available = snapshot.get<List<String>?>("available").orEmpty()

            for (i in cursor until available.size) {
                emit(available[i])
            }
            // This assumes lines are only appended. If the list shrinks, the cursor drops to the
            // new size.
            cursor = available.size

            // A missing status never matches, so polling continues. The final snapshot's lines are
            // emitted before the loop stops.
            if (snapshot.get<String?>("status").equals("succeeded", ignoreCase = true)) break

            delay(LOG_POLL_INTERVAL_MS)
        }
    }

    companion object {
        /**
         * 2000 ms between snapshot reads.
         */
        private const val LOG_POLL_INTERVAL_MS = 2 * 1000L
    }
}
