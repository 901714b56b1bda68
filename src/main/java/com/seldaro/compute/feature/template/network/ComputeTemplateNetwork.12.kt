package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.SubmitFromTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitFromTemplateResponse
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

class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    // region SubmitTemplate
    /**
     * Submit a request to `POST /api/compute/templates/submit` and decode
     * the response body into [SubmitFromTemplateResponse]. Every failure
     * is returned as a failed [Result].
     */
    override suspend fun submitFromTemplateAsync(
        request: SubmitFromTemplateRequest,
    ): Result<SubmitFromTemplateResponse> {
        // Fresh key per call.
        val key = IdempotencyKey.fresh()
        val tag = "ComputeTemplateNetwork"
        val method = "submitFromTemplate"
        val json = decoder
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/submit")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so both the error mapping and the 2xx
            // decode use the same text; a failed read returns its own failure.
            val errorBody = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(
                    apiErrorForErrorBody(status, errorBody),
                )
            }

            // A 2xx with an empty or whitespace-only body is reported as empty_response rather
            // than left to fail as decode_error.
            if (errorBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = status,
                    ),
                )
            }

            try {
                val body = json.decodeFromString(
                    SubmitFromTemplateResponse.serializer(),
                    errorBody,
                )
                SeldaroLogger.d(tag, "$method: success")
                Result.success(body)
            } catch (e: CancellationException) {
                // Rethrown ahead of the generic Exception catch so cancellation during decoding is
                // not turned into a decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the Throwable catch-all so the calling coroutine
            // still cancels; without this it would be reported as a network error.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's HttpRequestTimeoutException is an IOException, so this branch must stay above
            // the IOException one to be reached.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (t: Throwable) {
            // With this catch-all, every failure except cancellation is returned as a Result
            // instead of thrown.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }
    }
    // endregion

}
