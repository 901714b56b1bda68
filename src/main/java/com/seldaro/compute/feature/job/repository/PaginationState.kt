/*
 * Immutable paging values that ComputeJobRepository publishes through its pagination flow.
 */
package com.seldaro.compute.feature.job.repository

/**
 * These defaults (page 1, limit 20, no more) are what clear() restores.
 */
data class PaginationState(
    val page: Int = 1,
    val limit: Int = 20,
    val total: Long = 0,
    val hasMore: Boolean = false
)
