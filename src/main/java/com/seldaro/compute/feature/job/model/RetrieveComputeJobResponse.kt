/*
 * Decodes one compute job reply; payload is null when no job is sent.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveComputeJobResponse(
    val status: String = "",
    val message: String = "",
    val payload: ComputeJob? = null
)
