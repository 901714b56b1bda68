package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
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

/**
 * Submits compute jobs over REST and returns every outcome as a Result. Only coroutine
 * cancellation is thrown to the caller.
 */
class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {

    override suspend fun submitJobAsync(
        request: SubmitComputeJobRequest,
    ): Result<SubmitComputeJobResponse> {
        /**
         * One fresh idempotency key per submit call, sent as a request header.
         */
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = HTTP_TAG
        val method = "submitJob"
        val decoder = decoder
        try {
            val response = seldaroClient.post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/compute", "/jobs/submit")
            ) {
                contentType(ContentType.Application.Json)
                header(IDEMPOTENCY_KEY_HEADER, idempotencyKey)
                setBody(request)
            }
            // A failure to read the capped body is passed through unchanged by onFailure below.
            return readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error (${response.status.value})")
                        Result.failure(apiErrorForErrorBody(response.status.value, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                statusCode = response.status.value,
                            ),
                        )
                    } else {
                        try {
                            val dto = decoder.decodeFromString<SubmitComputeJobResponse>(body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(dto)
                        } catch (cancel: CancellationException) {
                            // Rethrown for the same reason as the outer handler, so the decode
                            // catch-all cannot swallow cancellation.
                            throw cancel
                        } catch (decodeError: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${decodeError.message}", decodeError)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${decodeError.message}",
                                    statusCode = response.status.value,
                                ),
                            )
                        }
                    }
                },
                onFailure = { responseError -> Result.failure(responseError) },
            )
        } catch (cancel: CancellationException) {
            // Cancellation is rethrown before the Throwable catch-all, so cancelling the caller
            // still stops the coroutine instead of turning into a failure Result.
            throw cancel
        } catch (httpError: ResponseException) {
            return Result.failure(apiErrorForResponseException(httpError, tag, method))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${timeout.message}", timeout)
            return Result.failure(ApiError.Timeout(cause = timeout, message = timeout.message ?: "Request timed out"))
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${io.message}", io)
            return Result.failure(ApiError.Network(code = "network_error", message = io.message ?: "Network I/O error", cause = io))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    companion object {
        private const val HTTP_TAG = "ComputeJobNetwork"

        /** Header carrying the idempotency key. */
        private const val IDEMPOTENCY_KEY_HEADER = "Idempotency-Key"
    }
}
