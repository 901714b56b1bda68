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

import kotlin.Result

public class ComputeNodeNetwork : BaseNetwork(), IComputeNodeNetwork {

    /**
     * Sends the drain request for a compute node, reads and decodes the reply,
     * and maps every failure to a failed [Result].
     */
    override suspend fun drainNodeAsync(request: NodeActionRequest): Result<NodeActionResponse> {
        val tag = "ComputeNodeNetwork"
        val methodName = "drainNode"
        // A fresh key per call, sent in the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/drain")

            // Content-Type is set explicitly.
            val response: HttpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // The body is read before the status check so an error reply's body can be mapped too;
            // if the read fails, that failure is returned as is.
            val text = readCappedResponseBody(response, tag, methodName).getOrElse { return Result.failure(it) }
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$methodName: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, text))
                }

                // A 2xx with an empty or whitespace-only body is reported as empty_response rather
                // than as a decode exception.
                text.isBlank() -> {
                    SeldaroLogger.e(tag, "$methodName: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            statusCode = statusCode,
                        )
                    )
                }

                else -> try {
                    val decoded = json.decodeFromString<NodeActionResponse>(text)
                    SeldaroLogger.d(tag, "$methodName: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops, instead of the generic
                    // catch below reporting it as a decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$methodName: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            statusCode = statusCode,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            // Must stay first: the Throwable catch below would otherwise turn coroutine
            // cancellation into a failed Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, methodName))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception is an IOException, so this catch must stay above the
            // IOException one to be reported as ApiError.Timeout.
            SeldaroLogger.e(tag, "$methodName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$methodName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            // Anything not matched above, including errors while building the request, becomes
            // network_error.
            SeldaroLogger.e(tag, "$methodName failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

}
