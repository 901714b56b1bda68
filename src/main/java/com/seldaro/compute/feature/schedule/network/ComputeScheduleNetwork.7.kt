package com.seldaro.compute.feature.schedule.network

import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesRequest
import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesResponse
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

    // Lists compute schedules over HTTP and maps every outcome to a Result.
    override suspend fun listSchedulesAsync(
        request: ListComputeSchedulesRequest
    ): Result<ListComputeSchedulesResponse> {
        // A new key is made on each call, so repeated calls of this method reach the server as
        // distinct requests.
        val requestId = IdempotencyKey.fresh()
        val tag = "ComputeScheduleNetwork"
        val methodName = "listSchedules"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/compute", "/schedules/list")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestId)
                setBody(request)
            }

            val status = response.status.value
            // The body is read before the status check so error bodies can be mapped too; a failed
            // read returns its failure directly.
            val body   = readCappedResponseBody(response, tag, methodName)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$methodName: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            // A 2xx with no body is treated as a server fault, not as an empty list.
            if (body.isNullOrBlank()) {
                SeldaroLogger.e(tag, "$methodName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code       = "empty_response",
                        message    = "Server returned empty response",
                        statusCode = status
                    )
                )
            }

            // An inner try keeps parse failures as decode_error carrying the HTTP status, not
            // network_error.
            try {
                val decoded = decoder.decodeFromString(ListComputeSchedulesResponse.serializer(), body)
                SeldaroLogger.d(tag, "$methodName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$methodName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code       = "decode_error",
                        message    = "Response could not be decoded: ${e.message}",
                        statusCode = status
                    )
                )
            }
        } catch (e: CancellationException) {
            // Same reason as the inner catch: cancellation must not be turned into a failed
            // Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, methodName))
        } catch (e: HttpRequestTimeoutException) {
            // Listed ahead of IOException, which Ktor's timeout exception extends, so timeouts map
            // to ApiError.Timeout.
            SeldaroLogger.e(tag, "$methodName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$methodName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$methodName failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }
}
