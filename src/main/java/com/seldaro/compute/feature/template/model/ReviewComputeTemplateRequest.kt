/*
 * Models a review request naming a template id, an approve flag and an optional note; any key
 * absent from the input decodes as empty text, false or null.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReviewComputeTemplateRequest(
    @SerialName("templateId")
    val templateId: String = "",
    @SerialName("approve")
    val approve: Boolean = false,
    @SerialName("note")
    val note: String? = null
)
