package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobResponse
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

class ComputeJobNetwork: IComputeJobNetwork, BaseNetwork() {

    override suspend fun bulkSubmitJobAsync(request: BulkSubmitComputeJobRequest): Result<BulkSubmitComputeJobResponse> {
            // The key is made once per call, so a second call with the same request is sent under
            // a different key.
            val idempotencyKey = IdempotencyKey.fresh()
            val tag = "ComputeJobNetwork"
            val method = "bulkSubmitJob"
            val json = decoder

            return try {
                val response = seldaroClient.post(
                    SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/bulk")
                ) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

                val httpCode = response.status.value
                // The body is read before the status check so that error responses can still be
                // turned into an ApiError. A failed read returns that failure as it is.
                val body = readCappedResponseBody(response, tag, method).getOrElse {
                    return Result.failure(it)
                }

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                    return Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                // A blank 2xx body is reported as empty_response, not as a decode error.
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    return Result.failure(
                        ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = httpCode)
                    )
                }

                // This inner try keeps decode failures apart from transport failures, so they
                // carry the HTTP code.
                try {
                    val parsedResponse = json.decodeFromString<BulkSubmitComputeJobResponse>(body)

                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(parsedResponse)
                } catch (e: CancellationException) {
                    // Never swallow structured-concurrency cancellation.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", statusCode = httpCode)
                    )
                }
            } catch (e: CancellationException) {
                // This catch must stay ahead of the Throwable catch, or cancellation would be
                // turned into network_error.
                throw e
            } catch (e: ResponseException) {
                Result.failure(apiErrorForResponseException(e, tag, method))
            } catch (e: HttpRequestTimeoutException) {
                // This catch sits before IOException so that timeouts become ApiError.Timeout, not
                // Network.
                SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: IOException) {
                SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
                Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
            } catch (t: Throwable) {
                SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
                Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
            }
        }
}
