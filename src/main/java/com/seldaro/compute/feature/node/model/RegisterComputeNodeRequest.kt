package com.seldaro.compute.feature.node.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This data class is used to send a register node request to the api. This is Serializable
 * so that it can be sent over the wire.
 */
@Serializable
data class RegisterComputeNodeRequest(
    @SerialName("name")
    val name: String = "",
    @SerialName("platform")
    val platform: String = "",
    @SerialName("architecture")
    val architecture: String = "",
    @SerialName("cpuCores")
    val cpuCores: Int = 0,
    @SerialName("memoryMb")
    val memoryMb: Int = 0,
    @SerialName("labels")
    val labels: List<String> = emptyList(),
    @SerialName("maxConcurrentJobs")
    val maxConcurrentJobs: Int = 2,
    @SerialName("agentVersion")
    val agentVersion: String = ""
)
