/*
 * Serializable name and description pair; either field missing on decode becomes an empty string.
 */
package com.seldaro.compute.feature.volume.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateVolumeRequest(
    val name: String = "",
    val description: String = ""
)
