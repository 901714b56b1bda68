/*
 * Names the compute job to retry; a missing jobId decodes as empty.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RetryComputeJobRequest(
    @SerialName("jobId")
    val jobId: String = ""
)
