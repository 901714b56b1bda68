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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class ComputeNodeNetwork : BaseNetwork(), IComputeNodeNetwork {

    /**
     * Sends the request to delete a compute node and maps every outcome
     * (success, HTTP error, decode failure, timeout, I/O failure) to a Result.
     */
    override suspend fun deleteNodeAsync(request: NodeActionRequest): Result<NodeActionResponse> {
        // A fresh key per call, sent in the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeNodeNetwork"
        val method = "deleteNode"
        val json: Json = decoder
        return try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/delete")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The body is read before the status is checked so that HTTP errors can carry the
            // server's error body. A failed read is passed through unchanged.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpCode)
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString(NodeActionResponse.serializer(), body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    httpCode
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            // Must stay first: the Throwable catch below would otherwise swallow coroutine
            // cancellation as a network error.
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
}
