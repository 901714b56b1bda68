/*
 * Serializable request that names one job, under the key jobId, for listing its executions.
 */
package com.seldaro.compute.feature.execution.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListExecutionsByJobRequest(
    @SerialName("jobId") val jobId: String = "",
)
