/*
 * Serializable reply to a heartbeat with status and message strings, each left empty when missing
 * from the input.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = "",
)
