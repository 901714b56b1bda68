package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Ktor call to `POST /api/compute/jobs/submit`.
 */
class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {

    companion object {
        private const val TAG = "ComputeJobNetwork"
    }

    /**
     * onResult receives null for non-2xx status, blank body or any thrown error.
     */
    override suspend fun submitJob(
        request: SubmitComputeJobRequest,
        onResult: (SubmitComputeJobResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/submit")
        try {
            // A new key is made on every call, so calling submitJob again counts as a separate
            // submission.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "submitJob: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // An empty success body gives null instead of a decode exception.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString<SubmitComputeJobResponse?>(body))
        } catch (e: Throwable) {
            // Rethrow cancellation so the coroutine stops as the caller asked, rather than being
            // logged and reported as a failed submission.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "submitJob failed: ${e.message}", e)
            onResult(null)
        }
    }

}
