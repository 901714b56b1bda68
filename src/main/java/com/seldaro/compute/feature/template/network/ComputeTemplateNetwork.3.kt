package com.seldaro.compute.feature.template.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.compute.feature.template.model.CreateComputeTemplateRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

@StabilityInferred(parameters = 0)
class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    companion object

    /**
     * onResult runs exactly once: with the decoded response, or null on a non-2xx status, blank
     * body, decode error or other failure. Only cancellation skips it.
     */
    override suspend fun createTemplate(request: CreateComputeTemplateRequest, onResult: (RetrieveComputeTemplateResponse?) -> Unit) {
        val label = "createTemplate"
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/create")
        try {
            // A fresh key per call lets the server drop duplicate submissions of the same request.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeTemplateNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank success body maps to null instead of reaching the decoder, which would
            // throw.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // The nullable serializer turns a literal JSON null body into null rather than an
            // error.
            onResult(decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer().nullable, body))
        } catch (t: Throwable) {
            // Rethrown so the coroutine stops instead of receiving a null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeTemplateNetwork", "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

}
