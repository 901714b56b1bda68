/*
 * Serializable business and user identifier pair; either field missing on decode becomes an empty
 * string.
 */
package com.seldaro.compute.feature.volume.model

import kotlinx.serialization.Serializable

@Serializable
data class ListVolumesRequest(
    val businessId: String = "",
    val userId: String = ""
)
