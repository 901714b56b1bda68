// Stand-in for the maker's core library (com.seldaro.core), which no registry serves.
package com.seldaro.core.network.rest

import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.IOException
import java.util.concurrent.CancellationException

/** The most of a response body that is read; a longer body is a failure. */
const val MAX_RESPONSE_BODY_BYTES = 4L * 1024 * 1024

/** The network classes' base: the decoder they read bodies with. */
open class BaseNetwork {
    val decoder: Json = AppJson.json
}

/** The one HTTP client: JSON bodies through [AppJson.json], and a request time limit. */
val seldaroClient: HttpClient by lazy {
    HttpClient(CIO) {
        install(ContentNegotiation) { json(AppJson.json) }
        install(HttpTimeout) { requestTimeoutMillis = 30_000 }
    }
}

/** Reads the body as text, or fails with an [ApiError] when it is longer than the cap or unreadable. */
suspend fun readCappedResponseBody(response: HttpResponse, tag: String, method: String): Result<String> {
    return try {
        val bytes = response.bodyAsChannel().readRemaining(MAX_RESPONSE_BODY_BYTES + 1).readByteArray()
        if (bytes.size > MAX_RESPONSE_BODY_BYTES) {
            SeldaroLogger.e(tag, "$method: response body over $MAX_RESPONSE_BODY_BYTES bytes")
            Result.failure(
                ApiError.Server("response_too_large", "Response body exceeds $MAX_RESPONSE_BODY_BYTES bytes", response.status.value)
            )
        } else {
            Result.success(bytes.decodeToString())
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SeldaroLogger.e(tag, "$method: response body could not be read: ${e.message}", e)
        Result.failure(ApiError.Network("network_error", e.message ?: "Response body could not be read", e))
    }
}

/** An [ApiError.Server] from an error body: its `message` (and `code`) when it is JSON, else the raw body. */
fun apiErrorForErrorBody(statusCode: Int, body: String): ApiError {
    val fields = runCatching { AppJson.json.parseToJsonElement(body) as? JsonObject }.getOrNull()
    val message = (fields?.get("message") as? JsonPrimitive)?.content
    val code = (fields?.get("code") as? JsonPrimitive)?.content ?: "http_error"
    return ApiError.Server(code, message ?: body.ifBlank { "HTTP $statusCode" }, statusCode)
}

/** The same as [apiErrorForErrorBody], for the response carried by a [ResponseException]. */
suspend fun apiErrorForResponseException(e: ResponseException, tag: String, method: String): ApiError {
    val status = e.response.status.value
    SeldaroLogger.e(tag, "$method: HTTP error ($status)", e)
    val body = runCatching { e.response.bodyAsText() }.getOrDefault("")
    return apiErrorForErrorBody(status, body)
}

/**
 * Runs [request] and maps every outcome as the written `...Async` members do: an error status,
 * a blank or undecodable body, a timeout and a transport failure each become an [ApiError].
 */
suspend inline fun <reified T> safeApiCall(
    tag: String,
    method: String,
    decoder: Json,
    crossinline request: suspend () -> HttpResponse,
): Result<T> {
    return try {
        val response = request()
        val status = response.status.value
        val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e(tag, "$method: HTTP error ($status)")
            Result.failure(apiErrorForErrorBody(status, body))
        } else if (body.isBlank()) {
            SeldaroLogger.e(tag, "$method: blank response body")
            Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
        } else {
            try {
                val parsed = decoder.decodeFromString<T>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: ResponseException) {
        Result.failure(apiErrorForResponseException(e, tag, method))
    } catch (e: HttpRequestTimeoutException) {
        SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
        Result.failure(ApiError.Timeout(e.message ?: "Request timed out", e))
    } catch (e: IOException) {
        SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
        Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
        SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
        Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
}
