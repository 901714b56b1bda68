package com.seldaro.compute.feature.schedule.network

import com.seldaro.compute.feature.schedule.model.CreateComputeScheduleRequest
import com.seldaro.compute.feature.schedule.model.ScheduleResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class ComputeScheduleNetwork : BaseNetwork(), IComputeScheduleNetwork {

    override suspend fun createScheduleAsync(request: CreateComputeScheduleRequest): Result<ScheduleResponse> {
        // A fresh key for each create call, sent as the Idempotency-Key header.
        val opId = IdempotencyKey.fresh()
        // The key is made outside this block, so any repeat run of the block sends the same key
        // and the server can treat those attempts as one create.
        return safeApiCall(TAG, "createSchedule", decoder) {
            seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/create")
            ) {
                // The JSON content type tells the client how to encode the request body.
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", opId)
                setBody(request)
            }
        }
    }

    private companion object {
        /**
         * Passed to safeApiCall to label this class's calls.
         */
        const val TAG = "ComputeScheduleNetwork"
    }
}
