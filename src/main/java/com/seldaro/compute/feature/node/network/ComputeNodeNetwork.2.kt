package com.seldaro.compute.feature.node.network

import com.seldaro.compute.feature.node.model.NodeActionRequest
import com.seldaro.compute.feature.node.model.NodeActionResponse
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
import kotlinx.serialization.decodeFromString

internal class ComputeNodeNetwork : BaseNetwork(), IComputeNodeNetwork {

    override suspend fun drainNode(
        request: NodeActionRequest,
        onResult: (NodeActionResponse?) -> Unit,
    ) = post("/nodes/drain", request, "drainNode", onResult)

    // POSTs the request with a fresh idempotency key; an error status, a blank body or a failure yields null.
    private suspend inline fun <reified Req, reified Res> post(
        path: String,
        request: Req,
        label: String,
        onResult: (Res?) -> Unit,
    ) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        try {
            // The key is created inside each call, so every invocation, including a repeat by the
            // caller, sends a different key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeNodeNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank success body skips the decoder entirely.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // Decoding as nullable Res turns a literal JSON null body into null, and a malformed
            // body throws into the catch below.
            onResult(decoder.decodeFromString<Res?>(body))
        } catch (t: Throwable) {
            // Cancellation is rethrown so the calling coroutine stops as cancelled instead of
            // being reported as a null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeNodeNetwork", "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

}
