/*
 * Carries the fields for creating a compute template as one serializable value, mapping each
 * property to the JSON key of the same name, including a nested list of ComputeTemplateParameter
 * entries.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A key missing on decode takes the default written here, so a body holding only name yields
 * category UTILITY, jobType COMMAND, defaultCpu 1, and empty lists and maps.
 */
@Serializable
data class CreateComputeTemplateRequest(
    @SerialName("name")
    val name: String = "",
    @SerialName("description")
    val description: String = "",
    @SerialName("category")
    val category: String = "UTILITY",
    @SerialName("icon")
    val icon: String = "",
    @SerialName("jobType")
    val jobType: String = "COMMAND",
    @SerialName("commandTemplate")
    val commandTemplate: String = "",
    @SerialName("argsTemplate")
    val argsTemplate: List<String> = emptyList(),
    @SerialName("dockerImage")
    val dockerImage: String = "",
    @SerialName("envTemplate")
    val envTemplate: Map<String, String> = emptyMap(),
    @SerialName("defaultTimeout")
    val defaultTimeout: Long = 300_000L,
    @SerialName("defaultCpu")
    val defaultCpu: Int = 1,
    @SerialName("defaultMemoryMb")
    val defaultMemoryMb: Int = 512,
    @SerialName("requiredLabels")
    val requiredLabels: List<String> = emptyList(),
    @SerialName("parameters")
    val parameters: List<ComputeTemplateParameter> = emptyList(),
    @SerialName("tags")
    val tags: List<String> = emptyList(),
)
