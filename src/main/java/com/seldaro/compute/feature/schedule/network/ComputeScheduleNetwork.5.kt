package com.seldaro.compute.feature.schedule.network

import com.seldaro.compute.feature.schedule.model.ScheduleActionRequest
import com.seldaro.compute.feature.schedule.model.ScheduleResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

class ComputeScheduleNetwork : BaseNetwork(), IComputeScheduleNetwork {

    /**
     * Single-shot POST that hands a decoded [ScheduleResponse] to [onResult]
     * (2xx ⇒ decode body, blank body, non-2xx or failure ⇒ null).
     */
    private suspend inline fun <reified T> decodeResponse(
        path: String,
        body: T,
        label: String,
        onResult: (ScheduleResponse?) -> Unit,
    ) {
        // The URL is built outside the try, so a failure here reaches the caller instead of
        // becoming a null result.
        val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        try {
            // Each call makes its own key, so separate calls never share one.
            val key = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.request {
                method = HttpMethod.Post
                url(urlString)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(body)
            }
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeScheduleNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
            } else {
                // A blank body gives null rather than a decode error, and the nullable serializer
                // also maps a JSON null body to null.
                onResult(if (text.isBlank()) null else decoder.decodeFromString(ScheduleResponse.serializer().nullable, text))
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown so the calling coroutine stops, instead of being swallowed
            // and reported as a null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeScheduleNetwork", "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

    override suspend fun deleteSchedule(
        request: ScheduleActionRequest,
        onResult: (ScheduleResponse?) -> Unit,
    ) {
        decodeResponse("/schedules/delete", request, "deleteSchedule", onResult)
    }
}
