package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {
    /**
     * Every path except cancellation calls onResult exactly once, passing null for HTTP errors,
     * blank bodies and thrown exceptions, so callers cannot tell these failures apart.
     */
    override suspend fun bulkSubmitJob(
        request: BulkSubmitComputeJobRequest,
        onResult: (BulkSubmitComputeJobResponse?) -> Unit,
    ) {
        val endPoint = "/jobs/bulk"
        val fullUrl = SeldaroConfig.shared().getRestApiEndPointFor(BASE_PATH, endPoint)
        try {
            val client: HttpClient = seldaroClient
            val response = client.post {
                url(fullUrl)
                contentType(ContentType.Application.Json)
                // A fresh idempotency key accompanies each submission.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "bulkSubmitJob: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank success body yields null instead of letting the decoder throw on empty
            // input.
            if (text.isBlank()) {
                onResult(null)
                return
            }
            val decoded = decoder.decodeFromString<BulkSubmitComputeJobResponse?>(text)
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "bulkSubmitJob failed: ${e.message}", e)
            onResult(null)
        }
    }
    companion object {
        private const val TAG = "ComputeJobNetwork"
        private const val BASE_PATH = "/api/compute"
    }
}
