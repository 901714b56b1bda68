package com.seldaro.compute.feature.host.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.compute.feature.host.model.RentListingRequest
import com.seldaro.compute.feature.host.model.RentListingResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

@StabilityInferred(parameters = 0)
class ComputeMarketplaceNetwork : BaseNetwork(), IComputeMarketplaceNetwork {
    companion object {

        // region Shared Instance
        fun shared(): ComputeMarketplaceNetwork =
            SeldaroKoin.get<ComputeMarketplaceNetwork>()
        // endregion
    }

    /**
     * Sends a rent-listing request to the marketplace API and turns the reply,
     * or any failure, into a Result.
     */
    override suspend fun rentListingAsync(request: RentListingRequest): Result<RentListingResponse> {
        // One key per call, created before the request is built, so the Idempotency-Key header for
        // this rent request carries a single value.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeMarketplaceNetwork"
        val method = "rentListing"
        val json: Json = decoder
        try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/listings/rent")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The body is read before the status check so error replies can be mapped from their
            // content. A failed read returns that failure directly.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            return if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = json.decodeFromString(RentListingResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            // Must stay first; otherwise the Throwable catch below would turn cancellation into a
            // network failure.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}
