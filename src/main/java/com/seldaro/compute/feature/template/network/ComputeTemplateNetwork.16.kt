package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.InstallComputeTemplateRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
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

/**
 * Posts a marketplace install and maps every outcome except coroutine cancellation to a Result, so
 * callers never see an exception.
 */
class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    companion object {
        fun shared(): ComputeTemplateNetwork = SeldaroKoin.get()
    }

    override suspend fun installTemplateAsync(
        request: InstallComputeTemplateRequest
    ): Result<RetrieveComputeTemplateResponse> {
        // A new key per call, so each invocation is treated as a separate install.
        val idem = IdempotencyKey.fresh()
        val tag = "ComputeTemplateNetwork"
        val method = "installTemplate"

        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/marketplace/install")
            val httpResponse: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }

            val httpCode = httpResponse.status.value
            // The body is read before the status check so error responses can be parsed into an
            // ApiError; a failed capped read returns at once.
            val body = readCappedResponseBody(httpResponse, tag, method).getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // A 2xx with a blank body, such as 204, fails as a server error carrying the real
            // status code.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = httpCode)
                )
            }

            // Decode failures on a 2xx stay separate from network errors.
            try {
                val decoded = decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = httpCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops; this catch must stay above the
            // Throwable catch-all.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception is an IOException, so this catch must stay above the
            // IOException one.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

}
