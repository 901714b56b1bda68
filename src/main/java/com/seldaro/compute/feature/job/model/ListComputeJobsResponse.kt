/*
 * Carries one page of compute jobs; defaults let absent JSON keys decode as an empty first page.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

@Serializable
data class ListComputeJobsResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ComputeJob> = emptyList(),
    val page: Int = 1,
    val limit: Int = 20,
    val total: Long = 0,
    val hasMore: Boolean = false
)
