/*
 * Serializable request for listing executions by node; limit defaults to 50 and is serialized
 * under its own property name.
 */
package com.seldaro.compute.feature.execution.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListExecutionsByNodeRequest(
    @SerialName("nodeId") val nodeId: String = "",
    val limit: Int = 50,
)
