package com.seldaro.compute.feature.host.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.compute.feature.host.model.ListListingsRequest
import com.seldaro.compute.feature.host.model.ListListingsResponse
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
class ComputeMarketplaceNetwork : BaseNetwork(), IComputeMarketplaceNetwork {

    // ── ① CONSTANTS ──────────────────────────────────────────────────────────

    companion object {

        const val TAG = "ComputeMarketplaceNetwork"

        const val EP_LIST_LISTINGS               = "/marketplace/listings/list"

        const val IDEMPOTENCY_KEY_HEADER         = "Idempotency-Key"

    }

    // ── ④ LISTINGS ─────────────────────────────────────────────────────────────

    override suspend fun listListings(request: ListListingsRequest, onResult: (ListListingsResponse?) -> Unit) {
        val label = "listListings"
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", EP_LIST_LISTINGS)
        try {
            // A new key is generated on every call, so each invocation posts under a distinct
            // idempotency key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header(IDEMPOTENCY_KEY_HEADER, idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // HTTP failures, blank bodies, null payloads and exceptions all reach onResult as
            // null.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // An empty body means there is nothing to decode
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // The nullable serializer lets a literal JSON null body decode to null rather than
            // throw.
            onResult(decoder.decodeFromString(ListListingsResponse.serializer().nullable, body))
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate, so it is rethrown before the Throwable catch
            // below, which would otherwise turn it into a null result.
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

}
