/*
 * Serializable response holding status text, a message and an optional ComputeSchedule payload.
 */
package com.seldaro.compute.feature.schedule.model

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleResponse(
    val status: String = "",
    val message: String = "",
    val payload: ComputeSchedule? = null
)
