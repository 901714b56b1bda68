/*
 * Serializable request body that carries a single schedule identifier for an action.
 */
package com.seldaro.compute.feature.schedule.model

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleActionRequest(
    val scheduleId: String = ""
)
