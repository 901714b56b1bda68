/*
 * Serializable heartbeat report from a node: its ID, free CPU and memory in megabytes, running job
 * strings and uptime in seconds.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when a key is missing.
 */
@Serializable
data class HeartbeatRequest(
    @SerialName("nodeId")
    val nodeId: String = "",
    @SerialName("availableCpu")
    val availableCpu: Int = 0,
    @SerialName("availableMemoryMb")
    val availableMemoryMb: Int = 0,
    @SerialName("currentJobs")
    val currentJobs: List<String> = emptyList(),
    @SerialName("uptimeSeconds")
    val uptimeSeconds: Long = 0,
)
