/*
 * Models a request that sends one job's log lines from a node.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to the empty defaults.
 */
@Serializable
data class PushLogsRequest(
    @SerialName("jobId")
    val jobId: String = "",
    @SerialName("nodeId")
    val nodeId: String = "",
    @SerialName("logLines")
    val logLines: List<String> = emptyList()
)
