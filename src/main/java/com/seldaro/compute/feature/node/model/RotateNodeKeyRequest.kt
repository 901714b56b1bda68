/*
 * Serializable body carrying a node id, which decodes as empty when the JSON omits it.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

@Serializable
data class RotateNodeKeyRequest(
    val nodeId: String = "",
)
