/*
 * Serializable envelope carrying a status, a message and a list of compute schedules; any field
 * missing from the input decodes as empty.
 */
package com.seldaro.compute.feature.schedule.model

import kotlinx.serialization.Serializable

@Serializable
data class ListComputeSchedulesResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ComputeSchedule> = emptyList(),
)
