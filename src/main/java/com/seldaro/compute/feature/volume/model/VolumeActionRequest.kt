package com.seldaro.compute.feature.volume.model

import kotlinx.serialization.Serializable

/**
 * The id has a default, so decoding succeeds when it is absent.
 */
@Serializable
data class VolumeActionRequest(
    val volumeId: String = ""
)
