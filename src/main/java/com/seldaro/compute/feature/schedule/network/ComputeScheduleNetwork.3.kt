package com.seldaro.compute.feature.schedule.network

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
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

class ComputeScheduleNetwork : BaseNetwork(), IComputeScheduleNetwork {

    /*
     * Posts the pause action to the schedule endpoint and hands the decoded
     * response, or null on failure, to the callback.
     */
    override suspend fun pauseSchedule(request: ScheduleActionRequest, onResult: (ScheduleResponse?) -> Unit) {
        val label = "pauseSchedule"
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/pause")
        try {
            // The key is created once per call, before the request is built, so it stays the same
            // for this pause request.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(route) {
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
            // A blank body skips decoding, which would otherwise throw on empty input and be
            // logged as a failure.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // The nullable serializer turns a JSON `null` body into a null result instead of an
            // exception.
            onResult(decoder.decodeFromString(ScheduleResponse.serializer().nullable, body))
        } catch (t: Throwable) {
            // Cancellation must propagate to the caller's coroutine
            if (t is CancellationException) throw t
            // Transport and decoding errors both end here and report null.
            SeldaroLogger.e("ComputeScheduleNetwork", "$label failed: ${t.message}", t)
            onResult(null)
        }
    }
}
