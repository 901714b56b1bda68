package com.seldaro.compute.feature.template.model

import com.seldaro.compute.feature.job.model.ComputeJob
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let missing keys decode; payload, the submitted job, stays null when absent.
 */
@Serializable
data class SubmitFromTemplateResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = "",
    @SerialName("payload")
    val payload: ComputeJob? = null
)
