package com.seldaro.compute.feature.template.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The marketplace template to install as a private copy.
 */
@Serializable
data class InstallComputeTemplateRequest(
    @SerialName("templateId")
    val templateId: String = "",
)
