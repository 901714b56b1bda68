package com.seldaro.compute.feature.host.network

import com.seldaro.compute.feature.host.model.RegisterHostRequest
import com.seldaro.compute.feature.host.model.RegisterHostResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString

/**
 * Marketplace REST client — host-facing surface.
 *
 * Endpoints:
 *   - `POST /api/compute/marketplace/hosts/register` :: [registerHost]
 *
 * Every call builds the absolute URL via
 * `SeldaroConfig.getRestApiEndPointFor(...)`, attaches `Idempotency-Key`,
 * decodes the response, and passes the result to `onResult`, or `null`
 * on failure.
 */
class ComputeMarketplaceNetwork : BaseNetwork(), IComputeMarketplaceNetwork {

    companion object {
        private const val TAG = "ComputeMarketplaceNetwork"
    }

    // POSTs [request] as JSON and hands the decoded body (or null on any failure) to onResult.
    private suspend inline fun <reified REQ, reified RESP> call(
        path: String,
        request: REQ,
        label: String,
        crossinline onResult: (RESP?) -> Unit
    ) {
        val config = com.seldaro.core.constant.SeldaroConfig.shared()
        val route = config.getRestApiEndPointFor("/api/compute", path)
        try {
            val key = com.seldaro.core.network.IdempotencyKey.fresh()
            val client = com.seldaro.core.network.rest.seldaroClient
            val statement = client.request(route) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
                method = HttpMethod.Post
            }
            val text = statement.bodyAsText()
            if (!statement.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${statement.status.value}")
                onResult(null)
                return
            }
            // Decoding as RESP? lets a JSON null body yield null instead of throwing.
            val nullableResponse: RESP? =
                if (text.isBlank()) null
                else decoder.decodeFromString<RESP?>(text)
            onResult(nullableResponse)
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Non-2xx status, blank body, a JSON null body and any thrown error all end in onResult(null);
     * only cancellation escapes as an exception.
     */
    override suspend fun registerHost(
        request: RegisterHostRequest,
        onResult: (RegisterHostResponse?) -> Unit
    ) {
        val label = "registerHost"
        val config = com.seldaro.core.constant.SeldaroConfig.shared()
        val route = config.getRestApiEndPointFor("/api/compute", "/marketplace/hosts/register")
        try {
            // Obtained on every invocation, so calling registerHost again does not reuse an
            // earlier key.
            val key = com.seldaro.core.network.IdempotencyKey.fresh()
            val client = com.seldaro.core.network.rest.seldaroClient
            val statement = client.request(route) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
                method = HttpMethod.Post
            }
            val text = statement.bodyAsText()
            if (!statement.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${statement.status.value}")
                onResult(null)
                return
            }
            // A blank body would fail to decode and be logged as an error, so it maps straight to
            // null.
            if (text.isBlank()) {
                onResult(null)
                return
            }
            // The nullable serializer lets a literal JSON null body decode to null rather than
            // throw.
            onResult(decoder.decodeFromString(RegisterHostResponse.serializer().nullable, text))
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

}
