/*
 * Serializable holder of a single jobId, which may be omitted when decoding.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveComputeJobRequest(
    val jobId: String = ""
)
