package com.seldaro.compute.feature.node.network

import com.seldaro.compute.feature.node.model.NodeActionRequest
import com.seldaro.compute.feature.node.model.NodeActionResponse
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

/**
 * Network calls for compute nodes. Each call returns a Result and maps failures to API errors.
 */
class ComputeNodeNetwork : BaseNetwork(),
    IComputeNodeNetwork {

    /**
     * Asynchronously pause a node
     *
     * @param request Node action request
     * @return the decoded NodeActionResponse, or a failure holding the API error
     */
    override suspend fun pauseNodeAsync(request: NodeActionRequest): Result<NodeActionResponse> {
        // One key per call, sent as the Idempotency-Key header so the server can recognise a
        // repeated pause of the same request.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeNodeNetwork"
        val method = "pauseNode"
        val json = decoder
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/pause")
            ) {
                contentType(ContentType.Application.Json)
                setBody(request)
                header("Idempotency-Key", idempotencyKey)
            }
            val httpCode = response.status.value
            // The body is read with a size cap; a failed read is passed on as the call's failure
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        // Status is checked before blankness, so an empty non-2xx body still
                        // reports the HTTP error with its code.
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        // A 2xx with a blank body fails as "empty_response" rather than reaching
                        // the decoder.
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpCode)
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<NodeActionResponse>(body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Same rule inside decoding: cancellation must not be reported as a
                            // decode error.
                            throw e
                        } catch (e: Exception) {
                            // Only a successful status reaches this point, so the error keeps that
                            // 2xx code as "decode_error".
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    httpCode,
                                )
                            )
                        }
                    }
                },
                onFailure = {
                    Result.failure(it)
                },
            )
        } catch (e: CancellationException) {
            // Rethrown before the broader catches so coroutine cancellation propagates instead of
            // becoming a failed Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Must stay above the IOException catch, since Ktor's timeout exception is an
            // IOException and would otherwise be reported as a plain network error.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Any other throwable, Errors included, is reported as a network failure.
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}
