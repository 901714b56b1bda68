package com.seldaro.compute.feature.schedule.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.compute.feature.schedule.model.ScheduleActionRequest
import com.seldaro.compute.feature.schedule.model.ScheduleResponse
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
import kotlinx.serialization.builtins.nullable

@StabilityInferred(parameters = 0)
class ComputeScheduleNetwork : BaseNetwork(), IComputeScheduleNetwork {

    override suspend fun resumeSchedule(
        request: ScheduleActionRequest,
        onResult: (ScheduleResponse?) -> Unit,
    ) {
        val label = "resumeSchedule"
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/resume")
        try {
            // A fresh key per call lets the server detect duplicate submissions.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // Non-2xx statuses reach the caller as null, the same signal as a network or decode
            // failure.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeScheduleNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank success body is reported as null rather than passed to the decoder, which
            // would throw on it.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // The nullable serializer turns a literal JSON null body into a null result instead of
            // a decode error.
            onResult(decoder.decodeFromString(ScheduleResponse.serializer().nullable, body))
        } catch (t: Throwable) {
            // Cancellation must propagate to the caller's coroutine.
            if (t is CancellationException) throw t
            // Any other error, including malformed JSON, is logged and reported as null.
            SeldaroLogger.e("ComputeScheduleNetwork", "$label failed: ${t.message}", t)
            onResult(null)
        }
    }
}
