package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.compute.feature.template.model.ReviewComputeTemplateRequest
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
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    override suspend fun reviewTemplateAsync(
        request: ReviewComputeTemplateRequest,
    ): Result<RetrieveComputeTemplateResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeTemplateNetwork"
        val method = "reviewTemplate"
        val json = decoder
        return try {
            // The endpoint is resolved inside the try, so a failure building the URL is also
            // reported as a Result failure.
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute",
                "/templates/marketplace/review",
            )
            val response = seldaroClient.preparePost(url) {
                contentType(ContentType.Application.Json)
                // The key is generated once per call and sent with the request.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val httpCode = response.status.value
            // The body is read before the status check so that error responses can be turned into
            // an ApiError. If the read fails, the lambda returns from the whole function, because
            // getOrElse is inline.
            val body = readCappedResponseBody(response, tag, method)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }

            // A 2xx with a blank body is reported as a server error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        detail = "Server returned empty response",
                        statusCode = httpCode,
                    ),
                )
            }

            try {
                val retrieveComputeTemplateResponse =
                    json.decodeFromString<RetrieveComputeTemplateResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(retrieveComputeTemplateResponse)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (exception: Exception) {
                // A decode failure on a 2xx is treated as a server fault and keeps the success
                // HTTP code, not a network error.
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${exception.message}", exception)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        detail = "Response could not be decoded: ${exception.message}",
                        statusCode = httpCode,
                    ),
                )
            }
        } catch (cancel: CancellationException) {
            // Structured concurrency: never swallow cooperative cancellation.
            throw cancel
        } catch (exception: ResponseException) {
            Result.failure(apiErrorForResponseException(exception, tag, method))
        } catch (exception: HttpRequestTimeoutException) {
            // This catch works only because it sits above IOException, which Ktor's
            // HttpRequestTimeoutException extends. Swapping them would report timeouts as network
            // errors.
            SeldaroLogger.e(tag, "$method timed out: ${exception.message}", exception)
            Result.failure(
                ApiError.Timeout(
                    detail = exception.message ?: "Request timed out",
                    cause = exception,
                ),
            )
        } catch (exception: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${exception.message}", exception)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    detail = exception.message ?: "Network I/O error",
                    cause = exception,
                ),
            )
        } catch (throwable: Throwable) {
            // This is the catch-all, so every other failure, including Errors, still returns a
            // Result instead of throwing. Cancellation is rethrown earlier and never lands here.
            SeldaroLogger.e(tag, "$method failed: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    detail = throwable.message ?: "Network request failed",
                    cause = throwable,
                ),
            )
        }
    }
}
