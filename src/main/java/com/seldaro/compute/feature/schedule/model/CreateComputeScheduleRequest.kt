/*
 * Holds the fields of a cron-timed job request as a kotlinx-serializable data class, with each
 * property mapped to a JSON key of the same name.
 */
package com.seldaro.compute.feature.schedule.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so any key missing from decoded JSON takes it: an empty object
 * gives timezone "UTC", jobType "COMMAND", priority 5, and empty strings, lists and maps
 * elsewhere.
 */
@Serializable
data class CreateComputeScheduleRequest(
    @SerialName("name")
    val name: String = "",
    @SerialName("description")
    val description: String = "",
    @SerialName("cronExpression")
    val cronExpression: String = "",
    @SerialName("timezone")
    val timezone: String = "UTC",
    @SerialName("templateId")
    val templateId: String = "",
    @SerialName("parameterValues")
    val parameterValues: Map<String, String> = emptyMap(),
    @SerialName("jobType")
    val jobType: String = "COMMAND",
    @SerialName("command")
    val command: String = "",
    @SerialName("args")
    val args: List<String> = emptyList(),
    @SerialName("dockerImage")
    val dockerImage: String = "",
    @SerialName("env")
    val env: Map<String, String> = emptyMap(),
    @SerialName("priority")
    val priority: Int = 5,
    @SerialName("labels")
    val labels: List<String> = emptyList(),
)
