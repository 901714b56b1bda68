package com.seldaro.compute.feature.node.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Generic status and message envelope.
 */
@Serializable
data class BaseNodeResponse(
    @SerialName("status") val status: String = "",
    @SerialName("message") val message: String = "",
)
