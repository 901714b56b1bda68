/*
 * Serializable request holding business and user IDs, both defaulting to empty strings.
 */
package com.seldaro.compute.feature.apiKey.model

import kotlinx.serialization.Serializable

@Serializable
data class ListApiKeysRequest(
    val businessId: String = "",
    val userId: String = ""
)
