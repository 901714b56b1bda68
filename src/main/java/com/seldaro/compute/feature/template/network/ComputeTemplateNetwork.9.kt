package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.ListComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.ListComputeTemplatesResponse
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

internal class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    override suspend fun listTemplatesAsync(request: ListComputeTemplatesRequest): Result<ListComputeTemplatesResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val endpoint = "/templates/list"
        val source = "ComputeTemplateNetwork"
        val apiName = "listTemplates"
        val json = decoder
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", endpoint)
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // Read the body before checking the status so error responses can be mapped from it.
            // If reading fails, return that failure from the whole function.
            val body = readCappedResponseBody(response, source, apiName).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(source, "$apiName: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(source, "$apiName: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = json.decodeFromString<ListComputeTemplatesResponse>(body)
                    SeldaroLogger.d(source, "$apiName: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The error keeps the 2xx status code, so callers can tell a decode failure
                    // from an HTTP error.
                    SeldaroLogger.e(source, "$apiName: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            // This must stay ahead of the Throwable catch, or cancellation would be reported as a
            // network error.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, source, apiName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(source, "$apiName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(source, "$apiName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(source, "$apiName failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}
