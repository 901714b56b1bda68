package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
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

class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {
    override suspend fun retrieveTemplateAsync(request: RetrieveComputeTemplateRequest): Result<RetrieveComputeTemplateResponse> {
        // Created once per call, so every invocation sends a distinct key; only a resend of this
        // same request could share it.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeTemplateNetwork"
        val method = "retrieveTemplate"
        val json = decoder
        try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute",
                "/templates/retrieve",
            )

            val response: HttpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value

            // The body is read through the capped reader; a read failure is returned as-is.
            val bodyResult = readCappedResponseBody(response, tag, method)
            val body = bodyResult.getOrElse { return Result.failure(it) }
            return if (response.status.isSuccess()) {
                // A blank 2xx body is reported as its own "empty_response" error rather than as a
                // decode failure.
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            statusCode = statusCode,
                        ),
                    )
                } else {
                    try {
                        val parsed = json.decodeFromString(RetrieveComputeTemplateResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$method: success")
                        Result.success(parsed)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                statusCode = statusCode,
                            ),
                        )
                    }
                }
            } else {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                // Non-2xx bodies are not decoded as the response type; the error body is mapped to
                // an ApiError instead.
                Result.failure(apiErrorForErrorBody(statusCode, body))
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation reaches the caller instead of becoming a failed
            // Result; this catch must stay ahead of the Throwable catch-all, which would otherwise
            // absorb it.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (t: Throwable) {
            // Anything not matched above still becomes a Network failure, so this method returns a
            // Result rather than throwing, except on cancellation.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }
    }
}
