/*
 * Models a poll reply carrying a status, a message and the compute jobs handed out.
 */
package com.seldaro.compute.feature.node.model

import com.seldaro.compute.feature.job.model.ComputeJob
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as empty strings or an empty job list.
 */
@Serializable
data class PollJobsResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = "",
    @SerialName("payload")
    val payload: List<ComputeJob> = emptyList()
)
