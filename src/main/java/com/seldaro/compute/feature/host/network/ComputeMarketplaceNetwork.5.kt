package com.seldaro.compute.feature.host.network

import com.seldaro.compute.feature.host.model.RentListingRequest
import com.seldaro.compute.feature.host.model.RentListingResponse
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

class ComputeMarketplaceNetwork : BaseNetwork(), IComputeMarketplaceNetwork {

    // Posts the request with an idempotency key, then passes the decoded response,
    // or null on failure, to the callback.
    override suspend fun rentListing(
        request: RentListingRequest,
        onResult: (RentListingResponse?) -> Unit
    ) {
        val path = "/marketplace/listings/rent"
        val label = "rentListing"
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        try {
            // A new key per call, so each invocation counts as a separate rent attempt; only
            // resending with this same key would let the server treat it as a repeat.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeMarketplaceNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank success body maps to null directly rather than failing in the decoder.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // A literal JSON null body also yields null here.
            onResult(decoder.decodeFromString<RentListingResponse?>(body))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("ComputeMarketplaceNetwork", "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

}
