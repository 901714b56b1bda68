/*
 * Models a reply with status and message text and an optional compute template; any key absent
 * from the input decodes to empty text or a null payload.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveComputeTemplateResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = "",
    @SerialName("payload")
    val payload: ComputeTemplate? = null
)
