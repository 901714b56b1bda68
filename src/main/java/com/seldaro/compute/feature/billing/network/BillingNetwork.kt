/*
 * Sends billing requests (plan list, subscription lookup, checkout, cancellation) as JSON POSTs to
 * compute-API endpoints and decodes the replies. There are two styles of method. The callback
 * methods pass through the private inline call, which reports every failure (non-success status,
 * blank body, exception) as a null callback. The Async methods give their request block to
 * safeApiCall and return a Result. Each request carries its own freshly generated Idempotency-Key
 * header, and the endpoint URL is resolved from SeldaroConfig on every call.
 */
package com.seldaro.compute.feature.billing.network

import com.seldaro.compute.feature.billing.model.CancelSubscriptionRequest
import com.seldaro.compute.feature.billing.model.CancelSubscriptionResponse
import com.seldaro.compute.feature.billing.model.CreateCheckoutSessionRequest
import com.seldaro.compute.feature.billing.model.CreateCheckoutSessionResponse
import com.seldaro.compute.feature.billing.model.ListPlansRequest
import com.seldaro.compute.feature.billing.model.ListPlansResponse
import com.seldaro.compute.feature.billing.model.RetrieveSubscriptionRequest
import com.seldaro.compute.feature.billing.model.RetrieveSubscriptionResponse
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

/**
 * Concrete [IBillingNetwork] for the compute-API billing endpoints.
 */
public class BillingNetwork : BaseNetwork(), IBillingNetwork {
    companion object {
        private const val TAG = "BillingNetwork"

        /**
         * Looks the instance up through SeldaroKoin instead of constructing one, so what it
         * returns depends on how that container registers BillingNetwork.
         */
        fun shared(): BillingNetwork = SeldaroKoin.get()
    }

    /** Shared call for POST (body, no return value). */
    private suspend inline fun <reified REQ : Any, reified RESP : Any> call(
        path: String,
        requestDto: REQ,
        tag: String,
        noinline onResult: (RESP?) -> Unit,
    ) {
        // Resolved before the try block, so an exception from getRestApiEndPointFor reaches the
        // caller instead of turning into onResult(null).
        val api = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        try {
            // Fresh Idempotency-Key per send.
            val idempotencyKey = IdempotencyKey.fresh()
            val response =
                seldaroClient.post(api) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(requestDto)
                }
            // The body is read before the status check, but for an error status only the numeric
            // code is logged and the text is dropped.
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A success status with an empty or whitespace-only body gives null, the same value as
            // a failure, so callers cannot tell the two apart.
            if (text.isBlank()) {
                onResult(null)
                return
            }
            // Decoding as nullable RESP means a JSON null literal also gives null, while malformed
            // JSON throws and is handled by the Throwable branch below.
            onResult(decoder.decodeFromString<RESP?>(text))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Every other failure, including a serialization error from decoding, is logged under
            // the per-endpoint tag and reported as null.
            SeldaroLogger.e(TAG, "$tag failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Each callback override only fixes the endpoint path and log tag, and all request and error
     * handling happens in call.
     */
    override suspend fun listPlans(
        request: ListPlansRequest,
        onResult: (ListPlansResponse?) -> Unit,
    ) = call<ListPlansRequest, ListPlansResponse>("/billing/plans", request, "listPlans", onResult)

    override suspend fun retrieveSubscription(
        request: RetrieveSubscriptionRequest,
        onResult: (RetrieveSubscriptionResponse?) -> Unit,
    ) = call<RetrieveSubscriptionRequest, RetrieveSubscriptionResponse>(
        "/billing/subscription",
        request,
        "retrieveSubscription",
        onResult,
    )

    override suspend fun createCheckoutSession(
        request: CreateCheckoutSessionRequest,
        onResult: (CreateCheckoutSessionResponse?) -> Unit,
    ) = call<CreateCheckoutSessionRequest, CreateCheckoutSessionResponse>(
        "/billing/checkout",
        request,
        "createCheckoutSession",
        onResult,
    )

    override suspend fun cancelSubscription(
        request: CancelSubscriptionRequest,
        onResult: (CancelSubscriptionResponse?) -> Unit,
    ) = call<CancelSubscriptionRequest, CancelSubscriptionResponse>(
        "/billing/cancel",
        request,
        "cancelSubscription",
        onResult,
    )

    // ── suspend variants ─────────────────────────────────────────────────────

    /**
     * Result-returning variant of [listPlans]: failures carry a typed API error
     * instead of a null callback.
     */
    public suspend fun listPlansAsync(request: ListPlansRequest): Result<ListPlansResponse> {
        // The key is created once, before the block is handed to safeApiCall, so every run of that
        // block reuses the same captured value.
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall(TAG, "listPlans", decoder) {
            // Unlike call, the endpoint is resolved inside the block, so a failure there happens
            // within whatever handling safeApiCall applies.
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/billing/plans")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    /**
     * Result-returning variant of [retrieveSubscription].
     */
    public suspend fun retrieveSubscriptionAsync(request: RetrieveSubscriptionRequest): Result<RetrieveSubscriptionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall(TAG, "retrieveSubscription", decoder) {
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/billing/subscription")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    /**
     * Result-returning variant of [createCheckoutSession].
     */
    public suspend fun createCheckoutSessionAsync(request: CreateCheckoutSessionRequest): Result<CreateCheckoutSessionResponse> {
        // Same shape as listPlansAsync, with only the path and the tag passed to safeApiCall
        // changed.
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall(TAG, "createCheckoutSession", decoder) {
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/billing/checkout")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    /**
     * Result-returning variant of [cancelSubscription].
     */
    public suspend fun cancelSubscriptionAsync(request: CancelSubscriptionRequest): Result<CancelSubscriptionResponse> {
        // The key comes from the same generator as in the callback path, so this variant sends it
        // under the same Idempotency-Key header name.
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall(TAG, "cancelSubscription", decoder) {
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/billing/cancel")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }
}
