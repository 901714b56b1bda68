/*
 * Serializable reply to a bulk job submission, holding a status text, a message and a list of
 * jobs.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BulkSubmitComputeJobResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = "",
    @SerialName("payload")
    val payload: List<ComputeJob> = emptyList()
)
