/*
 * Decodes one page of nodes; missing keys fall back to page 1, limit 50, total 0, hasMore false.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

@Serializable
data class ListComputeNodesResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ComputeNode> = emptyList(),
    val page: Int = 1,
    val limit: Int = 50,
    val total: Long = 0,
    val hasMore: Boolean = false,
)
