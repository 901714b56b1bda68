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
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

// deleteNode posts a node action and reports the decoded result.
class ComputeNodeNetwork : BaseNetwork(), IComputeNodeNetwork {

    /**
     * Null reaches onResult on HTTP errors, empty or null bodies and exceptions.
     */
    override suspend fun deleteNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit) {
        val path = "/nodes/delete"
        val label = "deleteNode"
        val fullUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        try {
            // Each call draws its own key, so calling deleteNode again sends a different key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(fullUrl) {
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

            // Blank text would fail to decode, so it is reported as null directly.
            if (body.isBlank()) {
                onResult(null)
            } else {
                // The nullable serializer makes a JSON null body decode to null instead of
                // throwing.
                onResult(decoder.decodeFromString(NodeActionResponse.serializer().nullable, body))
            }

        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine stops; catching it here would turn a
            // cancel into a logged failure and a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeNodeNetwork", "$label failed: ${e.message}", e)
            onResult(null)
        }
    }

}
