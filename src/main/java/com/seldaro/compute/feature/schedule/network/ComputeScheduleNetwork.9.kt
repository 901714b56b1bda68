package com.seldaro.compute.feature.schedule.network

import com.seldaro.compute.feature.schedule.model.ScheduleActionRequest
import com.seldaro.compute.feature.schedule.model.ScheduleResponse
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

class ComputeScheduleNetwork : BaseNetwork(), IComputeScheduleNetwork {

    override suspend fun pauseScheduleAsync(request: ScheduleActionRequest): Result<ScheduleResponse> {
        // One key per call, created outside the try, so it stays fixed for this request; calling
        // again sends a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val fn = "pauseSchedule"
        val json = decoder
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/pause")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body. A failed read is returned as is and skips the status check.
            val body = readCappedResponseBody(response, TAG, fn).getOrElse {
                return Result.failure(it)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$fn: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            // A blank 2xx body becomes a Server error with the real status code rather than a
            // decode failure.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$fn: blank response body")
                return Result.failure(ApiError.Server(
                    "empty_response",
                    "Server returned empty response",
                    code,
                ))
            }

            try {
                val decoded = json.decodeFromString<ScheduleResponse>(body)
                SeldaroLogger.d(TAG, "$fn: success")
                Result.success(decoded)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(
                    "decode_error",
                    "Response could not be decoded: ${e.message}",
                    code,
                ))
            }
        } catch (c: CancellationException) {
            // Rethrown here too, so the catch-all below never swallows cancellation.
            throw c
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, fn))
        } catch (e: HttpRequestTimeoutException) {
            // Caught before IOException, which it extends.
            SeldaroLogger.e(TAG, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(
                message = e.message ?: "Request timed out",
                cause = e,
            ))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$fn failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    private companion object {
        const val TAG = "ComputeScheduleNetwork"
    }
}
