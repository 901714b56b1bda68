package com.seldaro.compute.feature.host.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.compute.feature.host.model.CreateListingRequest
import com.seldaro.compute.feature.host.model.CreateListingResponse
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

@StabilityInferred(parameters = 0)
class ComputeMarketplaceNetwork : BaseNetwork(), IComputeMarketplaceNetwork {

    /**
     * Posts a new marketplace listing, reads and decodes the response, and maps
     * failures to Result errors.
     */
    override suspend fun createListingAsync(
        request: CreateListingRequest,
    ): Result<CreateListingResponse> {
        // A fresh key on every call means calling this again is a separate create; only resends of
        // this one request share the key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeMarketplaceNetwork"
        return try {
            val response = seldaroClient.post {
                url(
                    SeldaroConfig.shared().getRestApiEndPointFor(
                        "/api/compute",
                        "/marketplace/listings/create",
                    ),
                )
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status
            // The body is read before the status is checked, so error responses can be mapped from
            // their body.
            val bodyResult = readCappedResponseBody(response, tag, "createListing")
            bodyResult.fold(
                onSuccess = { body ->
                    when {
                        // Status is checked before blankness, so an empty non-2xx body is mapped
                        // as an HTTP error, not "empty_response".
                        !status.isSuccess() -> {
                            SeldaroLogger.e(tag, "createListing: HTTP error (${status.value})")
                            Result.failure(apiErrorForErrorBody(status.value, body))
                        }

                        body.isBlank() -> {
                            SeldaroLogger.e(tag, "createListing: blank response body")
                            Result.failure(
                                ApiError.Server(
                                    code = "empty_response",
                                    message = "Server returned empty response",
                                    httpStatusCode = status.value,
                                ),
                            )
                        }

                        else -> {
                            try {
                                val data = decoder.decodeFromString<CreateListingResponse>(body)
                                SeldaroLogger.d(tag, "createListing: success")
                                Result.success(data)
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so the coroutine stops instead of
                                // surfacing as a decode failure.
                                throw e
                            } catch (e: Exception) {
                                // A 2xx body that fails to decode is reported as a server error
                                // carrying the original status.
                                SeldaroLogger.e(tag, "createListing: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(
                                    ApiError.Server(
                                        code = "decode_error",
                                        message = "Response could not be decoded: ${e.message}",
                                        httpStatusCode = status.value,
                                    ),
                                )
                            }
                        }
                    }
                },
                onFailure = { readError -> Result.failure(readError) },
            )
        } catch (e: CancellationException) {
            // Must precede the broader catches below, which would otherwise turn cancellation into
            // a Result failure.
            throw e
        } catch (e: ResponseException) {
            // Covers non-2xx responses that the client raises as exceptions instead of returning.
            Result.failure(apiErrorForResponseException(e, tag, "createListing"))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception is an IOException, so this catch has to stay ahead of the
            // IOException one.
            SeldaroLogger.e(tag, "createListing timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "createListing I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (t: Throwable) {
            // Anything else, including Errors, becomes a network failure rather than escaping the
            // Result.
            SeldaroLogger.e(tag, "createListing failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t),
            )
        }
    }
}
