package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.SubmitFromTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitFromTemplateResponse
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
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.builtins.nullable

class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    // Posts a template submission with a fresh idempotency key and reports the decoded
    // response, or null on any failure, through the callback.
    override suspend fun submitFromTemplate(
        request: SubmitFromTemplateRequest,
        onResult: (SubmitFromTemplateResponse?) -> Unit,
    ) {
        val label = "submitFromTemplate"
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/submit")
        try {
            // One key is made per call and sent with this single attempt, so calling again
            // produces a different key.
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
            // An empty or whitespace-only body counts as no result rather than going to the
            // decoder, which would throw.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // The nullable serializer lets a literal JSON null decode to null instead of failing.
            onResult(decoder.decodeFromString(SubmitFromTemplateResponse.serializer().nullable, body))
        } catch (t: Throwable) {
            // Cancellation must propagate so the coroutine actually stops; without this rethrow
            // the catch-all would turn it into an ordinary null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeTemplateNetwork", "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

}
