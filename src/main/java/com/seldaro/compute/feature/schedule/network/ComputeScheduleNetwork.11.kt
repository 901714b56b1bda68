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

// Network access for compute schedules. The delete-schedule request sends the request,
// reads the capped response body and maps the outcome, including HTTP errors, blank bodies,
// decode failures and transport exceptions, to a Result of ScheduleResponse.
class ComputeScheduleNetwork : BaseNetwork(), IComputeScheduleNetwork {

    override suspend fun deleteScheduleAsync(request: ScheduleActionRequest): Result<ScheduleResponse> {
        // One key per call. Calling this method again sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeScheduleNetwork"
        val method = "deleteSchedule"
        val json = decoder
        try {
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/delete")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.apply {
                // Read the body with a size cap; a failed read is returned as is.
                val raw = readCappedResponseBody(this, tag, method).getOrElse { return Result.failure(it) }
                // Status is checked before blankness, so an error status with an empty body still
                // maps through its status code.
                if (!status.isSuccess()) {
                    SeldaroLogger.e(tag, "$method: HTTP error (${status.value})")
                    return Result.failure(apiErrorForErrorBody(status.value, raw))
                }
                // A 2xx with a blank body becomes a distinct "empty_response" error instead of a
                // decode failure.
                if (raw.isBlank()) {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status.value))
                }
                return try {
                    val decoded = json.decodeFromString<ScheduleResponse>(raw)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    // A 2xx with an undecodable body is a server-contract failure, not transport.
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status.value))
                }
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

}
