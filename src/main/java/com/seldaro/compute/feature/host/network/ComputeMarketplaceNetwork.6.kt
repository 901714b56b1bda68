package com.seldaro.compute.feature.host.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.compute.feature.host.model.RegisterHostRequest
import com.seldaro.compute.feature.host.model.RegisterHostResponse
import com.seldaro.core.constant.SeldaroConfig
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

@StabilityInferred(parameters = 0)
class ComputeMarketplaceNetwork : BaseNetwork(), IComputeMarketplaceNetwork {

    // Posts a host registration with a fresh idempotency key and maps the HTTP outcome,
    // the body or any thrown failure to a typed Result.
    override suspend fun registerHostAsync(request: RegisterHostRequest): Result<RegisterHostResponse> {
        // Generated once per call, so every send of this one post carries the same key, while a
        // new call gets a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeMarketplaceNetwork"
        val method = "registerHost"
        val json = decoder
        try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/hosts/register")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The body is read before the status check so that error responses can be mapped from
            // their body. A failed read returns that read's own failure.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // A blank 2xx body cannot be decoded, so it is reported as a server error rather than
            // a success.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            return try {
                val decoded = json.decodeFromString(RegisterHostResponse.serializer(), body)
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
        } catch (e: CancellationException) {
            // Must stay ahead of the broader catches so cancellation is never wrapped into a
            // failed Result.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }

}
