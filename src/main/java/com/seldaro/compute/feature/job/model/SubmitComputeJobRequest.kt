/*
 * Describes the body of a compute job submission as one immutable value that kotlinx.serialization
 * reads and writes, holding what to run, its resource needs, retry and priority settings, and the
 * IDs of jobs it depends on.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that leaves out any key still decodes; for example,
 * an empty object gives type COMMAND, priority 5 and maxRetries 2.
 */
@Serializable
data class SubmitComputeJobRequest(
    @SerialName("type") val type: String = "COMMAND",
    @SerialName("command") val command: String = "",
    @SerialName("args") val args: List<String> = emptyList(),
    @SerialName("workingDirectory") val workingDirectory: String = "",
    @SerialName("environmentVariables") val environmentVariables: Map<String, String> = emptyMap(),
    @SerialName("dockerImage") val dockerImage: String = "",
    @SerialName("timeout") val timeout: Long = 300_000L,
    @SerialName("requiredCpu") val requiredCpu: Int = 1,
    @SerialName("requiredMemoryMb") val requiredMemoryMb: Int = 512,
    @SerialName("requiredPlatform") val requiredPlatform: String = "",
    @SerialName("labels") val labels: List<String> = emptyList(),
    @SerialName("priority") val priority: Int = 5,
    @SerialName("maxRetries") val maxRetries: Int = 2,
    @SerialName("source") val source: String = "API",
    @SerialName("callbackUrl") val callbackUrl: String = "",
    @SerialName("tags") val tags: List<String> = emptyList(),
    @SerialName("metadata") val metadata: Map<String, String> = emptyMap(),
    @SerialName("dependsOnJobIds") val dependsOnJobIds: List<String> = emptyList()
)
