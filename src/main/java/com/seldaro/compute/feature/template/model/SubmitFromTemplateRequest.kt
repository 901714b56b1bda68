/*
 * Carries a kotlinx-serialized request naming a template, with string parameter values keyed by
 * name, a priority and tags.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes; an absent priority
 * becomes 5.
 */
@Serializable
data class SubmitFromTemplateRequest(
    @SerialName("templateId")
    val templateId: String = "",
    @SerialName("parameterValues")
    val parameterValues: Map<String, String> = emptyMap(),
    @SerialName("priority")
    val priority: Int = 5,
    @SerialName("tags")
    val tags: List<String> = emptyList(),
)
