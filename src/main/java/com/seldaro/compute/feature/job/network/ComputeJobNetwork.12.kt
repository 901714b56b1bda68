package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.ComputeStatsResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

// REST access for the compute feature, issued over the shared Ktor client (seldaroClient).
class ComputeJobNetwork :
    BaseNetwork(),
    IComputeJobNetwork {

    /**
     * Every failure comes back as Result.failure; only cancellation escapes as an exception.
     */
    override suspend fun getStatsAsync(): Result<ComputeStatsResponse> {
        val tag = TAG
        val method = "getStats"
        val decoder = decoder
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(MODULE_PATH_PREFIX, "/jobs/stats")
            val response = seldaroClient.get(url)
            val httpCode = response.status.value
            // A failure while reading the body is passed on unchanged.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            when {
                // Status is checked before blankness, so an empty error body still yields an error
                // carrying the HTTP code.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                // A blank 2xx body is reported as a server error rather than left to the decoder.
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
                }
                else -> try {
                    val decoded = decoder.decodeFromString(ComputeStatsResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Decode failures keep the 2xx code and map to Server, not Network, since the
                    // transfer itself succeeded.
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${error.message}", error)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${error.message}",
                            httpCode,
                        )
                    )
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            Result.failure(apiErrorForResponseException(error, tag, method))
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${error.message}", error)
            Result.failure(
                ApiError.Timeout(
                    message = error.message ?: "Request timed out",
                    cause = error,
                )
            )
        } catch (error: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${error.message}", error)
            Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${error.message}", error)
            Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
        }
    }

    companion object {
        /** Module path prefix for the base URL. */
        private const val MODULE_PATH_PREFIX = "/api/compute"

        /** Log tag. */
        private const val TAG = "ComputeJobNetwork"

        fun shared(): ComputeJobNetwork = SeldaroKoin.get()
    }
}
