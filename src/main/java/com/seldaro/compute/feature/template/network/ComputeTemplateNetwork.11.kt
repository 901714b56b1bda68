package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.CreateComputeTemplateRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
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

class ComputeTemplateNetwork
    internal constructor(
        private val tokenProvider: TokenProvider,
        private val wallTimeProviderOverride: WallTimeProvider?,
    ) : BaseNetwork(), IComputeTemplateNetwork {
    // Posts a new compute template under a fresh idempotency key and maps every outcome,
    // failures included, to a Result.
    override suspend fun createTemplateAsync(
        request: CreateComputeTemplateRequest,
    ): Result<RetrieveComputeTemplateResponse> {
        // Made once per call, so a caller that retries by calling again sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeTemplateNetwork"
        val method = "createTemplate"
        val json = decoder
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // A failure while reading the body is returned unchanged through onFailure.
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
                        // A 2xx body that does not parse becomes ApiError.Server "decode_error"
                        // and keeps the HTTP code.
                        try {
                            val decoded = json.decodeFromString(RetrieveComputeTemplateResponse.serializer(), body)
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
                                    httpCode,
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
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
}
