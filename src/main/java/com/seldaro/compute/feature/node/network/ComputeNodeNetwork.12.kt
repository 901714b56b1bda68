package com.seldaro.compute.feature.node.network

import com.seldaro.compute.feature.node.model.RotateNodeKeyRequest
import com.seldaro.compute.feature.node.model.RotateNodeKeyResponse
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
import kotlinx.serialization.decodeFromString

public class ComputeNodeNetwork : BaseNetwork(), IComputeNodeNetwork {
    /**
     * `POST /api/compute/nodes/rotate-key` — rotates the node's key.
     * Each call is sent with a fresh idempotency key.
     */
    override suspend fun rotateKeyAsync(
        request: RotateNodeKeyRequest,
    ): Result<RotateNodeKeyResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeNodeNetwork"
        val method = "rotateKey"
        val json = decoder
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/rotate-key"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The body is read before the status check so error responses can pass it to
            // apiErrorForErrorBody. If the capped read fails, its error is returned unchanged and
            // the status is never mapped.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                // A 2xx with an empty or whitespace body, such as a 204, is reported as a server
                // error and is not decoded.
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", httpCode),
                    )
                }
                else -> try {
                    val decoded = json.decodeFromString<RotateNodeKeyResponse>(body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    public companion object {
        /** Resolves the shared instance from Koin. */
        public fun shared(): ComputeNodeNetwork = SeldaroKoin.get()
    }
}
