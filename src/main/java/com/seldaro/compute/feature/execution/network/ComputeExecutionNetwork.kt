/*
 * Posts execution-list queries to two compute endpoints, one filtered by job and one by node, and
 * decodes the reply into a ListExecutionsResponse. Each query comes in two forms. The callback
 * form reports null for a non-success status, a blank body, a decode error or any other throwable.
 * The suspend form hands the request to safeApiCall and returns a Result. Both forms build the URL
 * from SeldaroConfig, send the request as JSON with a newly made Idempotency-Key header, and
 * decode with the shared decoder.
 */
package com.seldaro.compute.feature.execution.network

import com.seldaro.compute.feature.execution.model.ListExecutionsByJobRequest
import com.seldaro.compute.feature.execution.model.ListExecutionsByNodeRequest
import com.seldaro.compute.feature.execution.model.ListExecutionsResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString

/**
 * REST implementation of [IComputeExecutionNetwork]. Two `POST` endpoints
 * routed under `SeldaroConfig.getRestApiEndPointFor("/api/compute", …)`.
 */
class ComputeExecutionNetwork : BaseNetwork(), IComputeExecutionNetwork {

    companion object {
        private const val TAG = "ComputeExecutionNetwork"

        /**
         * Resolves the instance from the SeldaroKoin container instead of constructing one, so
         * callers get whatever binding that container holds.
         */
        fun shared(): ComputeExecutionNetwork = SeldaroKoin.get()
    }

    // ─────────────────────── callback API ───────────────────────

    override suspend fun listByJob(
        request: ListExecutionsByJobRequest,
        onResult: (ListExecutionsResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/executions/by-job")
        try {
            // A new key is made on each call, so two separate listByJob calls with equal requests
            // still carry different keys.
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "listByJob: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A success status with an empty or whitespace-only body, such as a 204 reply, is
            // reported as null rather than handed to the decoder, which would throw on it.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // Decoding as a nullable type lets a literal JSON null body yield null, while a
            // malformed body throws and is turned into null by the catch below.
            onResult(decoder.decodeFromString<ListExecutionsResponse?>(body))
        } catch (ce: CancellationException) {
            // Cancellation is rethrown ahead of the generic catch so the coroutine still cancels
            // instead of invoking onResult with null.
            throw ce
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "listByJob failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Mirrors listByJob step for step and differs only in the path and the log labels.
     */
    override suspend fun listByNode(
        request: ListExecutionsByNodeRequest,
        onResult: (ListExecutionsResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/executions/by-node")
        try {
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "listByNode: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) {
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString<ListExecutionsResponse?>(body))
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "listByNode failed: ${t.message}", t)
            onResult(null)
        }
    }

    // ─────────────────────── suspend impl ───────────────────────

    suspend fun listByJobAsync(request: ListExecutionsByJobRequest): Result<ListExecutionsResponse> {
        // The key is created outside the lambda, so every invocation of the block within this call
        // sends the same key.
        val key = IdempotencyKey.fresh()
        // Status checks, body decoding and exceptions are left to safeApiCall, which is given the
        // same operation label as the callback form.
        return safeApiCall<ListExecutionsResponse>(TAG, "listByJob", decoder) {
            seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/executions/by-job")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
        }
    }

    /**
     * Same flow as listByJobAsync, aimed at the by-node path.
     */
    suspend fun listByNodeAsync(request: ListExecutionsByNodeRequest): Result<ListExecutionsResponse> {
        val key = IdempotencyKey.fresh()
        return safeApiCall<ListExecutionsResponse>(TAG, "listByNode", decoder) {
            seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/executions/by-node")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
        }
    }
}
