/*
 * Holds one job's outcome on a node (exit code, captured output streams, duration in milliseconds,
 * artifact URLs and an error message) as a kotlinx-serializable payload.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing keys: JSON without exitCode gives -1,
 * and JSON without artifactUrls gives an empty list.
 */
@Serializable
data class SubmitJobResultRequest(
    @SerialName("jobId")
    val jobId: String = "",
    @SerialName("nodeId")
    val nodeId: String = "",
    @SerialName("exitCode")
    val exitCode: Int = -1,
    @SerialName("stdout")
    val stdout: String = "",
    @SerialName("stderr")
    val stderr: String = "",
    @SerialName("durationMs")
    val durationMs: Long = 0L,
    @SerialName("artifactUrls")
    val artifactUrls: List<String> = emptyList(),
    @SerialName("errorMessage")
    val errorMessage: String = ""
)
