package com.seldaro.compute.feature.schedule.network

import com.seldaro.compute.feature.schedule.model.RunNowResponse
import com.seldaro.compute.feature.schedule.model.ScheduleActionRequest
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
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
 * The run-now request sends the request with an idempotency key, reads the
 * capped response body, and maps the outcome to a Result of RunNowResponse
 * or a mapped API error.
 */
class ComputeScheduleNetwork : BaseNetwork(), IComputeScheduleNetwork {

    override suspend fun runNowAsync(request: ScheduleActionRequest): Result<RunNowResponse> {
        // One key is made per call, before the try, so every path of this request sends the same
        // key. A repeated call gets a new key.
        val key = IdempotencyKey.fresh()
        val tag = "ComputeScheduleNetwork"
        val method = "runNow"
        val json = decoder
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute", "/schedules/run-now")

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val code = response.status.value
            // A failed body read is passed on as is, without logging.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
                try {
                    json.decodeFromString(RunNowResponse.serializer(), body).let {
                        SeldaroLogger.d(tag, "$method: success")
                        Result.success(it)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            code,
                        )
                    )
                }
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: ResponseException) {
            Result.failure(apiErrorForResponseException(cause, tag, method))
        } catch (cause: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${cause.message}", cause)
            Result.failure(
                ApiError.Timeout(message = cause.message ?: "Request timed out",
                    cause = cause)
            )
        } catch (cause: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${cause.message}", cause)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    cause.message ?: "Network I/O error",
                    cause
                )
            )
        } catch (cause: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${cause.message}", cause)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    cause.message ?: "Network request failed",
                    cause
                )
            )
        }
    }

    companion object {
        fun shared(): ComputeScheduleNetwork = SeldaroKoin.get()
    }

}
