package com.seldaro.compute.feature.host.network

import com.seldaro.compute.feature.host.model.ListHostsRequest
import com.seldaro.compute.feature.host.model.ListHostsResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError.Network
import com.seldaro.core.error.ApiError.Server
import com.seldaro.core.error.ApiError.Timeout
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
import kotlin.Result
import kotlinx.serialization.json.Json

class ComputeMarketplaceNetwork : BaseNetwork(), IComputeMarketplaceNetwork {

    /**
     * Posts the marketplace host-listing request and maps the HTTP outcome,
     * decode result and failures to a Result.
     */
    suspend fun listHostsAsync(
        request: ListHostsRequest,
    ): Result<ListHostsResponse> {
        // One key is drawn per invocation, before the request is built, so a second call to this
        // method sends a different Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeMarketplaceNetwork"
        val method = "listHosts"
        val json: Json = decoder
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/hosts/list")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The return inside getOrElse leaves listHostsAsync itself, so a failed body read is
            // returned before any status check. The body is read first so error responses can be
            // mapped from it.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                // A 2xx with a blank body is reported as a server failure and keeps the status
                // code.
                Result.failure(Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = json.decodeFromString(ListHostsResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Transport succeeded here, so decode failures map to Server, not Network.
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception extends IOException, so this catch must stay above the
            // IOException one to yield Timeout.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Any other Throwable, Errors included, ends up as network_error.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(Network("network_error", t.message ?: "Network request failed", t))
        }
    }

}
