package com.seldaro.compute.feature.host.network

import com.seldaro.compute.feature.host.model.CreateListingRequest
import com.seldaro.compute.feature.host.model.CreateListingResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.builtins.nullable

/**
 * Compute-marketplace REST client. Routes are resolved through
 * [SeldaroConfig.getRestApiEndPointFor] under the `/api/compute` prefix.
 *
 * Cancellation: [CancellationException] is rethrown so the caller's
 * coroutine scope is cancelled normally; any other Throwable is logged
 * and surfaces as `null` through the result callback.
 */
class ComputeMarketplaceNetwork :
    BaseNetwork(),
    IComputeMarketplaceNetwork {
        /** POST /marketplace/listings/create — body is the JSON of [request]
         *  + `Idempotency-Key`. [onResult] fires once with the parsed
         *  [CreateListingResponse] or `null` on failure. */
        override suspend fun createListing(
            request: CreateListingRequest,
            onResult: (CreateListingResponse?) -> Unit,
        ) {
            val path = "/marketplace/listings/create"
            val label = "createListing"
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)

            try {
                // A fresh Idempotency-Key is minted for every call.
                val idempotencyKey = IdempotencyKey.fresh()
                val response =
                    seldaroClient
                        .preparePost(url) {
                            contentType(ContentType.Application.Json)
                            header("Idempotency-Key", idempotencyKey)
                            setBody(request)
                        }.execute()
                val text = response.bodyAsText()
                // Any non-2xx status yields null without parsing the error body.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ComputeMarketplaceNetwork", "shared: HTTP ${response.status.value}")
                    onResult(null)
                    return
                }
                // A successful but empty body, such as a 204, is reported as null here instead of
                // failing inside the decoder and being logged.
                if (text.isBlank()) {
                    onResult(null)
                    return
                }
                // The nullable serializer turns a literal JSON `null` body into a null result
                // rather than a decode exception, so the caller cannot tell it apart from a
                // failure.
                val parsed = decoder.decodeFromString(CreateListingResponse.serializer().nullable, text)
                onResult(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                SeldaroLogger.e("ComputeMarketplaceNetwork", "$label failed: ${t.message}", t)
                onResult(null)
            }
        }

    }
