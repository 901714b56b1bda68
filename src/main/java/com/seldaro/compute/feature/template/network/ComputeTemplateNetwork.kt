package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.ListComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.ListComputeTemplatesResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    companion object {
        private const val TAG = "ComputeTemplateNetwork"
    }

    // Posts the request as JSON with a fresh idempotency key and decodes the reply;
    // any failure, error status or empty body is reported as null.
    private suspend inline fun <reified REQ : Any?, reified RESP : Any?> call(
        path: String, request: REQ, tag: String,
        crossinline onResult: (RESP?) -> Unit,
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        try {
            // A new key is drawn on every call, so two separate calls never share one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank success body is reported as null instead of being handed to the decoder,
            // which would fail on it.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString(body))
        } catch (t: Throwable) {
            // Cancellation is rethrown so the caller's coroutine stops; reporting it as null would
            // hide the cancel as an ordinary failure.
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "$tag failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * The tag only labels log lines for this operation.
     */
    override suspend fun listTemplates(
        request: ListComputeTemplatesRequest,
        onResult: (ListComputeTemplatesResponse?) -> Unit,
    ) = call("/templates/list", request, "listTemplates", onResult)

}
