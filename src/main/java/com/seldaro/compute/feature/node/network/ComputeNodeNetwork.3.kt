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

class ComputeNodeNetwork : BaseNetwork(), IComputeNodeNetwork {

    /**
     * Posts a pause request to the compute API and passes the decoded reply to [onResult],
     * or null on an HTTP error, an empty body or a failure.
     */
    override suspend fun pauseNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit) {
        val label = "pauseNode"
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/pause")
        try {
            // A new key is made on each call, so the server can only spot repeats of this one
            // request; a later pause call counts as a separate action.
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
            // A blank body on a successful status is reported as null instead of reaching the
            // decoder.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // A body that fails to decode is caught below and also reported as null.
            onResult(decoder.decodeFromString<NodeActionResponse?>(body))
        } catch (t: Throwable) {
            // Cancellation must reach the caller's coroutine
            if (t is CancellationException) throw t
            // Apart from cancellation, every failure reaches the caller as a null result, not a
            // thrown exception.
            SeldaroLogger.e("ComputeNodeNetwork", "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

}
