package com.seldaro.compute.feature.job.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request parameters for listing compute jobs.
 *
 * @property status Filter by job status (empty for all)
 * @property page Page number (default 1)
 * @property limit Items per page (default 20)
 */
@Serializable
data class ListComputeJobsRequest(
    @SerialName("status")
    val status: String = "",
    @SerialName("page")
    val page: Int = 1,
    @SerialName("limit")
    val limit: Int = 20
)
