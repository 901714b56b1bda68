package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.ListComputeJobsRequest
import com.seldaro.compute.feature.job.model.ListComputeJobsResponse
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

class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {

    override suspend fun listJobsAsync(
        request: ListComputeJobsRequest
    ): Result<ListComputeJobsResponse> {
        // Each call makes a new key, so two calls with the same request are never deduplicated as
        // one.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = SELDARO_REST_COMPUTE_JOB_NETWORK_TAG
        val method = SELDARO_REST_COMPUTE_JOB_NETWORK_LIST_JOBS
        val json = decoder
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    SELDARO_COMPUTE_HOST_SEGMENT,
                    SELDARO_COMPUTE_PATH_LIST_JOBS
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The body is read before the status is checked so that apiErrorForErrorBody gets the
            // error body. If the read fails, the whole call returns that failure.
            val bodyText = readCappedResponseBody(response, tag, method).getOrElse { error ->
                    return Result.failure(error)
                }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            } else if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = statusCode
                    )
                )
            } else {
                try {
                    val decoded = json.decodeFromString(
                        ListComputeJobsResponse.serializer(),
                        bodyText
                    )
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (decodeException: CancellationException) {
                    throw decodeException
                } catch (error: Exception) {
                    SeldaroLogger.e(
                        tag,
                        "$method: 2xx body failed to decode: ${error.message}",
                        error
                    )
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${error.message}",
                            statusCode = statusCode
                        )
                    )
                }
            }
        } catch (cancellation: CancellationException) {
            // Cancellation must escape rather than become a Result.failure, or a cancelled caller
            // would carry on with an error value.
            throw cancellation
        } catch (responseException: ResponseException) {
            Result.failure(apiErrorForResponseException(responseException, tag, method))
        } catch (timedOut: HttpRequestTimeoutException) {
            // This catch must stay ahead of the IOException one, because Ktor's
            // HttpRequestTimeoutException is an IOException and would otherwise be reported as
            // network_error.
            SeldaroLogger.e(tag, "$method timed out: ${timedOut.message}", timedOut)
            Result.failure(
                ApiError.Timeout(message = timedOut.message ?: "Request timed out", cause = timedOut)
            )
        } catch (ioException: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${ioException.message}", ioException)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = ioException.message ?: "Network I/O error",
                    cause = ioException
                )
            )
        } catch (error: Throwable) {
            // Anything not matched above, including Errors, is reported as a Network failure and
            // never thrown to the caller.
            SeldaroLogger.e(tag, "$method failed: ${error.message}", error)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = error.message ?: "Network request failed",
                    cause = error
                )
            )
        }
    }
}

// Log tag and method name used in this class's log lines.
private const val SELDARO_REST_COMPUTE_JOB_NETWORK_TAG = "ComputeJobNetwork"
private const val SELDARO_REST_COMPUTE_JOB_NETWORK_LIST_JOBS = "listJobs"

private const val SELDARO_COMPUTE_HOST_SEGMENT = "/api/compute"
private const val SELDARO_COMPUTE_PATH_LIST_JOBS = "/jobs/list"
