/*
 * Carries aggregate job, node and credit counts alongside a status and message, mapped from
 * serialized keys identical to the property names.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let a payload omit any key: a missing text field decodes as empty and a missing count
 * decodes as zero.
 */
@Serializable
data class ComputeStatsResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = "",
    @SerialName("totalJobs")
    val totalJobs: Long = 0,
    @SerialName("queuedJobs")
    val queuedJobs: Long = 0,
    @SerialName("runningJobs")
    val runningJobs: Long = 0,
    @SerialName("completedJobs")
    val completedJobs: Long = 0,
    @SerialName("failedJobs")
    val failedJobs: Long = 0,
    @SerialName("onlineNodes")
    val onlineNodes: Long = 0,
    @SerialName("totalCreditsUsed")
    val totalCreditsUsed: Long = 0
)
