/*
 * Posts volume list, create and delete requests as JSON to the compute REST API and decodes the
 * replies. It offers two styles over the same steps. The callback methods share one inline generic
 * helper that reports every failure as null. The Result-returning methods repeat the request
 * inline and turn each kind of failure into a typed ApiError. Each request resolves its URL
 * through SeldaroConfig, sends through seldaroClient with a fresh Idempotency-Key header, and
 * rethrows cancellation so coroutine cancellation still propagates.
 */
package com.seldaro.compute.feature.volume.network

import com.seldaro.compute.feature.volume.model.CreateVolumeRequest
import com.seldaro.compute.feature.volume.model.ListVolumesRequest
import com.seldaro.compute.feature.volume.model.ListVolumesResponse
import com.seldaro.compute.feature.volume.model.VolumeActionRequest
import com.seldaro.compute.feature.volume.model.VolumeResponse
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * The callback methods are the IComputeVolumeNetwork overrides; the Async methods are not
 * overrides, so callers reach them only through this concrete type.
 */
class ComputeVolumeNetwork : BaseNetwork(), IComputeVolumeNetwork {

    companion object {
        private const val TAG = "ComputeVolumeNetwork"

        /**
         * Looks the instance up from SeldaroKoin instead of constructing one.
         */
        fun shared(): ComputeVolumeNetwork = SeldaroKoin.get<ComputeVolumeNetwork>()
    }

    /**
     * This is the shared body of the three callback methods. Because RESP is reified,
     * decodeFromString picks the right serializer at each call site, and that requires the
     * function to be inline.
     */
    private suspend inline fun <reified REQ, reified RESP> call(
        path: String,
        request: REQ,
        label: String,
        noinline onResult: (RESP?) -> Unit
    ) {
        // The URL is built outside the try, so a failure while resolving the endpoint reaches the
        // caller as an exception rather than as onResult(null).
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        try {
            // A new key is made on every invocation, so calling again to retry sends a different
            // key rather than repeating the first one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The body is read in full and with no size cap, unlike readCappedResponseBody in the
            // Async methods, and it is read before the status is checked.
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                // Callers cannot tell an HTTP error apart from a blank body, a decode failure or a
                // network error, because all of them arrive as null.
                onResult(null); return
            }
            if (body.isBlank()) { onResult(null); return }

            // Decoding as RESP? means a literal JSON null body yields null instead of throwing.
            onResult(decoder.decodeFromString<RESP?>(body))
        } catch (e: CancellationException) {
            // This catch must stay ahead of the Throwable catch; otherwise a cancelled coroutine
            // would be reported as onResult(null) instead of being cancelled.
            throw e  // never swallow cancellation
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$label failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * A non-2xx status, a blank body and any thrown error all reach onResult as null.
     */
    override suspend fun listVolumes(request: ListVolumesRequest, onResult: (ListVolumesResponse?) -> Unit) =
        call("/volumes/list", request, "listVolumes", onResult)

    override suspend fun createVolume(request: CreateVolumeRequest, onResult: (VolumeResponse?) -> Unit) =
        call("/volumes/create", request, "createVolume", onResult)

    override suspend fun deleteVolume(request: VolumeActionRequest, onResult: (VolumeResponse?) -> Unit) =
        call("/volumes/delete", request, "deleteVolume", onResult)

    // ── Result-returning counterparts ──

    suspend fun listVolumesAsync(request: ListVolumesRequest): Result<ListVolumesResponse> {
        // The key is generated before the try, so each call to this method sends exactly one key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val method = "listVolumes"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/volumes/list")
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is kept as an Int for the ApiError values built below; for example, a
            // blank 200 reply yields ApiError.Server with status 200.
            val status = response.status.value
            // getOrElse is inline, so this return leaves listVolumesAsync at once with the read's
            // own failure and skips the status branches.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                // For example, a 404 with a JSON error body becomes apiErrorForErrorBody(404,
                // body), which can draw on the server's detail.
                Result.failure(apiErrorForErrorBody(status, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                // A 2xx reply whose body is empty or only whitespace fails with empty_response
                // rather than being decoded.
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            } else {
                try {
                    val parsed = decoder.decodeFromString(ListVolumesResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(parsed)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    // The real status is kept, so a decode failure on a success reply stays
                    // distinct from transport errors, which carry none.
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Reached when the request or the body read throws a ResponseException instead of
            // returning a status; the mapping is left to apiErrorForResponseException.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // This catch sits ahead of IOException so a timeout maps to ApiError.Timeout and not
            // to the generic network error.
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            // This is the last fallback: any other failure, including one from SeldaroConfig, is
            // reported as a Network error with code network_error.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * It follows the same steps and error mapping as listVolumesAsync; only the path, the method
     * label and the response type VolumeResponse differ.
     */
    suspend fun createVolumeAsync(request: CreateVolumeRequest): Result<VolumeResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val method = "createVolume"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/volumes/create")
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failed capped read returns its own failure directly, before the status is checked.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            } else {
                try {
                    // The explicit serializer ties the decode to VolumeResponse regardless of the
                    // inferred return type.
                    val parsed = decoder.decodeFromString(VolumeResponse.serializer(), body)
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
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * It follows the same steps as createVolumeAsync but posts a VolumeActionRequest to
     * /volumes/delete, and its logs are labelled deleteVolume.
     */
    suspend fun deleteVolumeAsync(request: VolumeActionRequest): Result<VolumeResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val method = "deleteVolume"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/volumes/delete")
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                // As in the other methods, a successful delete with a blank reply counts as a
                // failure, so callers expecting a VolumeResponse never get an empty success.
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            } else {
                try {
                    val parsed = decoder.decodeFromString(VolumeResponse.serializer(), body)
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
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            // Errors thrown before the response exists, such as in URL resolution or serialization
            // of the request body, also end here as network_error.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
