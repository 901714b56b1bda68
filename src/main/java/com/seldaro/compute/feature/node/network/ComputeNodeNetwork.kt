package com.seldaro.compute.feature.node.network

import com.seldaro.compute.feature.node.model.ListComputeNodesRequest
import com.seldaro.compute.feature.node.model.ListComputeNodesResponse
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

class ComputeNodeNetwork : BaseNetwork(), IComputeNodeNetwork {

    companion object {
        private const val TAG = "ComputeNodeNetwork"
    }

    /** Shared JSON POST + decode; a failed status, blank body or error passes null to [onResult]. */
    private suspend inline fun <reified REQ, reified RESP> post(
        path: String,
        request: REQ,
        label: String,
        crossinline onResult: (RESP?) -> Unit,
    ) {
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/compute", path)
        try {
            // A new key is drawn on every call, so each post carries its own Idempotency-Key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank body cannot be decoded, so it goes straight to null instead of throwing.
            if (body.isBlank()) {
                onResult(null)
            } else {
                // Decoding as nullable RESP lets a literal JSON null body arrive as null.
                onResult(decoder.decodeFromString<RESP?>(body))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, rather than being caught below and
            // reported as a null result.
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Any failure reaches onResult as null, not as an exception.
     */
    override suspend fun listNodes(request: ListComputeNodesRequest, onResult: (ListComputeNodesResponse?) -> Unit) {
        post<ListComputeNodesRequest, ListComputeNodesResponse>("/nodes/list", request, "listNodes", onResult)
    }

}
