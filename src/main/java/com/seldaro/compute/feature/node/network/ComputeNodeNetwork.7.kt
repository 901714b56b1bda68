package com.seldaro.compute.feature.node.network

import com.seldaro.compute.feature.node.model.ListComputeNodesRequest
import com.seldaro.compute.feature.node.model.ListComputeNodesResponse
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

class ComputeNodeNetwork : BaseNetwork(), IComputeNodeNetwork {

    /**
     * Posts the request with an idempotency key, reads the capped response body and maps
     * every failure to a failed Result.
     */
    override suspend fun listNodesAsync(
        request: ListComputeNodesRequest
    ): Result<ListComputeNodesResponse> {
        // One key is created per call and reused for nothing else, so calling this method again
        // sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeNodeNetwork"
        val method = "listNodes"
        val json = decoder

        try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/list")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The body is read before the status check so error responses can still be mapped from
            // their body; a failed read returns at once.
            val body = readCappedResponseBody(response, tag, method)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // A blank 2xx body is reported as empty_response instead of being handed to the
            // decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            return try {
                val decoded = json.decodeFromString<ListComputeNodesResponse>(body)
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
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }

}
