/*
 * Serializable reply carrying status and message text, empty by default, plus an optional volume
 * payload.
 */
package com.seldaro.compute.feature.volume.model

import kotlinx.serialization.Serializable

@Serializable
data class VolumeResponse(
    val status: String = "",
    val message: String = "",
    val payload: ComputeVolume? = null
)
