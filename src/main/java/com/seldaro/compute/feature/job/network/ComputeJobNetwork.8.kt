package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.RetrieveComputeJobRequest
import com.seldaro.compute.feature.job.model.RetrieveComputeJobResponse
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

class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {

    // Retrieves a compute job, sent with an idempotency key; the HTTP outcome,
    // decode result and failures are all mapped to a Result.
    override suspend fun retrieveJobAsync(
        request: RetrieveComputeJobRequest
    ): Result<RetrieveComputeJobResponse> {
        // A new key is made on every call, so calling this method again sends a different key;
        // only a resend of this same request would carry the same one.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeJobNetwork"
        return try {
            val response: HttpResponse =
                seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/retrieve")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val statusCode = response.status.value

            // The body is read before the status check so the error path below can parse it too; a
            // read failure is returned unchanged.
            val requestBody = readCappedResponseBody(response, tag, "retrieveJob").getOrElse { return Result.failure(it) }

            if (response.status.isSuccess()) {
                // A blank 2xx body gets its own "empty_response" code instead of surfacing as a
                // decode error.
                if (requestBody.isBlank()) {
                    SeldaroLogger.e(tag, "retrieveJob: blank response body")
                    return Result.failure(
                        ApiError.Server(code = "empty_response", statusCode = statusCode, message = "Server returned empty response")
                    )
                }

                try {
                    val result: RetrieveComputeJobResponse = decoder.decodeFromString(requestBody)
                    SeldaroLogger.d(tag, "retrieveJob: success")
                    return Result.success(result)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // 2xx but body didn't decode into the DTO — a server contract problem, distinct from a transport failure.
                    SeldaroLogger.e(tag, "retrieveJob: 2xx body failed to decode: ${e.message}", e)
                    return Result.failure(
                        ApiError.Server(code = "decode_error", statusCode = statusCode, message = "Response could not be decoded: ${e.message}")
                    )
                }
            }

            // Reached only for non-2xx statuses, since every success branch above returns.
            SeldaroLogger.e(tag, "retrieveJob: HTTP error ($statusCode)")
            Result.failure(apiErrorForErrorBody(statusCode, requestBody))
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, "retrieveJob"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "retrieveJob timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "retrieveJob I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "retrieveJob failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network request failed"))
        }
    }

}
