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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class ComputeScheduleNetwork : BaseNetwork(), IComputeScheduleNetwork {

    private val SCHEDULES_PATH = "/api/compute"

    private val tag = "ComputeScheduleNetwork"

    /**
     * Posts a resume request with a fresh idempotency key, then decodes the reply.
     * Every failure is returned as an [ApiError] inside the [Result].
     */
    suspend fun resumeScheduleAsync(request: ScheduleActionRequest): Result<ScheduleResponse> {
        // The key is generated once per call, so calling again for a retry sends a different key.
        val idem = IdempotencyKey.fresh()
        val method = "resumeSchedule"
        val json: Json = decoder

        return try {
            val path = SeldaroConfig.shared().getRestApiEndPointFor(SCHEDULES_PATH, "/schedules/resume")
            val response = seldaroClient.post(path) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val code = response.status.value
            // The body is read before the status is checked, so error replies also reach
            // apiErrorForErrorBody with their text.
            val trying = readCappedResponseBody(response, tag, method)
            // A failure from reading the body is passed on as it is, without being wrapped in
            // another ApiError.
            trying.fold(
                onSuccess = { body ->
                    when {
                        // Status is checked before blankness, so an error status with an empty
                        // body still goes through apiErrorForErrorBody.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                            Result.failure(apiErrorForErrorBody(code, body))
                        }

                        // Only a successful status gets here, so an empty 2xx reply is reported as
                        // a server error carrying that status code.
                        body.isBlank() -> {
                            SeldaroLogger.e(tag, "$method: blank response body")
                            Result.failure(
                                ApiError.Server(
                                    "empty_response",
                                    "Server returned empty response",
                                    code
                                )
                            )
                        }

                        else -> try {
                            val dto = json.decodeFromString<ScheduleResponse>(body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(dto)
                        } catch (ce: CancellationException) {
                            // This catch must stay above the Exception catch, or cancellation
                            // would be returned as a decode_error.
                            throw ce // preserve structured concurrency
                        } catch (t: Exception) {
                            SeldaroLogger.e(
                                tag,
                                "$method: 2xx body failed to decode: ${t.message}",
                                t
                            )
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${t.message}",
                                    code
                                )
                            )
                        }
                    }
                },
                onFailure = { error ->
                    Result.failure(error)
                }
            )
        } catch (ce: CancellationException) {
            // This catch must stay above the Throwable catch, or cancellation would become a
            // network_error result.
            throw ce //preserve structured concurrency
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception is an IOException, so this catch must stay above the
            // IOException catch to keep its own Timeout type.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", cause = e)
            )
        } catch (t: Throwable) {
            // Any other failure is reported as a network_error.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", cause = t)
            )
        }
    }

}
