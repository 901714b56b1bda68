package com.seldaro.compute.feature.schedule.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request payload for fetching compute schedules.
 */
@Serializable
data class ListComputeSchedulesRequest(
    @SerialName("businessId")
    val businessId: String = "",
    @SerialName("status")
    val status: String = ""
)
