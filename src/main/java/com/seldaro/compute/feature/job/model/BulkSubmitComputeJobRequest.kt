/*
 * Serializable request body that groups several single-job submit requests under a "jobs" key.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BulkSubmitComputeJobRequest(
    @SerialName("jobs")
    val jobs: List<SubmitComputeJobRequest> = emptyList()
)
