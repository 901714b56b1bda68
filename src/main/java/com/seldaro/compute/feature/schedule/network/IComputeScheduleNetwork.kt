/*
 * Declares the schedule operations the compute client can request: list, create, pause, resume,
 * delete and run immediately. Each is a suspend function that takes a request model and delivers
 * its outcome through a callback instead of a return value. Every callback receives a nullable
 * response, so callers must handle null.
 */
package com.seldaro.compute.feature.schedule.network

import com.seldaro.compute.feature.schedule.model.CreateComputeScheduleRequest
import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesRequest
import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesResponse
import com.seldaro.compute.feature.schedule.model.RunNowResponse
import com.seldaro.compute.feature.schedule.model.ScheduleActionRequest
import com.seldaro.compute.feature.schedule.model.ScheduleResponse

/**
 * Contract for the schedule surface of the compute backend.
 */
interface IComputeScheduleNetwork {
    suspend fun listSchedules(
        request: ListComputeSchedulesRequest,
        onResult: (ListComputeSchedulesResponse?) -> Unit,
    )

    suspend fun createSchedule(
        request: CreateComputeScheduleRequest,
        onResult: (ScheduleResponse?) -> Unit,
    )

    suspend fun pauseSchedule(
        request: ScheduleActionRequest,
        onResult: (ScheduleResponse?) -> Unit,
    )

    suspend fun resumeSchedule(
        request: ScheduleActionRequest,
        onResult: (ScheduleResponse?) -> Unit,
    )

    suspend fun deleteSchedule(
        request: ScheduleActionRequest,
        onResult: (ScheduleResponse?) -> Unit,
    )

    /**
     * Takes the same ScheduleActionRequest as pause, resume and delete, but reports a
     * RunNowResponse rather than a ScheduleResponse.
     */
    suspend fun runNow(
        request: ScheduleActionRequest,
        onResult: (RunNowResponse?) -> Unit,
    )
}
