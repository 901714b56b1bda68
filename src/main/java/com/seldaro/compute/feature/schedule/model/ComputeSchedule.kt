package com.seldaro.compute.feature.schedule.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Cron-driven schedule that submits jobs automatically.
 */
@Serializable
data class ComputeSchedule(
    val scheduleId: String = "",
    val businessId: String = "",
    val userId: String = "",
    val name: String = "",
    val description: String = "",
    // Cron
    val cronExpression: String = "",
    val timezone: String = "UTC",
    val status: String = "ACTIVE",
    // Job to submit
    val templateId: String = "",
    val parameterValues: Map<String, String> = emptyMap(),
    // Inline job spec
    val jobType: String = "COMMAND",
    val command: String = "",
    val args: List<String> = emptyList(),
    val dockerImage: String = "",
    val env: Map<String, String> = emptyMap(),
    val priority: Int = 5,
    val labels: List<String> = emptyList(),
    // Tracking
    val lastRunAt: String = "",
    val nextRunAt: String = "",
    val lastJobId: String = "",
    val totalRuns: Long = 0,
    val totalFailures: Long = 0,
    val isDeleted: Int = 0,
) : BaseDataClass()
