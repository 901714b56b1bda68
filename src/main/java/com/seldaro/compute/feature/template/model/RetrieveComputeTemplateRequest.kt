/*
 * Serializable request carrying one non-null templateId string under the JSON key of the same
 * name.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveComputeTemplateRequest(
    @SerialName("templateId")
    val templateId: String = "",
)
