package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.InstallComputeTemplateRequest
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

internal class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    /**
     * Results go through onResult: null for a non-2xx status, a blank body or any thrown error
     * except cancellation, and the decoded response otherwise.
     */
    override suspend fun installTemplate(
        request: InstallComputeTemplateRequest,
        onResult: (RetrieveComputeTemplateResponse?) -> Unit,
    ) {
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/marketplace/install")
        runCatching {
            // Fresh idempotency key for each request.
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeTemplateNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return@runCatching
            }
            // Skips decoding, which would throw on empty input.
            if (body.isBlank()) {
                onResult(null)
                return@runCatching
            }
            // The nullable serializer lets a literal JSON null body decode to null.
            val typed = decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer().nullable, body)
            onResult(typed)
        }.onFailure { e ->
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeTemplateNetwork", "installTemplate failed: ${e.message}", e)
            onResult(null)
        }
    }

    internal companion object
}
