package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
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
import kotlinx.serialization.builtins.nullable
import java.util.concurrent.CancellationException

/**
 * Outcomes go through onResult, with null for HTTP errors, blank bodies and non-cancellation
 * exceptions.
 */
class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    companion object {
        private const val TAG = "ComputeTemplateNetwork"
    }

    // region -------- Template network ----------
    override suspend fun retrieveTemplate(
        request: RetrieveComputeTemplateRequest,
        onResult: (RetrieveComputeTemplateResponse?) -> Unit
    ) {
        val label = "retrieveTemplate"
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/compute", "/templates/retrieve")
        try {
            // A new key is made on every call, so each invocation goes out as a distinct request.
            val idempotencyKey = IdempotencyKey.fresh()
            val resp = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The body is read before the status check, so a failure while reading it ends in the
            // catch and yields null.
            val raw = resp.bodyAsText()
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${resp.status.value}")
                onResult(null)
                return
            }
            // A successful but blank body is reported as null without reaching the decoder.
            if (raw.isBlank()) {
                onResult(null)
                return
            }
            // The nullable serializer turns a literal JSON null body into a null result instead of
            // an error.
            val response = decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer().nullable, raw)
            onResult(response)
        } catch (t: Throwable) {
            // Cancellation must propagate; every other failure is reported as a null result
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "$label failed: ${t.message}", t)
            onResult(null)
        }
    }
    // endregion
}
