package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.CancelComputeJobRequest
import com.seldaro.compute.feature.job.model.RetryComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Posts compute-job commands as JSON and reports the outcome through onResult, which runs exactly
 * once unless the coroutine is cancelled.
 */
class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {

    // ── Compute jobs ──────────────────────────────────────────────────────

    override suspend fun cancelJob(
        request: CancelComputeJobRequest,
        onResult: (SubmitComputeJobResponse?) -> Unit,
    ) {
        val path  = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/cancel")

        try {
            // A new key is made on every call, so calling cancelJob again is not deduplicated
            // against the earlier call by this key.
            val idemKey = IdempotencyKey.fresh()
            val httpResponse: HttpResponse = seldaroClient.post(path) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val json: String = httpResponse.bodyAsText()
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("ComputeJobNetwork", "cancelJob: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            // An empty body would make decoding throw, so it is reported as null here without
            // logging an error.
            if (json.isBlank()) {
                onResult(null)
                return
            }
            // A literal JSON null also decodes to a null response.
            val response: SubmitComputeJobResponse? = decoder.decodeFromString<SubmitComputeJobResponse?>(json)
            onResult(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("ComputeJobNetwork", "cancelJob failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow and result rules as cancelJob, against the retry endpoint.
     */
    override suspend fun retryJob(
        request: RetryComputeJobRequest,
        onResult: (SubmitComputeJobResponse?) -> Unit,
    ) {
        val path  = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/retry")

        try {
            val idemKey = IdempotencyKey.fresh()
            val httpResponse: HttpResponse = seldaroClient.post(path) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val json: String = httpResponse.bodyAsText()
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("ComputeJobNetwork", "retryJob: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            if (json.isBlank()) {
                onResult(null)
                return
            }
            val response: SubmitComputeJobResponse? = decoder.decodeFromString<SubmitComputeJobResponse?>(json)
            onResult(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("ComputeJobNetwork", "retryJob failed: ${e.message}", e)
            onResult(null)
        }
    }

}
