package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.compute.feature.template.model.ReviewComputeTemplateRequest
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
import kotlinx.serialization.builtins.nullable

// Submits a compute template for review and passes the decoded result (or null on failure) to a callback.
class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {
    /**
     * Unless cancelled, onResult is called exactly once, with null on HTTP errors, blank bodies or
     * any thrown failure.
     */
    override suspend fun reviewTemplate(
        request: ReviewComputeTemplateRequest,
        onResult: (RetrieveComputeTemplateResponse?) -> Unit,
    ) {
        val path = "/templates/marketplace/review"
        val functionName = "reviewTemplate"
        val apiPath = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        try {
            val idem = IdempotencyKey.fresh()
            val httpResponse: HttpResponse =
                seldaroClient.post(urlString = apiPath) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idem)
                    setBody(request)
                }
            val rawBody = httpResponse.bodyAsText()
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("ComputeTemplateNetwork", "shared: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            // An empty body would fail to decode, so it is reported as null here instead of being
            // logged as an error.
            if (rawBody.isBlank()) {
                onResult(null)
                return
            }
            // The nullable serializer lets a literal JSON null body reach onResult as null rather
            // than throw.
            onResult(decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer().nullable, rawBody))
        } catch (e: Throwable) {
            // Rethrown so coroutine cancellation still propagates; in that case onResult is never
            // called.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeTemplateNetwork", "$functionName failed: ${e.message}", e)
            onResult(null)
        }
    }

}
