package com.seldaro.compute.feature.host.network

import com.seldaro.compute.feature.host.model.ListHostsRequest
import com.seldaro.compute.feature.host.model.ListHostsResponse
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

class ComputeMarketplaceNetwork : BaseNetwork(), IComputeMarketplaceNetwork {

    // Posts the request, reads the reply as text and hands the decoded result
    // (or null on any failure) to the callback. Cancellation is rethrown.
    override suspend fun listHosts(request: ListHostsRequest,
        onResult: (ListHostsResponse?) -> Unit) {
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/hosts/list")
        try {
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                // A new key is generated per call, so calling again is never deduplicated against
                // an earlier attempt.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val jsonText = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeMarketplaceNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // An empty body has nothing to decode, so it is reported as null up front.
            if (jsonText.isBlank()) {
                onResult(null)
                return
            }
            val result: ListHostsResponse? =
                decoder.decodeFromString(ListHostsResponse.serializer().nullable, jsonText)
            onResult(result)
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation propagating instead of turning it into a
            // null result for the callback.
            throw e
        } catch (throwable: Throwable) {
            SeldaroLogger.e("ComputeMarketplaceNetwork", "listHosts failed: ${throwable.message}", throwable)
            onResult(null)
        }
    }
}
