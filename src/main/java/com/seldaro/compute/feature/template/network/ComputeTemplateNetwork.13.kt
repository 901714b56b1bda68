package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.compute.feature.template.model.SubmitTemplateForReviewRequest
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    ///
    /// POST /api/compute/templates/marketplace/submit
    /// Submit a template for marketplace review
    ///
    /// @param request the SubmitTemplateForReviewRequest request body
    /// @return Result<RetrieveComputeTemplateResponse>
    override suspend fun submitForReviewAsync(request: SubmitTemplateForReviewRequest): Result<RetrieveComputeTemplateResponse> {
        // One key per call, so calling this method again counts as a new submission; only resends
        // of this same request share the key.
        val idempotencyKey = IdempotencyKey.fresh()

        val TAG = "ComputeTemplateNetwork"
        val method = "submitForReview"

        val dec = this.decoder

        return try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/marketplace/submit")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value

            // The body is read through the capped reader for both success and error statuses; if
            // that read fails, its error is returned unchanged by onFailure.
            readCappedResponseBody(response, TAG, method)
                .fold(
                    onSuccess = { body ->
                        if (response.status.isSuccess()) {
                            if (body.isBlank()) {
                                SeldaroLogger.e(TAG, "$method: blank response body")
                                // Non-local return out of the inline fold: a blank 2xx body ends
                                // the call here with empty_response instead of reaching the
                                // decoder.
                                return Result.failure(
                                    ApiError.Server(
                                        code = "empty_response",
                                        message = "Server returned empty response",
                                        httpStatusCode = statusCode,
                                    )
                                )
                            }
                            try {
                                val data: RetrieveComputeTemplateResponse =
                                    dec.decodeFromString<RetrieveComputeTemplateResponse>(body)
                                SeldaroLogger.d(TAG, "$method: success")
                                Result.success(data)
                            } catch (e: kotlinx.coroutines.CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(
                                    ApiError.Server(
                                        code = "decode_error",
                                        message = "Response could not be decoded: ${e.message}",
                                        httpStatusCode = statusCode,
                                    )
                                )
                            }
                        } else {
                            SeldaroLogger.e(TAG, "$method: HTTP error ($statusCode)")
                            // Non-2xx statuses never throw here; the error body is mapped to an
                            // ApiError instead.
                            Result.failure(apiErrorForErrorBody(statusCode, body))
                        }
                    },
                    onFailure = { Result.failure(it) }
                )
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: io.ktor.client.plugins.ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }

}
