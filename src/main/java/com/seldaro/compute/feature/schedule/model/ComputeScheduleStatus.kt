/*
 * Defines the three serializable states a compute schedule can take.
 */
package com.seldaro.compute.feature.schedule.model

import kotlinx.serialization.Serializable

@Serializable
enum class ComputeScheduleStatus {
    ACTIVE, PAUSED, EXPIRED
}
