package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.RetrieveComputeJobRequest
import com.seldaro.compute.feature.job.model.RetrieveComputeJobResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.post
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {

    companion object {
        private const val TAG = "ComputeJobNetwork"
    }

    /**
     * Reports through onResult the decoded job, or null on a non-success status, a blank body or
     * any thrown error; cancellation is not reported and propagates instead.
     */
    override suspend fun retrieveJob(
        request: RetrieveComputeJobRequest,
        onResult: (RetrieveComputeJobResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/compute",
            "/jobs/retrieve",
        )
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieveJob: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank body would fail to decode, so it goes straight to null.
            if (text.isBlank()) {
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString<RetrieveComputeJobResponse?>(text))
        } catch (t: Throwable) {
            // Rethrown so coroutine cancellation reaches the caller instead of turning into an
            // ordinary null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "retrieveJob failed: ${t.message}", t)
            onResult(null)
        }
    }

}
