package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.CancelComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse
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

internal class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {

    /**
     * Cancels a compute job. Every failure is returned as an [ApiError] inside the [Result];
     * only coroutine cancellation is rethrown.
     */
    override suspend fun cancelJobAsync(
        request: CancelComputeJobRequest
    ): Result<SubmitComputeJobResponse> {
        // A new key is made on every call, so two calls with the same request carry different
        // keys.
        val idempotencyKey = IdempotencyKey.fresh()
        val TAG = "ComputeJobNetwork"
        val methodName = "cancelJob"
        val decoder = decoder

        try {
            val client = seldaroClient
            val apiEndpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute",
                "/jobs/cancel"
            )

            val response = client.post(apiEndpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Read the capped body before the status check, so error bodies are read the same way.
            val bodyString = readCappedResponseBody(response, TAG, methodName).getOrElse {
                // A failed body read is returned as is, without the status check or logging here.
                return Result.failure(it)
            }

            if (!response.status.isSuccess()) {
                val ce = response.status.value
                SeldaroLogger.e(TAG, "$methodName: HTTP error ($ce)")
                return Result.failure(apiErrorForErrorBody(ce, bodyString))
            }

            // A 2xx reply with an empty or whitespace body counts as a failure and keeps the
            // actual status code.
            if (bodyString.isBlank()) {
                SeldaroLogger.e(TAG, "$methodName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = response.status.value
                    )
                )
            }

            return try {
                val value = decoder.decodeFromString<SubmitComputeJobResponse>(bodyString)
                SeldaroLogger.d(TAG, "$methodName: success")
                Result.success(value)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation reaches the caller instead of being reported
                // as a decode_error.
                throw e
            } catch (decodeError: Exception) {
                SeldaroLogger.e(TAG, "$methodName: 2xx body failed to decode: ${decodeError.message}", decodeError)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodeError.message}",
                        statusCode = response.status.value
                    )
                )
            }
        } catch (e: CancellationException) {
            // Must stay first: the Throwable catch below would otherwise turn cancellation into a
            // network_error result.
            throw e
        } catch (e: ResponseException) {
            // Non-2xx replies may arrive here as exceptions instead of reaching the status check
            // above.
            return Result.failure(apiErrorForResponseException(e, TAG, methodName))
        } catch (e: HttpRequestTimeoutException) {
            // Comes before the IOException catch because Ktor's HttpRequestTimeoutException
            // extends IOException; otherwise timeouts would be reported as ApiError.Network.
            SeldaroLogger.e(TAG, "$methodName timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$methodName I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            // Anything not matched above still becomes an ApiError.Network, so callers only see
            // ApiError failures.
            SeldaroLogger.e(TAG, "$methodName failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }


}
