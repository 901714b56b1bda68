package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

/**
 * Lifecycle state of a compute node.
 */
@Serializable
enum class ComputeNodeStatus {
    /**
     * Serialized by constant name, so renaming a constant changes the wire value.
     */
    ONLINE, OFFLINE, BUSY, DRAINING, PAUSED
}
