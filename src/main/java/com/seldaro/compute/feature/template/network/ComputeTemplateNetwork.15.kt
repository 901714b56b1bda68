package com.seldaro.compute.feature.template.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.compute.feature.template.model.ListComputeTemplatesResponse
import com.seldaro.compute.feature.template.model.ListMarketplaceComputeTemplatesRequest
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
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.Result

class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    private val logTag = "ComputeTemplateNetwork"

    /**
     * Posts [request] as JSON to the marketplace list endpoint under a fresh idempotency key
     * and maps HTTP, decoding and transport failures to [ApiError] results.
     */
    override suspend fun listMarketplaceTemplatesAsync(
        request: ListMarketplaceComputeTemplatesRequest,
    ): Result<ListComputeTemplatesResponse> {
        // A new key is made on every call, so two separate calls never share a key. Only this one
        // request carries it.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "listMarketplaceTemplates"
        return try {
            val response = seldaroClient.preparePost(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    DIR_COMPUTE,
                    "$COMPUTE_PREFIX_TEMPLATES/marketplace/list",
                ),
            ) {
                contentType(ContentType.Application.Json)
                header(HEADER_IDEMPOTENCY_KEY, idempotencyKey)
                setBody(request)
            }.execute()
            val statusCode = response.status.value
            val bodyResult = readCappedResponseBody(response, logTag, method)
            // A failed body read is returned as it is, not wrapped in an ApiError. This check runs
            // before the status check, so it applies to error responses as well.
            bodyResult.exceptionOrNull()?.let { throwable ->
                return Result.failure(throwable)
            }
            // This cannot throw, because a failed read has already returned above.
            val body = bodyResult.getOrThrow()
            when {
                // The status is checked before the blank-body check, so an error response with an
                // empty body still goes to apiErrorForErrorBody.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(logTag, "$method: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                }
                // A 2xx response with a blank body is a failure, not an empty list, and it is
                // never passed to the decoder.
                body.isBlank() -> {
                    SeldaroLogger.e(logTag, "$method: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            statusCode = statusCode,
                        ),
                    )
                }
                else -> try {
                    val parsed = decoder.decodeFromString(ListComputeTemplatesResponse.serializer(), body)
                    SeldaroLogger.d(logTag, "$method: success")
                    Result.success(parsed)
                } catch (cancellation: CancellationException) {
                    // Cancellation is rethrown so the coroutine still stops, rather than the catch
                    // below turning it into a decode_error result.
                    throw cancellation
                } catch (decodeError: Exception) {
                    SeldaroLogger.e(logTag, "$method: 2xx body failed to decode: ${decodeError.message}", decodeError)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${decodeError.message}",
                            statusCode = statusCode,
                        ),
                    )
                }
            }
        } catch (cancellation: CancellationException) {
            // This must stay ahead of the broader catches, which would otherwise turn coroutine
            // cancellation into a failed Result.
            throw cancellation
        } catch (responseException: ResponseException) {
            Result.failure(apiErrorForResponseException(responseException, logTag, method))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$method timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(cause = timeout, message = timeout.message ?: "Request timed out"))
        } catch (io: java.io.IOException) {
            SeldaroLogger.e(logTag, "$method I/O error: ${io.message}", io)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io,
                ),
            )
        } catch (other: Throwable) {
            SeldaroLogger.e(logTag, "$method failed: ${other.message}", other)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = other.message ?: "Network request failed",
                    cause = other,
                ),
            )
        }
    }

    private companion object {
        const val DIR_COMPUTE = "/api/compute"
        const val COMPUTE_PREFIX_TEMPLATES = "/templates"
        const val HEADER_IDEMPOTENCY_KEY = "Idempotency-Key"
    }
}
