/*
 * Serializable envelope carrying a status, a message and an optional compute job; a missing
 * payload decodes as null.
 */
package com.seldaro.compute.feature.schedule.model

import com.seldaro.compute.feature.job.model.ComputeJob
import kotlinx.serialization.Serializable

@Serializable
data class RunNowResponse(
    val status: String = "",
    val message: String = "",
    val payload: ComputeJob? = null,
)
