/*
 * Names one node by id for drain, pause, resume and delete.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

@Serializable
data class NodeActionRequest(
    val nodeId: String = "",
)
