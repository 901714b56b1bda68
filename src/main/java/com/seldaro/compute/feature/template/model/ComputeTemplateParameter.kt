package com.seldaro.compute.feature.template.model

import kotlinx.serialization.Serializable

/**
 * One `{{name}}` placeholder of a template. On submit it is filled from parameterValues[name],
 * or from defaultValue when no value is given.
 */
@Serializable
data class ComputeTemplateParameter(
    val name: String = "",
    val description: String = "",
    val defaultValue: String = "",
    val required: Boolean = false,
)
