/*
 * Models a list-executions reply; every field defaults to empty, so JSON missing a key still
 * decodes.
 */
package com.seldaro.compute.feature.execution.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListExecutionsResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = "",
    @SerialName("payload")
    val payload: List<ComputeExecution> = emptyList()
)
