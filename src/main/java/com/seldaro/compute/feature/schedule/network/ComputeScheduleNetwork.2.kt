package com.seldaro.compute.feature.schedule.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.compute.feature.schedule.model.CreateComputeScheduleRequest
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
    /**
     * onResult gets null for a non-2xx status, a blank body, a JSON null or any exception, and is
     * never called when the coroutine is cancelled.
     */
    override suspend fun createSchedule(
        request: CreateComputeScheduleRequest,
        onResult: (ScheduleResponse?) -> Unit,
    ) {
        val label = "createSchedule"
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/create")
        try {
            // A fresh key per call, so calling createSchedule again sends a different key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeScheduleNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // An empty body on success carries no schedule
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // The nullable serializer turns a literal "null" body into null instead of throwing.
            onResult(decoder.decodeFromString(ScheduleResponse.serializer().nullable, body))
        } catch (t: Throwable) {
            // Rethrowing lets coroutine cancellation propagate; otherwise the Throwable catch
            // would swallow it and report null as if the request had failed.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeScheduleNetwork", "$label failed: ${t.message}", t)
            onResult(null)
        }
    }
}
