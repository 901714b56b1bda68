/*
 * Reply to a node action; a null payload makes the view model report failure.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

@Serializable
data class NodeActionResponse(
    val status: String = "",
    val message: String = "",
    val payload: ComputeNode? = null,
)
