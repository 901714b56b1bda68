package com.seldaro.compute.feature.template.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.compute.feature.template.model.ListComputeTemplatesResponse
import com.seldaro.compute.feature.template.model.ListMarketplaceComputeTemplatesRequest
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

@StabilityInferred(parameters = 0)
class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    /**
     * On every path except cancellation, onResult runs exactly once, with null for HTTP errors, an
     * empty body or any thrown error.
     */
    override suspend fun listMarketplaceTemplates(
        request: ListMarketplaceComputeTemplatesRequest,
        onResult: (ListComputeTemplatesResponse?) -> Unit
    ) {
        val label = "listMarketplaceTemplates"
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/marketplace/list")
        try {
            // A new key is made on every call, so separate calls are never taken as the same
            // request.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(route) {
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
            // An empty reply counts as no result
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // The nullable serializer lets a literal JSON null decode to a null result.
            onResult(decoder.decodeFromString(ListComputeTemplatesResponse.serializer().nullable, body))
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine stops as asked; otherwise it would be
            // logged as an error and onResult would still run.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeTemplateNetwork", "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

}
