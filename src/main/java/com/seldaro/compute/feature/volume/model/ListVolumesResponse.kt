package com.seldaro.compute.feature.volume.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a response missing any key still decodes, giving an empty string
 * or an empty payload.
 */
@Serializable
data class ListVolumesResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ComputeVolume> = emptyList()
)
