package com.seldaro.compute.feature.host.network

import com.seldaro.compute.feature.host.model.ListListingsRequest
import com.seldaro.compute.feature.host.model.ListListingsResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString

/**
 * ComputeMarketplaceNetwork listing-request call:
 * it sends the listings request with an idempotency key, reads and decodes the
 * reply, and maps failures to Result values.
 *
 * Members used here that are declared elsewhere in the class:
 * val decoder: Json
 */
class ComputeMarketplaceNetwork : BaseNetwork(),
    IComputeMarketplaceNetwork {

    override suspend fun listListingsAsync(
        request: ListListingsRequest
    ): Result<ListListingsResponse> {

        // One key is made per call to this method, so each call counts as a separate request; it
        // is not shared across calls.
        val idempotencyKey =
            IdempotencyKey.fresh()

        val tag = "ComputeMarketplaceNetwork"
        val method = "listListings"
        val json = decoder

        return try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/compute", "/marketplace/listings/list")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // A failed body read is passed on unchanged.
            val body = readCappedResponseBody(response, tag, method)
                .getOrElse { return Result.failure(it) }

            when {
                // Status is checked before blankness, so an error reply with an empty body still
                // maps through apiErrorForErrorBody rather than being reported as empty_response.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", httpCode)
                    )
                }
                else -> try {
                    val decoded = json.decodeFromString<ListListingsResponse>(body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 2xx reply that does not parse is reported as a server fault carrying the
                    // HTTP code, not as a network error.
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            httpCode
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }
}
