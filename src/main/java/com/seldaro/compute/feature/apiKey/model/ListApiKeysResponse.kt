/*
 * Serializable response carrying status, message and a ComputeApiKey list; missing fields decode
 * as empty.
 */
package com.seldaro.compute.feature.apiKey.model

import kotlinx.serialization.Serializable

@Serializable
data class ListApiKeysResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ComputeApiKey> = emptyList()
)
