package com.seldaro.compute.feature.node.network

import com.seldaro.compute.feature.node.model.RotateNodeKeyRequest
import com.seldaro.compute.feature.node.model.RotateNodeKeyResponse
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
import kotlinx.serialization.builtins.nullable
import java.util.concurrent.CancellationException

class ComputeNodeNetwork : BaseNetwork(), IComputeNodeNetwork {

    // Posts once with a fresh Idempotency-Key header. An HTTP error, a blank body
    // or any failure other than cancellation hands null to the callback.
    override suspend fun rotateKey(request: RotateNodeKeyRequest, onResult: (RotateNodeKeyResponse?) -> Unit) {
        val name = "rotateKey"
        val target = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/rotate-key")
        try {
            // The key is made once per call, so calling rotateKey again sends a new key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(target) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val raw = response.bodyAsText()
            if (!response.status.isSuccess()) { SeldaroLogger.e("ComputeNodeNetwork", "shared: HTTP ${response.status.value}"); onResult(null); return }
            // A blank success body is not decoded.
            if (raw.isBlank()) { onResult(null); return }
            // The nullable serializer lets a literal JSON null body reach the callback as null
            // instead of throwing.
            onResult(decoder.decodeFromString(RotateNodeKeyResponse.serializer().nullable, raw))
        } catch (t: Throwable) {
            // Cancellation must propagate so the calling coroutine stops; catching it would turn a
            // cancelled call into a null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeNodeNetwork", "$name failed: ${t.message}", t)
            onResult(null)
        }
    }

}
