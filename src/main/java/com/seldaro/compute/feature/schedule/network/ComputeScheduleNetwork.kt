package com.seldaro.compute.feature.schedule.network

import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesRequest
import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

public class ComputeScheduleNetwork : IComputeScheduleNetwork, BaseNetwork() {

    private val TAG = "ComputeScheduleNetwork"

    // region main

    public override suspend fun listSchedules(
        request: ListComputeSchedulesRequest,
        onResult: (ListComputeSchedulesResponse?) -> Unit
    ): Unit = call<ListComputeSchedulesRequest, ListComputeSchedulesResponse?>(
        "/schedules/list", request, "listSchedules", onResult)

    // endregion

    // region private methods

    // Posts the request as JSON with a fresh idempotency key; any failure reports null.
    private suspend inline fun <reified REQ, reified RESP> call(
        path: String, request: REQ, label: String, noinline onResult: (RESP?) -> Unit,
    ) {
        val urlPath = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        try {
            // Each invocation gets a new key, so two calls with the same request are treated as
            // separate operations.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                url(urlPath); contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey); setBody(request)
            }
            val body = response.bodyAsText()
            // A non-success status reports null and returns without decoding the body.
            if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}"); onResult(null); return }
            // A blank 2xx body is reported as null rather than handed to the decoder, where it
            // would throw.
            if (body.isBlank()) onResult(null) else onResult(decoder.decodeFromString<RESP?>(body))
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine stops instead of being reported to
            // onResult as a null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "$label failed: ${t.message}", t); onResult(null)
        }
    }


    // endregion
}
