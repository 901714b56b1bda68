/*
 * Sends the compute API-key list, create and revoke requests as JSON POSTs and turns the replies
 * into typed responses. There are two calling styles. The callback methods go through the private
 * inline call helper, which turns every failure except cancellation into a null callback. The
 * Async methods build the same request inline and pass it to safeApiCall, which returns a Result.
 * Every invocation generates its own idempotency key, and the class keeps no mutable state of its
 * own; callers obtain an instance through shared().
 */
package com.seldaro.compute.feature.apiKey.network

import com.seldaro.compute.feature.apiKey.model.BaseApiKeyResponse
import com.seldaro.compute.feature.apiKey.model.CreateApiKeyRequest
import com.seldaro.compute.feature.apiKey.model.CreateApiKeyResponse
import com.seldaro.compute.feature.apiKey.model.ListApiKeysRequest
import com.seldaro.compute.feature.apiKey.model.ListApiKeysResponse
import com.seldaro.compute.feature.apiKey.model.RevokeApiKeyRequest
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
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString

/**
 * Ktor-based implementation of [IComputeApiKeyNetwork]. Every request is a JSON
 * POST to `/api/compute/api-keys/...` through [seldaroClient], carrying a fresh
 * `Idempotency-Key` header from [IdempotencyKey.fresh].
 */
class ComputeApiKeyNetwork : BaseNetwork(), IComputeApiKeyNetwork {

    /**
     * POSTs a JSON request to `/api/compute{path}` and decodes a [RESP] from a
     * `2xx` response body. A non-`2xx` status or a blank body gives
     * `onResult(null)`; any other failure except cancellation is logged and also
     * gives `onResult(null)`. Cancellation is rethrown.
     */
    private suspend inline fun <reified REQ, reified RESP> call(
        path: String,
        request: REQ,
        label: String,
        onResult: (RESP?) -> Unit,
    ) {
        // The URL is resolved before the try block, so an exception thrown while building it
        // reaches the caller instead of producing onResult(null).
        val url =
            SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/compute", path)
        try {
            // Each call sends its own fresh idempotency key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse =
                seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val body = response.bodyAsText()
            // The status is checked before the blank-body test, so a non-2xx reply yields null
            // even when its body carries content.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // Decoding into a nullable RESP means a body of literal JSON null yields
            // onResult(null) without an exception, while malformed JSON throws and is handled by
            // the Throwable branch below.
            onResult(decoder.decodeFromString<RESP?>(body))
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * The expression body returns call's Unit. The explicit type arguments fix what the request is
     * serialized from and what the body is decoded into, and the path is appended to the
     * "/api/compute" prefix.
     */
    override suspend fun listKeys(request: ListApiKeysRequest, onResult: (ListApiKeysResponse?) -> Unit) =
        call<ListApiKeysRequest, ListApiKeysResponse>(
            "/api-keys/list",
            request,
            "listKeys",
            onResult,
        )

    /**
     * Same shape as listKeys; only the path, label and response type differ.
     */
    override suspend fun createKey(request: CreateApiKeyRequest, onResult: (CreateApiKeyResponse?) -> Unit) =
        call<CreateApiKeyRequest, CreateApiKeyResponse>(
            "/api-keys/create",
            request,
            "createKey",
            onResult,
        )

    /**
     * Revocation decodes into BaseApiKeyResponse rather than a revoke-specific response type.
     */
    override suspend fun revokeKey(request: RevokeApiKeyRequest, onResult: (BaseApiKeyResponse?) -> Unit) =
        call<RevokeApiKeyRequest, BaseApiKeyResponse>(
            "/api-keys/revoke",
            request,
            "revokeKey",
            onResult,
        )

    /**
     * `Result`-returning variant of [listKeys]; failures come back as API errors
     * instead of a `null` callback.
     */
    suspend fun listKeysAsync(request: ListApiKeysRequest): Result<ListApiKeysResponse> {
        // The key is created once, outside the block handed to safeApiCall, so every run of that
        // block sends the same key.
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall<ListApiKeysResponse>(TAG, "listKeys", decoder) {
            seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/api-keys/list"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    /**
     * Mirrors listKeysAsync, with a key fixed before the block runs.
     */
    suspend fun createKeyAsync(request: CreateApiKeyRequest): Result<CreateApiKeyResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall<CreateApiKeyResponse>(TAG, "createKey", decoder) {
            seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/api-keys/create"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    /**
     * Mirrors listKeysAsync for the revoke path, returning BaseApiKeyResponse.
     */
    suspend fun revokeKeyAsync(request: RevokeApiKeyRequest): Result<BaseApiKeyResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall<BaseApiKeyResponse>(TAG, "revokeKey", decoder) {
            seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/api-keys/revoke"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    companion object {
        private const val TAG = "ComputeApiKeyNetwork"

        /**
         * Resolves the Koin-registered instance.
         */
        fun shared(): ComputeApiKeyNetwork {
            // Returns whatever SeldaroKoin supplies for this type, so the instance's construction
            // and lifetime are set by that registration, not here.
            return SeldaroKoin.get<ComputeApiKeyNetwork>()
        }
    }
}
