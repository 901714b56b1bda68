/*
 * Holds one compute job as a single serializable record: what to run and with which resources,
 * plus its status, retries, results, credit charge and links to other jobs.
 */
package com.seldaro.compute.feature.job.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves out any
 * field and fill in the default. The type, status and source properties are plain strings, so
 * nothing here limits their values. As a data class, copy can change one field while keeping all
 * the others.
 */
@Serializable
data class ComputeJob(
    val jobId: String = "",
    val businessId: String = "",
    val userId: String = "",
    val type: String = "COMMAND",
    val command: String = "",
    val args: List<String> = emptyList(),
    val workingDirectory: String = "",
    val environmentVariables: Map<String, String> = emptyMap(),
    val dockerImage: String = "",
    val timeout: Long = 300000L,
    val requiredCpu: Int = 1,
    val requiredMemoryMb: Int = 512,
    val requiredPlatform: String = "",
    val labels: List<String> = emptyList(),
    val priority: Int = 5,
    val status: String = "QUEUED",
    val assignedNodeId: String = "",
    val retryCount: Int = 0,
    val maxRetries: Int = 2,
    val exitCode: Int = -1,
    val outputUrl: String = "",
    val artifactUrls: List<String> = emptyList(),
    val errorMessage: String = "",
    val queuedAt: String = "",
    val startedAt: String = "",
    val completedAt: String = "",
    val creditCost: Long = 0L,
    val walletId: String = "",
    val source: String = "API",
    val callbackUrl: String = "",
    val tags: List<String> = emptyList(),
    val metadata: Map<String, String> = emptyMap(),
    val dependsOnJobIds: List<String> = emptyList(),
    val isDeleted: Int = 0,
) : BaseDataClass()
