/*
 * Holds one attempt of a job on a node as a serializable record of status, exit code, output,
 * duration, CPU and memory use, timestamps and an integer deletion flag.
 */
package com.seldaro.compute.feature.execution.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so each JSON key is optional: an object with only jobId decodes
 * with attemptNumber 1, status RUNNING and exitCode -1.
 */
@Serializable
data class ComputeExecution(
    @SerialName("jobId")
    val jobId: String = "",
    @SerialName("nodeId")
    val nodeId: String = "",
    @SerialName("attemptNumber")
    val attemptNumber: Int = 1,
    @SerialName("status")
    val status: String = "RUNNING",
    @SerialName("exitCode")
    val exitCode: Int = -1,
    @SerialName("stdout")
    val stdout: String = "",
    @SerialName("stderr")
    val stderr: String = "",
    @SerialName("durationMs")
    val durationMs: Long = 0L,
    @SerialName("cpuUsagePercent")
    val cpuUsagePercent: Double = 0.0,
    @SerialName("memoryUsageMb")
    val memoryUsageMb: Long = 0L,
    @SerialName("startedAt")
    val startedAt: String = "",
    @SerialName("completedAt")
    val completedAt: String = "",
    @SerialName("isDeleted")
    val isDeleted: Int = 0,
) : BaseDataClass()
